/*
 * Shows a desktop window for the earliest due note reminder of the signed-in account, but only
 * while that account's plan includes Plus. A launched effect reloads reminders each time the
 * session revision or the desktop reminder signal emits, and collectLatest cancels the previous
 * pass. It then sleeps until the next reminder time. Dismissed keys and snoozes are kept per user
 * id in remembered maps, which the loop and the window callbacks share. Closing, snoozing or
 * turning off a reminder hides it and calls scheduleNotesReminders for that user.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.NotePageTarget
import de.teltedex.caldavmail.domain.NotesReminderKey
import de.teltedex.caldavmail.domain.NotesReminderSnooze
import de.teltedex.caldavmail.domain.accountAccessIncludesPlus
import de.teltedex.caldavmail.domain.defaultDiagnosticService
import de.teltedex.caldavmail.domain.defaultMorgaCloudSessionStore
import de.teltedex.caldavmail.domain.defaultNotesRepository
import de.teltedex.caldavmail.domain.desktopNotesReminderChanges
import de.teltedex.caldavmail.domain.morgaCloudSessionChanges
import de.teltedex.caldavmail.domain.notesReminderEntries
import de.teltedex.caldavmail.domain.scheduleNotesReminders
import java.util.concurrent.CancellationException
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlin.ranges.coerceIn

@Composable
fun PlatformNotesReminderHost(onOpen: (NotePageTarget) -> Unit) {
    // Only reminders stamped at or after this moment are shown, so reminders that were due before
    // the host was first composed never appear.
    val startedAt = remember { System.currentTimeMillis() }
    // Keyed by user id. These maps are not Compose state, so changing them causes no
    // recomposition.
    val dismissed = remember { mutableMapOf<String, MutableSet<NotesReminderKey>>() }
    val postponed = remember { mutableMapOf<String, NotesReminderSnooze>() }
    val jobs = rememberCoroutineScope()
    var due by remember { mutableStateOf<ScopedNotesReminder?>(null) }
    var saving by remember { mutableStateOf(false) }
    var failure by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        val sessions = defaultMorgaCloudSessionStore()
        // Only a real change of this revision clears the shown reminder at once. An emission from
        // desktopNotesReminderChanges alone leaves it visible until the loop selects again.
        var sessionRevision = morgaCloudSessionChanges.value
        combine(
            morgaCloudSessionChanges,
            desktopNotesReminderChanges,
            ::Pair,
        ).collectLatest { (revision, _) ->
            if (revision != sessionRevision) {
                due = null
                sessionRevision = revision
            }
            // Retries after failures. A new emission ends this loop by cancelling it.
            while (true) {
                try {
                    // Without a session or Plus access, nothing is shown and the pass suspends
                    // until the next emission cancels it.
                    val session = sessions.load()?.takeIf { accountAccessIncludesPlus(it.accountPlan) }
                        ?: run {
                            due = null
                            awaitCancellation()
                        }
                    val scope = session.userId
                    val repository = defaultNotesRepository(scope)
                    val entries = notesReminderEntries(repository.reminderDocuments())
                        .filter { it.key.stamp >= startedAt }
                        .sortedBy { it.key.stamp }
                    val dismissedInScope = dismissed.getOrPut(scope) { mutableSetOf() }
                    // Drops dismissed keys that no longer appear among the loaded entries, so the
                    // set cannot outgrow the current reminders.
                    dismissedInScope.retainAll(entries.mapTo(HashSet()) { it.key })
                    val snooze = postponed.getOrPut(scope) { NotesReminderSnooze() }
                    while (true) {
                        val now = System.currentTimeMillis()
                        // select returns the reminder to show after dismissals and snoozes are
                        // applied, plus the time to check again, or null if there is none.
                        val (selected, next) = snooze.select(entries, dismissedInScope, now)
                        due = selected?.let { ScopedNotesReminder(scope, it) }
                        if (next == null) awaitCancellation()
                        // The wait is clamped to between 1 ms and 60 s. A next time 5 minutes
                        // ahead sleeps 60,000 ms and then selects again. A next time already past
                        // waits 1 ms.
                        delay((next - now).coerceIn(1, 60_000))
                    }
                } catch (cancelled: CancellationException) {
                    // Rethrown so that cancellation from collectLatest is not treated as an error
                    // below.
                    throw cancelled
                } catch (error: Exception) {
                    due = null
                    defaultDiagnosticService().warning(
                        "notes.desktop_reminder",
                        error::class.simpleName.orEmpty(),
                    )
                    // Waits 30 seconds before the outer loop retries.
                    delay(30_000)
                }
            }
        }
    }
    // Nothing is drawn while no reminder is due.
    val current = due ?: return
    val scope = current.scope
    val entry = current.entry
    // The dismissal lasts only while the key stays among the loaded entries.
    fun close() {
        dismissed.getOrPut(scope) { mutableSetOf() }.add(entry.key)
        due = null
        scheduleNotesReminders(scope)
    }
    DesktopReminderWindow(
        heading = "${tr("nav.tasks")} · ${tr("notes.reminder")}",
        title = entry.title,
        details = "${calendarInputDate(entry.key.stamp)} · ${calendarInputTime(entry.key.stamp)}",
        context = entry.path,
        onClose = ::close,
        height = 320.dp,
    ) {
        NotesReminderWindowActions(
            saving = saving,
            failure = failure,
            onOff = {
                saving = true
                failure = false
                jobs.launch {
                    try {
                        defaultNotesRepository(scope).turnOffReminder(entry.key)
                        // The reminder is dismissed only after the repository call succeeds. On
                        // failure the window stays open and shows the error text.
                        close()
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        failure = true
                        defaultDiagnosticService().warning(
                            "notes.reminder_off",
                            error::class.simpleName.orEmpty(),
                        )
                    } finally {
                        // Re-enables the buttons after success, failure or cancellation.
                        saving = false
                    }
                }
            },
            onSnooze = { minutes ->
                postponed.getOrPut(scope) { NotesReminderSnooze() }.postpone(
                    entry.key,
                    minutes,
                    System.currentTimeMillis(),
                )
                due = null
                scheduleNotesReminders(scope)
            },
            onOpen = {
                close()
                onOpen(NotePageTarget(scope, entry.key.pageId, entry.key.elementId))
            },
        )
    }
}

/**
 * Draws the reminder actions. The snooze button is hidden while a turn-off request runs, and Off
 * and Open are disabled.
 */
@Composable
fun NotesReminderWindowActions(
    saving: Boolean,
    failure: Boolean,
    onOff: () -> Unit,
    onSnooze: (Int) -> Unit,
    onOpen: () -> Unit,
) {
    TextButton(
        onClick = onOff,
        enabled = !saving,
    ) { Text(tr("notes.reminder_off")) }
    if (!saving) {
        DesktopCalendarSnoozeButton(onSnooze = onSnooze)
    }
    Button(
        onClick = onOpen,
        enabled = !saving,
    ) { Text(tr("notes.open")) }
    if (failure) {
        Text(tr("notes.reminder_action_failed"), color = MaterialTheme.colorScheme.error)
    }
}
