/*
 * Exception for an unsupported device calendar projection; code "x" yields message
 * "device.calendar.projection.x".
 */
package de.teltedex.caldavmail.domain

class DavDeviceCalendarProjectionUnsupported(val code: String) :
    IllegalArgumentException("device.calendar.projection.$code")
