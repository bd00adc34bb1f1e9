/*
 * Shows a review button and dialogs for calendar sync conflicts, letting the user keep either the
 * local or the remote side. A store snapshot is reloaded whenever the store's change revision
 * moves. An overview derived from that snapshot supplies the conflict count, the source-level
 * conflicts and the per-event conflicts. Source conflicts open first when any exist; otherwise the
 * first conflicted event opens in a local-versus-remote comparison dialog. Each resolution runs on
 * a coroutine guarded by a shared busy flag, and a dialog turns stale and disables its choices
 * once the reloaded data no longer matches what it shows.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.CalendarConflictChanged
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.CalendarEventStoreCodec
import de.teltedex.caldavmail.domain.CalendarEventStoreSnapshot
import de.teltedex.caldavmail.domain.CalendarOriginalSourceConflict
import de.teltedex.caldavmail.domain.InvitationAnswer
import de.teltedex.caldavmail.domain.StoredCalendarEvent
import de.teltedex.caldavmail.domain.calendarCloudConflictOverview
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Resolves one source conflict against the snapshot the dialog was opened with. On success it
 * closes the source dialog and clears the error. A CalendarConflictChanged failure shows the given
 * changed text, and any other exception goes through safeUiError. Callers set busy to true before
 * launching this function.
 */
internal suspend fun resolveSourceConflict(
    store: CalendarEventStore,
    expected: CalendarEventStoreSnapshot,
    conflict: CalendarOriginalSourceConflict,
    useRemote: Boolean,
    changed: String,
    sourceReview: MutableState<Pair<CalendarEventStoreSnapshot, CalendarOriginalSourceConflict>?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        store.resolveOriginalSourceConflict(expected, conflict, useRemote)
        sourceReview.value = null
        error.value = null
    } catch (cancellation: CancellationException) {
        // Cancellation is rethrown so the coroutine actually stops instead of being shown as an
        // error by the generic catch below.
        throw cancellation
    } catch (exception: Exception) {
        error.value = if (exception is CalendarConflictChanged) changed else safeUiError(exception)
    } finally {
        // Clearing busy in finally re-enables the dialog buttons after success and failure alike.
        busy.value = false
    }
}

