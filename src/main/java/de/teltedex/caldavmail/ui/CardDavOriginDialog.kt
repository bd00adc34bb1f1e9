package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.ContactCardDavOrigin

/**
 * Lets the user give a contact source its CardDAV origin, either one of the known origins or a
 * typed URL. unknownLabel is a translation key. A pick only calls onAssign, so closing the dialog
 * is up to the caller.
 */
@Composable
fun CardDavOriginDialog(
    sourceLabel: String,
    origins: List<ContactCardDavOrigin>,
    onDismiss: () -> Unit,
    onUnknown: (() -> Unit)?,
    unknownLabel: String? = "contacts.carddav_origin_unknown",
    onAssign: (String) -> Unit,
) {
    // The manual URL draft lasts only while the dialog stays composed. Save sends it trimmed and
    // is disabled while it is blank.
    var url by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = { if (url.isNotBlank()) onAssign(url.trim()) },
                enabled = url.isNotBlank(),
            ) { Text(tr("common.save")) }
        },
        dismissButton = {
            Row {
                // Optional action for sources whose CardDAV origin is not known
                if (onUnknown != null) {
                    TextButton(onClick = onUnknown) {
                        // With a null unknownLabel the button still shows and stays clickable, but
                        // has no text.
                        unknownLabel?.let { Text(tr(it)) }
                    }
                }
                TextButton(onDismiss) { Text(tr("common.cancel")) }
            }
        },
        title = { Text(tr("contacts.carddav_origin_title")) },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // origins may be empty; the count then reads 0 and only manual entry is left.
                Text(tr("contacts.carddav_origin_desc", "source" to sourceLabel, "count" to origins.size))
                Text(
                    tr("contacts.carddav_origin_known"),
                    style = MaterialTheme.typography.labelSmall,
                )
                // The column around this list is capped at 420 dp and scrolls, so a long list of
                // origins still leaves the manual field reachable.
                for (entry in origins) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // weight(1f) gives the name and URL the leftover width, so the select
                        // button keeps its place on long URLs.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(entry.label, style = MaterialTheme.typography.bodyMedium)
                            // A blank collection gets no second line, but its select button still
                            // shows and assigns the blank value.
                            if (entry.collection.isNotBlank()) {
                                // Long URLs are cut after two lines here; the select button still
                                // passes the full value.
                                Text(
                                    entry.collection,
                                    style = MaterialTheme.typography.labelSmall,
                                    maxLines = 2,
                                    modifier = Modifier.padding(top = 2.dp),
                                )
                            }
                        }
                        // Picking a known origin passes entry.collection unchanged, without the trim and
                        // blank check the manual field gets.
                        TextButton(onClick = { onAssign(entry.collection) }) {
                            Text(tr("contacts.carddav_origin_select"))
                        }
                    }
                }
                Text(
                    tr("contacts.carddav_origin_manual"),
                    style = MaterialTheme.typography.labelSmall,
                )
                // Picking a known origin does not clear this draft.
                OutlinedTextField(
                    value = url,
                    onValueChange = { url = it },
                    label = { Text(tr("contacts.carddav_origin_url")) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
    )
}
