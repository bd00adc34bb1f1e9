/*
 * Pairs a device string with a numeric calendar id as one immutable value.
 */
package de.teltedex.caldavmail.domain

data class DeviceCalendarAddress(
    val device: String,
    val calendarId: Long,
)
