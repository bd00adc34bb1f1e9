/*
 * Places one event as a bar over a range of days in a lane.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent

data class CalendarWeekBar(
    val event: CalendarEvent,
    val days: IntRange,
    val lane: Int,
    val spansDays: Boolean,
)
