/*
 * Exception whose message is its code prefixed by device.calendar.baseline.
 */
package de.teltedex.caldavmail.domain

class DavDeviceCalendarBaselineUnavailable(
    val code: String,
) : IllegalStateException("device.calendar.baseline.$code")
