/*
 * Renders the editable date and time fields of an invitation proposal without holding any state of
 * its own. Each keystroke builds a new InvitationProposalInput through withOpenValue and passes it
 * to onEdit. The caller must feed that result back as input, or the fields will not show what was
 * typed. All fields share one error flag taken from errorKey.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Lays out the start and end date fields of an invitation proposal, the time fields
// unless the event is all-day, and the translated error message if there is one.
@Composable
internal fun InvitationProposalFields(
    input: InvitationProposalInput,
    enabled: Boolean,
    onEdit: (InvitationProposalInput) -> Unit
) {
    // The input carries only one error key, so an error marks all visible fields red at once
    // rather than the one at fault.
    val isError = input.errorKey != null
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Weight 1f on both fields splits the row width evenly between start and end.
            OutlinedTextField(
                value = input.start.date,
                onValueChange = remember(onEdit, input) { { value -> onEdit(input.withOpenValue(InvitationOpenProposalField.START_DATE, value)) } },
                modifier = Modifier.weight(1f),
                enabled = enabled,
                isError = isError,
                label = { Text(tr("invitation_open_start_date")) },
                singleLine = true
            )
            OutlinedTextField(
                value = input.end.date,
                onValueChange = remember(onEdit, input) { { value -> onEdit(input.withOpenValue(InvitationOpenProposalField.END_DATE, value)) } },
                modifier = Modifier.weight(1f),
                enabled = enabled,
                isError = isError,
                label = { Text(tr("invitation_open_end_date")) },
                singleLine = true
            )
        }
        // For all-day events the time fields are neither shown nor editable, though input still
        // holds start.time and end.time.
        if (!input.event.allDay) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                OutlinedTextField(
                    value = input.start.time,
                    onValueChange = remember(onEdit, input) { { value -> onEdit(input.withOpenValue(InvitationOpenProposalField.START_TIME, value)) } },
                    modifier = Modifier.weight(1f),
                    enabled = enabled,
                    isError = isError,
                    label = { Text(tr("invitation_open_start_time")) },
                    singleLine = true
                )
                OutlinedTextField(
                    value = input.end.time,
                    onValueChange = remember(onEdit, input) { { value -> onEdit(input.withOpenValue(InvitationOpenProposalField.END_TIME, value)) } },
                    modifier = Modifier.weight(1f),
                    enabled = enabled,
                    isError = isError,
                    label = { Text(tr("invitation_open_end_time")) },
                    singleLine = true
                )
            }
        }
        // errorKey is a translation key, not display text, so it goes through tr before it is
        // shown.
        input.errorKey?.let {
            Text(tr(it), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
    }
}
