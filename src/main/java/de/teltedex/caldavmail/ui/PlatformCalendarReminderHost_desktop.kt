/*
 * Shows desktop calendar reminders in their own window, one at a time, from events in the calendar
 * event store. PlatformCalendarReminderHost runs a loop. Each pass asks a
 * DesktopCalendarReminderSchedule where to scan from, loads reminders on the IO dispatcher, and
 * lets the schedule pick the due entries and the next wake time. The loop then waits for that time
 * or a store change, but never longer than a minute. Dismiss and snooze record the choice in the
 * schedule and bump a revision counter, which restarts the loop. DesktopCalendarReminders supplies
 * the host with the selection ids of the stored accounts' visible calendars.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarReminderEntry
import de.teltedex.caldavmail.domain.defaultAccountStore
import de.teltedex.caldavmail.domain.TeamCalendarFeed
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.calendarSelectionId
import de.teltedex.caldavmail.domain.calendarReminderLookaheadMillis
import de.teltedex.caldavmail.domain.defaultCalendarEventStore
import de.teltedex.caldavmail.domain.defaultDiagnosticService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.CancellationException

/**
 * Upper bound in milliseconds on any single wait in the reminder loop; it is also the wait used
 * after a failed load and when the schedule reports no next time.
 */
private const val CALENDAR_REMINDER_RECHECK_MILLIS = 60_000L

/**
 * The due list is reset to empty when the team calendars or the selection change, while a change
 * in the account calendar ids only restarts the loop.
 */
@Composable
fun PlatformCalendarReminderHost(
    accountCalendarIds: Set<String>,
    teamCalendars: List<TeamCalendarFeed>,
    selectedCalendarIds: Set<String>,
) {
    val store = remember { defaultCalendarEventStore() }
    // Remembered, so dismiss and snooze state held in the schedule survives every restart of the
    // loop below.
    val schedule = remember { DesktopCalendarReminderSchedule(System.currentTimeMillis()) }
    // Only dismiss and snooze increment this; as a LaunchedEffect key, each increment cancels the
    // current wait and starts a fresh pass.
    var scheduleRevision by remember { mutableStateOf(0) }
    var due by remember(teamCalendars, selectedCalendarIds) {
        mutableStateOf<List<CalendarReminderEntry>>(emptyList())
    }

    LaunchedEffect(store, accountCalendarIds, teamCalendars, selectedCalendarIds, scheduleRevision) {
        while (true) {
            // Read before loading, so the waits below look for changes relative to the revision
            // this load started from.
            val revision = store.changes.value
            val now = System.currentTimeMillis()
            val from = schedule.scanFrom(now)
            // Reminders are looked up between the schedule's scan start and this lookahead
            // horizon.
            val horizon = now + calendarReminderLookaheadMillis
            val loaded = try {
                withContext(Dispatchers.IO) {
                    loadReminders(
                        store,
                        from,
                        now,
                        horizon,
                        accountCalendarIds,
                        teamCalendars,
                        selectedCalendarIds,
                    )
                }
            } catch (error: CancellationException) {
                // Rethrown so that cancelling the effect, on a key change or when the composition
                // leaves, stops the loop instead of being logged as a failure.
                throw error
            } catch (error: Exception) {
                // Only the exception's class name is logged, not its message.
                defaultDiagnosticService().warning(
                    "calendar.desktop_reminder",
                    error::class.simpleName.orEmpty(),
                )
                // Retry after a store change or the recheck interval, whichever comes first.
                withTimeoutOrNull(CALENDAR_REMINDER_RECHECK_MILLIS) {
                    awaitRevisionChange(store, revision)
                }
                continue
            }
            // The two parts of the loaded pair go to the schedule together with now; it returns
            // what is due and when to wake next.
            val selection = schedule.select(loaded.first, now, loaded.second)
            due = selection.due
            // If nextAt is 5 s ahead, the wait is 5000 ms. If it has already passed, the wait is 1
            // ms, so the loop runs again almost at once. Ten minutes ahead is capped at 60000 ms,
            // and a missing nextAt also waits 60000 ms.
            val delay = selection.nextAt
                ?.minus(System.currentTimeMillis())
                ?.coerceIn(1, CALENDAR_REMINDER_RECHECK_MILLIS)
                ?: CALENDAR_REMINDER_RECHECK_MILLIS

            // Wait for a store change or the next due reminder, whichever comes first.
            withTimeoutOrNull(delay) {
                awaitLoadedRevisionChange(store, revision)
            }
        }
    }

    due.firstOrNull()?.let { reminder ->
        // Show one reminder at a time; the next entry appears as soon as
        // this one is dismissed or snoozed.
        val event = reminder.event
        // Blank titles fall back to the localized untitled label.
        val title = event.title.ifBlank { tr("invitation.untitled") }
        val heading = tr("calendar.reminder")
        // All-day events show a single date when start and end display the same, otherwise a
        // range. Timed events show the start date and start time.
        val details = if (event.allDay) {
            val start = event.displayStartDate()
            val end = event.displayEndDate()
            (if (start == end) start else "$start – $end") + " · " + tr("calendar.all_day")
        } else {
            "${event.displayStartDate()} · ${calendarInputTime(event.startEpochMillis)}"
        }
        // Removing the entry from due hides its window at once, before the restarted loop
        // recomputes the list.
        val dismiss = {
            schedule.dismiss(reminder)
            due = due.filterNot { it.key == reminder.key }
            scheduleRevision++
            Unit
        }
        DesktopReminderWindow(heading, title, details, event.location, dismiss) {
            // The chosen minutes and the current time go to the schedule, and the window is then
            // hidden and the loop restarted, just as on dismiss.
            DesktopCalendarSnoozeButton { minutes ->
                schedule.snooze(reminder, minutes, System.currentTimeMillis())
                due = due.filterNot { it.key == reminder.key }
                scheduleRevision++
            }
        }
    }
}

/**
 * The root's always-on reminder host: the visible calendars of the stored accounts, re-read
 * whenever [revision] changes (the root passes the open section) or the stored events change. Their store source ids are the
 * calendars' selection ids (account key and URL), as the workspace stores them. Team calendars come with the cloud part's team workspace.
 */
@Composable
internal fun DesktopCalendarReminders(revision: Any?) {
    val storeChanges by remember { defaultCalendarEventStore() }.changes.collectAsState()
    // Reloads the accounts whenever revision or the store's change value changes, and stays empty
    // until the first read finishes.
    val accounts by produceState(emptyList<AccountDraft>(), revision, storeChanges) { value = defaultAccountStore().list() }
    val calendarIds = remember(accounts) { desktopReminderCalendarIds(accounts) }
    // No team calendars or selection ids are passed from here.
    PlatformCalendarReminderHost(calendarIds, emptyList(), emptySet())
}

/**
 * Builds a selection id from the account key and collection URL for each visible collection of
 * every account; toSet drops duplicates.
 */
internal fun desktopReminderCalendarIds(accounts: List<AccountDraft>): Set<String> =
    accounts.flatMap { account -> account.calendarCollections.filter { it.isVisible }.map { calendarSelectionId(account.accountKey(), it.url) } }.toSet()
