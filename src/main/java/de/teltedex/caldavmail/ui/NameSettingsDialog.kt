/*
 * Shows a dialog with one single-line name field that starts from `initial`. The field's state is
 * keyed on `initial`, so a new initial name resets it. Save is enabled only for non-blank text and
 * passes the trimmed name; Cancel and dismissing both call `onDismiss`.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/** Asks for a new name, starting from [initial]; saving passes the trimmed name. */
@Composable
internal fun NameSettingsDialog(
    title: String,
    initial: String,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit,
) {
    // Keyed on `initial`: any text typed so far is replaced when the caller passes a different
    // starting name.
    var name by remember(initial) { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            OutlinedTextField(name, { name = it }, singleLine = true, label = { Text(tr("contacts.name")) })
        },
        confirmButton = {
            TextButton({ onSave(name.trim()) }, enabled = name.isNotBlank()) { Text(tr("common.save")) }
        },
        dismissButton = { TextButton(onDismiss) { Text(tr("common.cancel")) } },
    )
}
