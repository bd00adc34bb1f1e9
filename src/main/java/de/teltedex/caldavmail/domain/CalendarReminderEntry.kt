/*
 * Pairs a calendar event with a string key and a due time.
 */
package de.teltedex.caldavmail.domain

data class CalendarReminderEntry(
    val key: String,
    val event: CalendarEvent,
    val dueAt: Long,
)
