/*
 * Exception for an unavailable device calendar reply, message prefixed with code.
 */
package de.teltedex.caldavmail.domain

class DavDeviceCalendarReplyUnavailable(
    val code: String,
) : IllegalStateException("device.calendar.$code")
