/*
 * Shows radio choices for answering a recurring event, and a status dialog for queued series
 * replies. The status dialog groups pending mutations into batches and shows each batch's
 * progress. It lists every occurrence through CalendarSeriesReplyItem, and opens a second dialog
 * when an item needs the user to say whether its reply really went out. Close, retry and
 * resolution go back to the caller through callbacks; the only local state is the mutation id
 * awaiting that confirmation.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.PendingCalendarMutation

@Composable
fun CalendarSeriesReplyOptions(
    selected: CalendarSeriesReplyOption,
    onSelect: (CalendarSeriesReplyOption) -> Unit,
    enabled: Boolean,
) {
    // selectableGroup together with selectable and Role.RadioButton makes each whole row of at
    // least 48dp the tap target and presents the rows as one radio group; the order of entries
    // sets the display order.
    Column(Modifier.fillMaxWidth().selectableGroup()) {
        CalendarSeriesReplyOption.entries.forEach { option ->
            Row(
                Modifier.fillMaxWidth().heightIn(min = 48.dp).selectable(
                    selected = selected == option,
                    onClick = { onSelect(option) },
                    role = Role.RadioButton,
                    enabled = enabled,
                ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // onClick is null so the row's selectable handles the tap and one tap is not
                // handled twice.
                RadioButton(selected = selected == option, onClick = null, enabled = enabled)
                Text(tr(option.label), Modifier.padding(start = 10.dp))
            }
        }
    }
}

@Composable
fun CalendarSeriesReplyStatus(
    pending: List<PendingCalendarMutation>,
    onClose: () -> Unit,
    onRetry: () -> Unit,
    onResolveUnconfirmed: (String, Boolean) -> Unit,
) {
    // Holds the id of the mutation whose send state is being asked about; null keeps the
    // confirmation dialog hidden.
    var confirmRetry by remember { mutableStateOf<String?>(null) }
    // A blank replyBatchId falls back to the mutation's own id, so an unbatched mutation becomes a
    // batch of one; groupBy keeps the order in which batches first appear.
    val batches = pending.groupBy { it.replyBatchId.ifBlank { it.id } }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(tr("calendar.series_reply_status")) },
        text = {
            if (batches.isEmpty()) Text(tr("calendar.no_pending_series_replies"))
            else LazyColumn(Modifier.heightIn(max = 440.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                batches.forEach { (batchId, batch) ->
                    item(key = "batch-$batchId") {
                        Column {
                            Text(batch.first().event.title, style = MaterialTheme.typography.titleSmall)
                            // The header reads title and size from the batch's first item and
                            // counts still-pending items as unfinished: with replyBatchSize 5 and
                            // 2 pending it shows 3 completed of 5. A size of 0 hides the line.
                            if (batch.first().replyBatchSize > 0) Text(tr("calendar.series_reply_progress", "completed" to (batch.first().replyBatchSize - batch.size), "total" to batch.first().replyBatchSize))
                        }
                    }
                    // The header key carries a "batch-" prefix so it stays apart from item keys,
                    // which are the mutation ids.
                    items(batch, key = { it.id }) { mutation ->
                        CalendarSeriesReplyItem(mutation, showConfirmRetry = { confirmRetry = it })
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onClose) { Text(tr("common.ok")) } },
        dismissButton = { if (pending.any { !it.replyReviewRequired }) TextButton(onClick = onRetry) { Text(tr("calendar.retry_series_reply")) } },
    )
    // Every button first clears confirmRetry, closing this dialog. onResolveUnconfirmed then gets
    // true for "sent" and false for "not sent".
    confirmRetry?.let { id ->
        AlertDialog(
            onDismissRequest = { confirmRetry = null },
            title = { Text(tr("calendar.confirm_series_reply_existence")) },
            text = { Column { Text(tr("calendar.series_reply_confirm_retry")); TextButton(onClick = { confirmRetry = null; onResolveUnconfirmed(id, true) }) { Text(tr("calendar.series_reply_confirmed_sent")) } } },
            confirmButton = { TextButton(onClick = { confirmRetry = null; onResolveUnconfirmed(id, false) }) { Text(tr("calendar.series_reply_confirmed_not_sent")) } },
            dismissButton = { TextButton(onClick = { confirmRetry = null }) { Text(tr("common.cancel")) } },
        )
    }
}

/** One queued answer of a series batch: its occurrence, its last failure, and the check of an unconfirmed send. */
@Composable
internal fun CalendarSeriesReplyItem(mutation: PendingCalendarMutation, showConfirmRetry: (String) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // The occurrence is identified by its start date and time.
            Text(calendarInputDate(mutation.event.startEpochMillis) + " " + calendarInputTime(mutation.event.startEpochMillis))
            if (mutation.lastError.isNotBlank()) Text(mutation.lastError, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        // Only items flagged for review get this button; the retry button in the status dialog
        // appears only while at least one pending item is not flagged.
        if (mutation.replyReviewRequired) {
            TextButton(onClick = { showConfirmRetry(mutation.id) }) { Text(tr("calendar.confirm_series_reply_existence")) }
        }
    }
}