@Composable
internal fun CalendarSyncConflictReview(store: CalendarEventStore) {
    MorgaHostedDavConflictReview("calendar")
    // Reading the revision here keys the LaunchedEffect below, so every store change triggers a
    // fresh snapshot.
    val revision = store.changes.collectAsState().value
    val scope = rememberCoroutineScope()
    // The snapshot stays null until the first load finishes. Until then the overview is null, the
    // count is 0 and no button shows.
    val snapshot = remember(store) { mutableStateOf<CalendarEventStoreSnapshot?>(null) }
    // The overview is only recomputed when a different snapshot value is stored.
    val overview = remember(snapshot.value) {
        snapshot.value?.calendarCloudConflictOverview()
    }
    val conflicts = overview?.events.orEmpty()
    // Both review states are remembered per store, so switching stores drops any open dialog.
    val review = remember(store) { mutableStateOf<StoredCalendarEvent?>(null) }
    val sourceReview = remember(store) {
        mutableStateOf<Pair<CalendarEventStoreSnapshot, CalendarOriginalSourceConflict>?>(null)
    }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // On failure the previous snapshot is kept and only the error text is set.
    LaunchedEffect(store, revision) {
        try {
            snapshot.value = store.snapshot()
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            error.value = safeUiError(cause)
        }
    }
    val conflictCount = overview?.count ?: 0
    if (conflictCount > 0) {
        // The click does nothing until a snapshot exists. Otherwise the first source conflict
        // takes precedence, and only when there are none does the first event conflict open.
        TextButton(
            onClick = {
                snapshot.value?.let { value ->
                    overview?.sources?.firstOrNull()?.let { source ->
                        sourceReview.value = value to source
                    } ?: run { review.value = conflicts.firstOrNull() }
                    // Clears any error left over from an earlier attempt before the new dialog
                    // shows.
                    error.value = null
                }
            }
        ) {
            Text(
                tr("calendar_core.review", "count" to conflictCount),
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
    sourceReview.value?.let { (snapshotToUse, conflict) ->
        val changedText = tr("calendar_core.changed")
        // The dialog is stale once the reloaded snapshot no longer equals the one it was opened
        // with, for example after a background sync.
        val staleSource = snapshot.value != snapshotToUse
        // The stale notice replaces any resolution error, because a retry would act on outdated
        // data.
        val message = if (staleSource) changedText else error.value
        CalendarSourceConflictDialog(
            snapshot = snapshotToUse,
            conflict = conflict,
            stale = staleSource,
            busy = busy.value,
            error = message,
            onDismiss = { if (!busy.value) sourceReview.value = null },
            onChoose = { keepRemote ->
                if (!busy.value && !staleSource) {
                    // Busy is set before launching, so a second tap is rejected by the check above
                    // before the coroutine starts.
                    busy.value = true
                    scope.launch {
                        resolveSourceConflict(
                            store = store,
                            expected = snapshotToUse,
                            conflict = conflict,
                            useRemote = keepRemote,
                            changed = changedText,
                            sourceReview = sourceReview,
                            error = error,
                            busy = busy,
                        )
                    }
                }
            },
        )
    }
    review.value?.let { conflict ->
        val residual = requireNotNull(conflict.conflict)
        // When the remote side was deleted, nothing is decoded and the remote column shows the
        // deleted label.
        val remote = if (residual.deleted) {
            null
        } else {
            CalendarEventStoreCodec.decodeRecord(residual.payload, residual.revision, false)
        }
        // Matches the reviewed record by recordId in the freshly loaded conflict list.
        val current = conflicts.firstOrNull { it.recordId == conflict.recordId }
        // The listed conflict no longer matches the one under review
        val stale = current == null || current.localVersion != conflict.localVersion ||
            current.conflict != conflict.conflict
        val changedText = tr("calendar_core.changed")
        val message = if (stale) changedText else error.value
        // Mirrors resolveSourceConflict for a single event conflict: it refuses to run while busy
        // or stale, and it resets busy in finally.
        fun choose(keepRemote: Boolean) {
            if (busy.value || stale) return
            busy.value = true
            scope.launch {
                try {
                    // keepRemote false keeps the local version; true takes the remote one.
                    store.resolveCloudConflict(conflict, keepRemote)
                    review.value = null
                    error.value = null
                } catch (cause: CancellationException) {
                    throw cause
                } catch (cause: Exception) {
                    error.value = if (cause is CalendarConflictChanged) {
                        changedText
                    } else {
                        safeUiError(cause)
                    }
                } finally {
                    busy.value = false
                }
            }
        }
        val comparisonScroll = rememberScrollState()
        // When a message appears, the comparison scrolls back to the top so the message is visible
        // inside the 460dp scroll area.
        LaunchedEffect(message) {
            if (message != null) comparisonScroll.scrollTo(0)
        }
        AlertDialog(
            onDismissRequest = { if (!busy.value) review.value = null },
            confirmButton = {
                Column {
                    // The two buttons share one enabled rule, so neither can start a second
                    // resolution while one is running.
                    TextButton(onClick = { choose(false) }, enabled = !busy.value && !stale) {
                        Text(tr("calendar_core.keep_local"))
                    }
                    TextButton(onClick = { choose(true) }, enabled = !busy.value && !stale) {
                        Text(tr("calendar_core.keep_remote"))
                    }
                }
            },
            dismissButton = {
                TextButton(onClick = { review.value = null }, enabled = !busy.value) {
                    Text(tr("common.cancel"))
                }
            },
            title = { Text(tr("calendar_core.title")) },
            text = {
                Column(
                    modifier = Modifier
                        .heightIn(max = 460.dp)
                        .verticalScroll(comparisonScroll),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    message?.let {
                        Text(
                            it,
                            modifier = Modifier.semantics {
                                // A polite live region lets accessibility services announce the
                                // stale or error text when it changes.
                                liveRegion = LiveRegionMode.Polite
                            },
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                    Text(tr("calendar_core.explanation"))
                    Text(tr("contacts.local_version"), style = MaterialTheme.typography.titleSmall)
                    // The local side counts as deleted when the stored event is marked deleted.
                    CalendarSyncVersion(conflict.event, conflict.deleted)
                    HorizontalDivider()
                    Text(tr("contacts.remote_version"), style = MaterialTheme.typography.titleSmall)
                    // The remote event is null when the remote side is deleted, so this shows the
                    // deleted label.
                    CalendarSyncVersion(remote?.event, residual.deleted)
                }
            },
        )
    }
}

/**
 * Renders one side of a conflict. A deleted flag or a null event shows only the deleted label and
 * returns early.
 */
@Composable
fun CalendarSyncVersion(event: CalendarEvent?, deleted: Boolean) {
    if (deleted || event == null) {
        Text(
            tr("calendar_core.deleted"),
            color = MaterialTheme.colorScheme.error,
        )
        return
    }
    Text(event.title, style = MaterialTheme.typography.titleMedium)
    Text(event.sourceName)
    val start = "${calendarInputDate(event.startEpochMillis)} " +
        calendarInputTime(event.startEpochMillis)
    val end = "${calendarInputDate(event.endEpochMillis)} " +
        calendarInputTime(event.endEpochMillis)
    // All-day events show display dates plus the all-day label; timed events show the start and
    // end date with time.
    Text(
        if (event.allDay) {
            "${event.displayStartDate()} – ${event.displayEndDate()} · " +
                tr("calendar.all_day")
        } else {
            "$start – $end"
        }
    )
    if (event.timeZoneId.isNotBlank()) Text(event.timeZoneId)
    if (event.location.isNotBlank()) Text(event.location)
    if (event.description.isNotBlank()) Text(event.description)
    if (event.organizer.isNotBlank()) {
        Text(tr("calendar.organizer", "organizer" to event.organizer))
    }
    if (event.attendees.isNotEmpty()) {
        Text(tr("calendar.participants"), style = MaterialTheme.typography.labelLarge)
        event.attendees.forEach { attendee ->
            val status = event.attendeeStatuses[attendee]
            val optional = if (attendee in event.optionalAttendees) {
                " · ${tr("calendar_core.optional")}"
            } else {
                ""
            }
            val label = when (status) {
                InvitationAnswer.ACCEPTED -> tr("calendar.participant_status_accepted")
                InvitationAnswer.TENTATIVE -> tr("calendar.participant_status_tentative")
                InvitationAnswer.DECLINED -> tr("calendar.participant_status_declined")
                null -> ""
            }
            // The status label and the optional tag are joined with " · ". With no known status
            // only the optional tag follows the attendee, so a required attendee without a status
            // shows just the attendee text.
            Text("$attendee${if (label.isEmpty()) optional else " · $label$optional"}")
        }
    }
    event.recurrenceRule?.let { Text(it) }
    event.recurrenceId?.let {
        Text(tr("calendar_core.occurrence", "value" to it))
    }
    // A null reminder shows the no-reminder text rather than being left out.
    Text(
        event.reminderMinutes?.let {
            tr("calendar.reminder_minutes", "count" to it)
        } ?: tr("calendar.reminder_none")
    )
    if (event.attachments.isNotEmpty()) {
        Text(tr("calendar.attachments"), style = MaterialTheme.typography.labelLarge)
        event.attachments.forEach {
            // The size is printed as the raw value, with no unit formatting.
            Text("${it.fileName} · ${it.mimeType} · ${it.size}")
        }
    }
    event.cancellation?.let {
        Text(tr("calendar_core.cancelled", "comment" to it.comment))
    }
}
