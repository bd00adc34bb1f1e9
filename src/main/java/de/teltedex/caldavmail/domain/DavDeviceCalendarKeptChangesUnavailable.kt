/*
 * An exception whose message puts device.calendar.kept. before the given code.
 */
package de.teltedex.caldavmail.domain

class DavDeviceCalendarKeptChangesUnavailable(val code: String) :
    IllegalStateException("device.calendar.kept.$code")
