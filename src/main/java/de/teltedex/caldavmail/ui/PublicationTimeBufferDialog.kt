package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.CalendarEventTimeBuffers
import de.teltedex.caldavmail.domain.calendarEventBufferMinutes
import kotlinx.coroutines.launch

// The publication buffer dialog of another version (TeamCalendarSharingDialogOtherVersions.kt), mended to the build's
// before/after buffers; an own publication's event opens it from the calendar grid.
/**
 * Dialog for editing the publication [CalendarEventTimeBuffers] of one event (before and after; "inherit" takes the
 * publication's buffers).
 */
@Composable
fun PublicationTimeBufferDialog(
    current: CalendarEventTimeBuffers?,
    onDismiss: () -> Unit,
    onSave: suspend (CalendarEventTimeBuffers?) -> Unit
) {
    val scope = rememberCoroutineScope()
    val start = current ?: CalendarEventTimeBuffers()
    // Keyed on start, so a new current value throws away any unsaved selection.
    val draft = remember(start) { mutableStateOf(start) }
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    // "Inherit" (null) followed by the available buffer lengths.
    val choices: List<Int?> = listOf(null) + calendarEventBufferMinutes
    AlertDialog(
        onDismissRequest = { if (!saving.value) onDismiss() },
        confirmButton = {
            TextButton(
                onClick = {
                    if (draft.value != start) {
                        // While saving, both buttons are disabled and outside taps are ignored, so
                        // onSave runs at most once per click until it finishes.
                        saving.value = true
                        error.value = ""
                        // The scope belongs to this composition, so the save coroutine is
                        // cancelled if the dialog leaves the screen.
                        // publicationTimeBufferSave closes the dialog only after onSave returned; on a failure it
                        // stays open with the message, and saving is cleared either way.
                        scope.launch { publicationTimeBufferSave(onSave, onDismiss, draft, error, saving) }
                    } else {
                        // An unchanged draft closes the dialog without calling onSave.
                        onDismiss()
                    }
                },
                enabled = !saving.value
            ) { Text(tr("common.save")) }
        },
        dismissButton = {
            TextButton(onClick = { onDismiss() }, enabled = !saving.value) {
                Text(tr("common.cancel"))
            }
        },
        title = { Text(tr("team_calendar.buffer_title")) },
        text = {
            // Two groups of all buffer lengths are taller than a window: the content scrolls.
            Column(Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState())) {
                Text(
                    tr("team_calendar.buffer_hint"),
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(modifier = Modifier.height(12.dp))

                Text(tr("team_calendar.buffer_before"), style = MaterialTheme.typography.labelLarge)
                HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
                // Each group changes only its own field, so both buffers can be chosen
                // independently, including null to inherit.
                for (minutes in choices) {
                    LabeledRadioRow(
                        selected = draft.value.beforeMinutes == minutes,
                        label = calendarTimeBufferLabel(minutes),
                        onSelect = { draft.value = draft.value.copy(beforeMinutes = minutes) }
                    )
                }

                Spacer(modifier = Modifier.height(12.dp))
                Text(tr("team_calendar.buffer_after"), style = MaterialTheme.typography.labelLarge)
                HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
                for (minutes in choices) {
                    LabeledRadioRow(
                        selected = draft.value.afterMinutes == minutes,
                        label = calendarTimeBufferLabel(minutes),
                        onSelect = { draft.value = draft.value.copy(afterMinutes = minutes) }
                    )
                }

                if (saving.value) {
                    Spacer(modifier = Modifier.height(12.dp))
                    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                }
                error.value.takeIf { it.isNotBlank() }?.let {
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    )
}
