/*
 * An illegal-state error that carries only a fixed message key.
 */
package de.teltedex.caldavmail.domain

class DavDeviceContactWritePreconditionChanged :
    IllegalStateException("contacts.source_changed")
