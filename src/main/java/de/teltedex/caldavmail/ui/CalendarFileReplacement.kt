package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarFileSource
import de.teltedex.caldavmail.domain.StoredCalendarEvent

/**
 * Empty expected and version mean no prior stored state was given for the replacement.
 */
data class CalendarFileReplacement(
    val target: CalendarFileSource,
    val text: String,
    val incoming: List<CalendarEvent>,
    val oldEvents: List<CalendarEvent>,
    val expected: List<StoredCalendarEvent> = emptyList(),
    val version: String = "",
)
