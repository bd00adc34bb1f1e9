package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.TeamCalendarFeed

/**
 * Defaults describe the state before any load: no calendars, no error, not loaded.
 */
data class TeamCalendarReadState(
    val calendars: List<TeamCalendarFeed> = emptyList(),
    val error: String? = null,
    val loaded: Boolean = false
) {
    // A loaded team calendar lost write access when no writable feed for it remains.
    fun lostWriteAccess(calendarId: String): Boolean =
        loaded && calendarId.startsWith("team-calendar:") && calendars.none { calendar ->
            calendar.sourceId == calendarId && calendar.canWrite
        }
}
