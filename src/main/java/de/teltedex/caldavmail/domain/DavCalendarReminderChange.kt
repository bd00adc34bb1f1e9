/*
 * One reminder change: the old and new minutes, either possibly null.
 */
package de.teltedex.caldavmail.domain

data class DavCalendarReminderChange(
    val previousMinutes: Int?,
    val minutes: Int?
)
