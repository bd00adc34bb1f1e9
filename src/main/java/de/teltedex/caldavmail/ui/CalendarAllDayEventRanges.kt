package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent

/**
 * Selects the events laid out in the all-day lane.
 */
internal val calendarAllDayEventRanges: (CalendarEvent) -> Boolean = ::calendarEventUsesAllDayLane
