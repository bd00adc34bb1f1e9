/*
 * Groups a week's bars with each day's events and per-day hidden counts.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent

data class CalendarWeekLayout(
    val bars: List<CalendarWeekBar>,
    val eventsByDay: List<List<CalendarEvent>>,
    val hiddenByDay: List<Int>,
)
