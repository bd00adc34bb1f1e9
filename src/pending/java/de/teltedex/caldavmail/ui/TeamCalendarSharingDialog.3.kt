package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.CalendarEventTimeBuffers
import de.teltedex.caldavmail.domain.calendarEventBufferMinutes
import kotlinx.coroutines.launch

/**
 * Dialog for editing the publication [CalendarEventTimeBuffers].
 */
@Composable
fun PublicationTimeBufferDialog(
    current: CalendarEventTimeBuffers?,
    onDismiss: () -> Unit,
    onSave: suspend (CalendarEventTimeBuffers) -> Unit
) {
    val scope = rememberCoroutineScope()
    val start = current ?: CalendarEventTimeBuffers()
    // Keyed on start, so a new current value throws away any unsaved selection.
    var draft by remember(start) { mutableStateOf(start) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // "Inherit" (null) followed by the available buffer lengths.
    val choices: List<Int?> = listOf(null) + calendarEventBufferMinutes
    AlertDialog(
        onDismissRequest = { if (!saving) onDismiss() },
        confirmButton = {
            TextButton(
                onClick = {
                    if (draft != start) {
                        // While saving, both buttons are disabled and outside taps are ignored, so
                        // onSave runs at most once per click until it finishes.
                        saving = true
                        error = null
                        // The scope belongs to this composition, so the save coroutine is
                        // cancelled if the dialog leaves the screen.
                        scope.launch {
                            try {
                                onSave(draft)
                                // The dialog closes only after onSave returns normally. On an
                                // exception it stays open and shows the message.
                                onDismiss()
                            } catch (e: Exception) {
                                // A null message clears the error, so a failure without a message
                                // shows no text.
                                error = e.message
                            } finally {
                                // Runs on success and on failure, so the buttons are enabled again
                                // either way.
                                saving = false
                            }
                        }
                    } else {
                        // An unchanged draft closes the dialog without calling onSave.
                        onDismiss()
                    }
                },
                enabled = !saving
            ) { Text(tr("common.save"), fontFamily = kernFontFamily) }
        },
        dismissButton = {
            TextButton(onClick = { onDismiss() }, enabled = !saving) {
                Text(tr("common.cancel"), fontFamily = kernFontFamily)
            }
        },
        title = { Text(tr("team_calendar.buffer_title"), fontFamily = kernFontFamily) },
        text = {
            Column {
                Text(
                    tr("team_calendar.buffer_hint"),
                    style = MaterialTheme.typography.bodySmall,
                    fontFamily = kernFontFamily
                )
                Spacer(modifier = Modifier.height(12.dp))

                Text(tr("venue.time_buffer_beyond"), style = MaterialTheme.typography.labelLarge, fontFamily = kernFontFamily)
                HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
                // Each group changes only its own field, so both buffers can be chosen
                // independently, including null to inherit.
                for (minutes in choices) {
                    LabeledRadioRow(
                        selected = draft.beyondBufferMinutes == minutes,
                        label = calendarTimeBufferLabel(minutes),
                        onSelect = { draft = draft.copy(beyondBufferMinutes = minutes) }
                    )
                }

                Spacer(modifier = Modifier.height(12.dp))
                Text(tr("venue.time_buffer_outstanding"), style = MaterialTheme.typography.labelLarge, fontFamily = kernFontFamily)
                HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
                for (minutes in choices) {
                    LabeledRadioRow(
                        selected = draft.outstandingBufferMinutes == minutes,
                        label = calendarTimeBufferLabel(minutes),
                        onSelect = { draft = draft.copy(outstandingBufferMinutes = minutes) }
                    )
                }

                if (saving) {
                    Spacer(modifier = Modifier.height(12.dp))
                    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                }
                error?.let {
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall, fontFamily = kernFontFamily)
                }
            }
        }
    )
}

@Composable
fun calendarTimeBufferLabel(minutes: Int?): String = when {
    minutes == null -> tr("team_calendar.buffer_inherit")
    minutes == 0 -> tr("team_calendar.buffer_none")
    // Order matters: whole days are checked before 2160 and whole hours, so 2880 reads as 2 days
    // rather than 48 hours. 2160 (36 hours) must come before the hour check or it would read as 36
    // hours.
    minutes % 1440 == 0 -> tr(
        "team_calendar.buffer_days", "count" to "${minutes / 1440}"
    )
    minutes == 2160 -> tr("team_calendar.buffer_one_and_half_days")
    // For example, 120 gives 2 hours.
    minutes % 60 == 0 -> tr("team_calendar.buffer_hours", "count" to "${minutes / 60}")
    minutes == 90 -> tr("team_calendar.buffer_one_and_half_hours")
    else -> tr("team_calendar.buffer_minutes", "count" to "$minutes")
}
