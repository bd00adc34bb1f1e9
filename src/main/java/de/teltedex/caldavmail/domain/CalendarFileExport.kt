/*
 * Holds exported iCalendar text with its event count; hasContent defaults to true only when
 * eventCount is above zero, and callers may override it.
 */
package de.teltedex.caldavmail.domain

data class CalendarFileExport(
    val icalendar: String,
    val eventCount: Int,
    val hasContent: Boolean = eventCount > 0,
)
