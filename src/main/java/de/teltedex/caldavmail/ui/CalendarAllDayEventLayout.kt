/*
 * Places an all-day event over pages [startPage, endPageExclusive) in one lane.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent

data class CalendarAllDayEventLayout(
    val event: CalendarEvent,
    val startPage: Int,
    val endPageExclusive: Int,
    val lane: Int,
)
