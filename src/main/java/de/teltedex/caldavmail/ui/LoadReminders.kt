/*
 * Gathers reminder entries from a snapshot of the local event store and from the selected team
 * calendar feeds. It returns them together with a flag telling whether the team part loaded. A
 * team fetch failure is logged and gives no team entries, so the local reminders are still
 * returned.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.CalendarReminderEntry
import de.teltedex.caldavmail.domain.TeamCalendarFeed
import de.teltedex.caldavmail.domain.calendarReminderEntries
import de.teltedex.caldavmail.domain.defaultDiagnosticService
import de.teltedex.caldavmail.domain.remindersDueInRange
import de.teltedex.caldavmail.domain.teamCalendarReminderEvents

import java.util.concurrent.CancellationException

internal suspend fun loadReminders(
    store: CalendarEventStore,
    recent: Long,
    now: Long,
    horizon: Long,
    accountCalendarIds: Set<String>,
    teamCalendars: List<TeamCalendarFeed>,
    selectedTeamCalendarIds: Set<String>,
): Pair<List<CalendarReminderEntry>, Boolean> {
    // This flag is cleared only when the team fetch throws.
    var complete = true
    // Local reminders up to one minute ahead, limited to local sources and the account's calendars.
    val reminders = store.snapshot().remindersDueInRange(
        recent,
        now + 60_000L,
    ) { source ->
        source.startsWith("@morga.local\u001f") || source in accountCalendarIds
    }.toMutableList()
    val teamEvents = try {
        teamCalendarReminderEvents(
            teamCalendars,
            selectedTeamCalendarIds,
            recent,
            horizon + 1L,
        )
    } catch (t: Throwable) {
        // Cancellation is rethrown so that coroutine cancellation still propagates.
        if (t is CancellationException) throw t
        complete = false
        defaultDiagnosticService().warning(
            "calendar.team_reminders",
            t::class.simpleName ?: "",
        )
        emptyList()
    }
    // Team events are fetched up to horizon + 1, but the entries built from them are bounded by
    // recent and horizon.
    reminders += calendarReminderEntries(teamEvents, recent, horizon)
    return reminders.toList() to complete
}
