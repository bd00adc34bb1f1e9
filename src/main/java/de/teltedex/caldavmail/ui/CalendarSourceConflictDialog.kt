/*
 * Shows a modal dialog for a conflict between the locally stored calendar sources and the server's
 * version, so the user can pick which side to keep. The composable first derives remembered views
 * from the snapshot and the conflict: the remote view, the calendars to show, and local and remote
 * events grouped by source id. The list then shows the local side per source, the server side per
 * remote source, remotely deleted sources, and a count of deletions. The choice is reported
 * through onChoose, with true for the server side and false for the local side. All buttons are
 * disabled while busy.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.CalendarEventStoreSnapshot
import de.teltedex.caldavmail.domain.CalendarOriginalSourceConflict
import de.teltedex.caldavmail.domain.MorgaCalendarDefinition
import de.teltedex.caldavmail.domain.StoredCalendarEvent
import de.teltedex.caldavmail.domain.affectedLocalRecordIds

@Composable
fun CalendarSourceConflictDialog(
    snapshot: CalendarEventStoreSnapshot,
    conflict: CalendarOriginalSourceConflict,
    stale: Boolean,
    busy: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    onChoose: (Boolean) -> Unit,
) {
    val remote = remember(conflict) { conflict.view() }
    val displayedSources = remember(snapshot, conflict) {
        val all = snapshot.calendars + snapshot.calendarTombstones
        // Remote sources come first, then one entry per deleted source. Each deleted entry is
        // looked up among live calendars and tombstones. If neither list has it, a
        // MorgaCalendarDefinition with that id and the name "MOrga" stands in, so every deleted id
        // always has an entry.
        remote.sources.map { it.calendar } + remote.deletedSources.map { deleted ->
            all.firstOrNull { it.id == deleted.id } ?: MorgaCalendarDefinition(deleted.id, "MOrga")
        }
    }
    val localBySource = remember(snapshot, conflict) {
        // Only local records that the remote view reports as affected are kept, and they are
        // grouped by sourceId so each source section can look up its rows in one step.
        val affected = remote.affectedLocalRecordIds(snapshot.records)
        snapshot.records.filter { it.recordId in affected }.groupBy { it.sourceId }
    }
    val remoteBySource = remember(conflict) { remote.records.groupBy { it.sourceId } }
    // This holds the ids of records and deletions named by the conflict. The filter on the local
    // rows uses it so that deleted local rows are listed only when the conflict touches them.
    val relevantIds = remember(conflict) {
        (conflict.records.map { it.recordId } + conflict.deletions.map { it.id }).toSet()
    }
    val scroll = rememberLazyListState()
    // The error text sits in the first list item, so a new error scrolls back to item 0 and is not
    // hidden below the fold.
    LaunchedEffect(error) { if (error != null) scroll.scrollToItem(0) }
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = {
            Column {
                // Both choice buttons are also disabled while stale is true. Cancel stays usable
                // unless busy.
                TextButton(onClick = { onChoose(false) }, enabled = !busy && !stale) {
                    Text(tr("contacts.use_local"))
                }
                TextButton(onClick = { onChoose(true) }, enabled = !busy && !stale) {
                    Text(tr("contacts.use_on_server"))
                }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !busy) { Text(tr("common.cancel")) } },
        title = { Text(tr("calendar_core.source_title")) },
        text = {
            LazyColumn(
                modifier = Modifier.heightIn(max = 460.dp),
                state = scroll,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                item {
                    if (error != null) {
                        Text(
                            error,
                            color = androidx.compose.material3.MaterialTheme.colorScheme.error,
                            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                        )
                    }
                    Text(tr("calendar_core.source_explanation"))
                    Text(tr("contacts.local_version"), style = androidx.compose.material3.MaterialTheme.typography.titleMedium)
                }
                for (source in displayedSources) {
                    // A null here means the source's calendar is not among the live calendars,
                    // even if it is a remote source.
                    val local = snapshot.calendars.firstOrNull { it.id == source.id }
                    val localRows = localBySource[source.sourceId].orEmpty()
                        .filter { !it.deleted || it.recordId in relevantIds }
                    item {
                        Text(local?.name ?: source.name, style = androidx.compose.material3.MaterialTheme.typography.titleSmall)
                        if (local == null) {
                            // The two labels are told apart by tombstones. If the id has a
                            // tombstone, the label is source_deleted; otherwise it is
                            // source_absent.
                            val absent = source.id !in snapshot.calendarTombstones.map { it.id }
                            Text(
                                tr(if (absent) "calendar_core.source_absent" else "calendar_core.source_deleted"),
                                color = androidx.compose.material3.MaterialTheme.colorScheme.error,
                            )
                        }
                        // The event count skips deleted rows, even though relevant deleted rows
                        // are still listed below it. The document count counts the originalSources
                        // that share the source's sourceId.
                        val events = localRows.count { !it.deleted }
                        val documents = snapshot.originalSources.count { it.sourceId == source.sourceId }
                        Text(tr("calendar_core.source_contents", "events" to events, "documents" to documents))
                    }
                    items(localRows) { row -> StoredEventRow(row) }
                }
                item { Text(tr("contacts.server_version"), style = androidx.compose.material3.MaterialTheme.typography.titleMedium) }
                for (source in remote.sources) {
                    val rows = remoteBySource[source.calendar.sourceId].orEmpty()
                    item {
                        Text(source.calendar.name, style = androidx.compose.material3.MaterialTheme.typography.titleSmall)
                        Text(tr("calendar_core.source_contents", "events" to rows.size, "documents" to source.groups.size))
                    }
                    items(rows) { row -> StoredEventRow(row) }
                }
                for (deleted in remote.deletedSources) {
                    item {
                        Text(
                            displayedSources.first { it.id == deleted.id }.name,
                            style = androidx.compose.material3.MaterialTheme.typography.titleSmall,
                        )
                        Text(
                            tr("calendar_core.source_deleted"),
                            color = androidx.compose.material3.MaterialTheme.colorScheme.error,
                        )
                    }
                }
                // The deletions line appears only when the conflict carries at least one deletion,
                // and it shows their number.
                if (conflict.deletions.isNotEmpty()) {
                    item { Text(tr("calendar_core.source_deletions", "count" to conflict.deletions.size)) }
                }
            }
        },
    )
}

/** One event of either side: its title, then its start (date, and time unless all-day). */
@Composable
private fun StoredEventRow(row: StoredCalendarEvent) {
    val event = row.event
    Column {
        Text(event.title)
        // The date and time are both formatted in the event's own time zone. An all-day event
        // appends an empty string, so only its date is shown.
        Text(
            calendarInputDate(event.startEpochMillis, event.timeZoneId) +
                if (event.allDay) "" else " " + calendarInputTime(event.startEpochMillis, event.timeZoneId),
            style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
        )
    }
}
