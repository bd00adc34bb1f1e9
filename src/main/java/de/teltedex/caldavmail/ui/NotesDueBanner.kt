/*
 * Shows a banner naming notes pages whose reminders are due. NotesDueBanner rebuilds reminder
 * entries from the local notes and, when a cloud session exists, from that user's notes. It then
 * filters them against a shared map of postponements and passes the remaining page titles to
 * NotesDueBannerContent. Snoozing and closing write deadlines into that map, and the map is pruned
 * to the current entries on each successful refresh.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import de.teltedex.caldavmail.domain.NoteDocument
import de.teltedex.caldavmail.domain.NotesReminderKey
import de.teltedex.caldavmail.domain.calendarSnoozeMinutes
import de.teltedex.caldavmail.domain.currentMorgaEpochMillis
import de.teltedex.caldavmail.domain.defaultMorgaCloudSessionStore
import de.teltedex.caldavmail.domain.morgaCloudSessionChanges
import de.teltedex.caldavmail.domain.defaultNotesRepository
import de.teltedex.caldavmail.domain.notesCollectionChanges

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine

// Longest wait between two reads of the stored note reminders.
private const val NotesBannerPollMillis: Long = 15_000

/**
 * Adds one entry for a page's active reminder and one for each unchecked element reminder. Each
 * key holds the scope, the page id, the element id (null for the page itself) and the stamp, so
 * one page can yield several entries sharing a title. Stamps of zero or below add nothing.
 */
internal fun notesDueBannerEntries(
    scope: String,
    documents: List<NoteDocument>,
): List<NotesDueBannerEntry> = buildList {
    documents.filter { it.type == "notes.page" }.forEach { page ->
        if (page.activePageReminder > 0L) {
            add(
                NotesDueBannerEntry(
                    key = NotesDueBannerKey(
                        scope,
                        NotesReminderKey(page.id, null, page.activePageReminder),
                    ),
                    title = page.title,
                ),
            )
        }
        // Checked elements are skipped even when they still carry a reminder stamp.
        page.elements.filter { !it.checked && it.reminder > 0L }.forEach { element ->
            add(
                NotesDueBannerEntry(
                    key = NotesDueBannerKey(
                        scope,
                        NotesReminderKey(page.id, element.id, element.reminder),
                    ),
                    title = page.title,
                ),
            )
        }
    }
}

/**
 * A missing postponement counts as 0. Example: stamp 1_000, now 2_000, postponed until 2_500 hides
 * the entry; at now 2_500 it shows again, since the test is <=. A Long.MAX_VALUE postponement
 * never passes.
 */
internal fun pendingNotesDueBannerEntries(
    entries: List<NotesDueBannerEntry>,
    postponed: Map<NotesDueBannerKey, Long>,
    now: Long,
): List<NotesDueBannerEntry> = entries.filter { entry ->
    entry.key.reminder.stamp in 1..now && (postponed[entry.key] ?: 0L) <= now
}

