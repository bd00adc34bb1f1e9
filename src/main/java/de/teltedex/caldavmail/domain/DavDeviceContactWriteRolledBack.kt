/*
 * An illegal-state error with a fixed message key that keeps the triggering failure.
 */
package de.teltedex.caldavmail.domain

class DavDeviceContactWriteRolledBack(cause: Throwable) :
    IllegalStateException("contacts.device_write_rolled_back", cause)
