/*
 * Checks the grid's drag arithmetic: a move shifts both ends by days and minutes and keeps the
 * length, and shrinking the end stops 15 minutes after the start.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent
import kotlin.test.Test
import kotlin.test.assertEquals

/** Drag rules of the grid: a move keeps the length, a resize never goes below the minimum. */
class CalendarGridDragTest {
    private val start = requireNotNull(calendarInputEpochMillis("18.03.2026", "09:00"))
    private val event = CalendarEvent(
        uid = "a", calendarId = "cal", title = "a", description = "", location = "", startEpochMillis = start,
        endEpochMillis = start + 3_600_000L, timeZoneId = "", organizer = "", attendees = emptyList(), sequence = 0,
    )

    @Test
    fun aMoveKeepsTheLengthAndAResizeStopsAtFifteenMinutes() {
        // One day and 30 minutes later: the start moves a day and then 1_800_000 ms, and the end
        // moves with it.
        val moved = calendarGridDragTime(event, CalendarGridDrag.MOVE, 1, 30)
        assertEquals(shiftCalendarDays(start, 1, "") + 1_800_000L, moved.startEpochMillis)
        assertEquals(3_600_000L, moved.endEpochMillis - moved.startEpochMillis)
        // Pulling the end of a 60-minute event 120 minutes earlier would put it before the start;
        // it stops at start plus 15 minutes.
        val shrunk = calendarGridDragTime(event, CalendarGridDrag.END, 0, -120)
        assertEquals(start + 15 * 60_000L, shrunk.endEpochMillis)
    }
}