@Composable
fun NotesDueBanner(onOpen: () -> Unit) {
    if (!LocalCalendarMailAccess.current) return
    var entries by remember { mutableStateOf(emptyList<NotesDueBannerEntry>()) }
    var now by remember { mutableStateOf(currentMorgaEpochMillis()) }
    // Maps each entry key to the time it stays hidden until; Long.MAX_VALUE means closed.
    val postponed = remember { mutableStateMapOf<NotesDueBannerKey, Long>() }
    // Rebuild the entries from the local and cloud notes whenever the cloud
    // session or the notes collection changes, then keep polling them.
    LaunchedEffect(Unit) {
        combine(morgaCloudSessionChanges, notesCollectionChanges, ::Pair)
            .collectLatest {
                // collectLatest cancels the previous loop on each change; clearing here keeps the
                // old entries from showing while the new load runs.
                entries = emptyList()
                while (true) {
                    try {
                        val session = defaultMorgaCloudSessionStore().load()
                        entries = notesDueBannerEntries(
                            "local",
                            defaultNotesRepository().reminderDocuments(),
                        ) + session?.let {
                            // The scope includes the user id, so equal page ids in local and cloud
                            // notes, or in two accounts, give distinct keys.
                            notesDueBannerEntries(
                                "cloud:${it.userId}",
                                defaultNotesRepository(it.userId).reminderDocuments(),
                            )
                        }.orEmpty()
                        // Drops postponements whose key is gone. Because the key includes the
                        // stamp, giving a closed reminder a new time makes a new key that shows
                        // again.
                        postponed.keys.retainAll(entries.mapTo(HashSet()) { it.key })
                    } catch (cancelled: CancellationException) {
                        // Cancellation must propagate so collectLatest can stop this loop; every
                        // other failure keeps the previous entries.
                        throw cancelled
                    } catch (_: Exception) {
                        // Non-severe: the banner skips this refresh tick.
                    }
                    // Refreshing now every tick recomposes the banner, so reminders that become
                    // due appear without any data change.
                    now = currentMorgaEpochMillis()
                    // Closed entries and already expired snoozes are ignored, since neither needs
                    // an early wake-up.
                    val nextDueAt = postponed.values
                        .filter { it != Long.MAX_VALUE && it > now }
                        .minOrNull()
                    // Wake up when the nearest snooze runs out, but never later than the poll interval.
                    delay(minOf(NotesBannerPollMillis, nextDueAt?.minus(now)?.coerceAtLeast(1L) ?: NotesBannerPollMillis))
                }
            }
    }
    val pending = pendingNotesDueBannerEntries(entries, postponed, now)
    if (pending.isNotEmpty()) {
        // Page and element reminders of the same page in the same scope collapse into one title.
        val titles = pending.distinctBy { it.key.scope to it.key.reminder.pageId }.map { it.title }
        NotesDueBannerContent(
            titles = titles,
            onOpen = onOpen,
            onSnooze = {
                val until = currentMorgaEpochMillis() + (it * 60_000L)
                pending.forEach { entry -> postponed[entry.key] = until }
            },
            onClose = { pending.forEach { postponed[it.key] = Long.MAX_VALUE } },
        )
    }
}

/**
 * The banner itself: the due page titles open the notes, next to a snooze
 * menu and a close button.
 */
@Composable
fun NotesDueBannerContent(
    titles: List<String>,
    onOpen: () -> Unit,
    onSnooze: (Int) -> Unit,
    onClose: () -> Unit,
) {
    // Holds the snooze callback while the menu is open; non-null doubles as the menu's expanded
    // flag.
    var chooseSnooze by remember { mutableStateOf<((Int) -> Unit)?>(null) }
    val closeLabel = tr("common.close")
    Surface(color = MaterialTheme.colorScheme.secondaryContainer) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onOpen, modifier = Modifier.weight(1f)) {
                Text(
                    "● ${tr("notes.due")}: ${titles.joinToString()}",
                    modifier = Modifier.fillMaxWidth(),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Box {
                TextButton(onClick = { chooseSnooze = onSnooze }) {
                    Text(tr("calendar.snooze"))
                }
                DropdownMenu(
                    expanded = chooseSnooze != null,
                    onDismissRequest = { chooseSnooze = null },
                    modifier = Modifier.heightIn(max = 360.dp),
                ) {
                    calendarSnoozeMinutes.forEach { minutes ->
                        val (unit, count) = when {
                            minutes < 60 -> "calendar.snooze_minutes" to minutes
                            minutes < 1_440 -> "calendar.snooze_hours" to minutes / 60
                            minutes == 1_440 -> "calendar.snooze_one_day" to 1
                            else -> "calendar.snooze_days" to minutes / 1_440
                        }
                        DropdownMenuItem(
                            text = { Text(tr(unit, "count" to count)) },
                            onClick = {
                                val snoozeUntil = chooseSnooze
                                chooseSnooze = null
                                snoozeUntil?.invoke(minutes)
                            },
                        )
                    }
                }
            }
            IconButton(
                onClick = onClose,
                modifier = Modifier.size(40.dp).semantics { contentDescription = closeLabel },
            ) {
                Icon(Icons.Default.Close, contentDescription = null)
            }
        }
    }
}
