/*
 * Renders an editor for one vCard time-zone field. A dropdown chooses the value type, a text field
 * edits the raw value, and for text values a line shows the matching zone's current offset. Every
 * edit goes out through onChange as a copied field, so the caller owns the data; the composable
 * keeps only whether its menu and dialog are open. The find button opens a dialog that loads the
 * zone list on a background dispatcher. It passes the list to ContactTimeZoneChoices, which
 * filters it by a search query and reports a pick that sets the type to text and the value to the
 * zone id.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.ContactTimeZoneChoice
import de.teltedex.caldavmail.domain.VCardContactField
import de.teltedex.caldavmail.domain.contactTimeZone
import de.teltedex.caldavmail.domain.contactTimeZones
import de.teltedex.caldavmail.domain.contactTimeZoneValueType
import de.teltedex.caldavmail.domain.currentMorgaEpochMillis
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun ContactTimeZoneEditor(
    field: VCardContactField,
    legacy: Boolean,
    enabled: Boolean,
    onChange: (VCardContactField) -> Unit,
) {
    // Maps a TZ value type to the i18n key of its label.
    fun typeLabelKey(type: String): String =
        when (type) {
            "text" -> "contacts.zone_type_text"
            "uri" -> "contacts.zone_type_uri"
            "utc-offset" -> "contacts.zone_type_offset"
            else -> "contacts.zone_type_unknown"
        }

    val language = LocalMorgaI18n.current.language.code
    // The instant is taken once and kept, so the offset summary and the loaded zone list use the
    // same moment. It is not refreshed while the editor stays composed.
    val now = remember { currentMorgaEpochMillis() }
    val type = contactTimeZoneValueType(field, legacy)
    // single() throws unless there is exactly one value list holding exactly one entry, so this
    // editor expects that shape.
    val value = field.values.single().single()
    var typesOpen by remember { mutableStateOf(false) }
    var zonesOpen by remember { mutableStateOf(false) }

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Box {
            OutlinedButton(
                onClick = { typesOpen = true },
                enabled = enabled,
            ) {
                Text(tr(typeLabelKey(type), "type" to type))
            }
            DropdownMenu(
                expanded = typesOpen,
                onDismissRequest = { typesOpen = false },
            ) {
                // Legacy fields offer only text and utc-offset; uri is added only when legacy is
                // false.
                val types = if (legacy) listOf("text", "utc-offset") else listOf("text", "utc-offset", "uri")
                types.forEach { option ->
                    DropdownMenuItem(
                        text = { Text(tr(typeLabelKey(option))) },
                        onClick = {
                            onChange(field.copy(editedTimeZoneValueType = option))
                            typesOpen = false
                        },
                    )
                }
            }
        }
        OutlinedTextField(
            value = value,
            onValueChange = { onChange(field.withValues(0, listOf(it))) },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            label = { Text(tr("contacts.zone_value")) },
            singleLine = true,
            supportingText = {
                Text(tr(when {
                    // This branch must stay ahead of the plain utc-offset case, or legacy fields
                    // would get the non-legacy hint.
                    type == "utc-offset" && legacy -> "contacts.zone_offset_legacy_hint"
                    type == "utc-offset" -> "contacts.zone_offset_hint"
                    type == "uri" -> "contacts.zone_uri_hint"
                    else -> "contacts.zone_text_hint"
                }))
            },
        )
        if (type == "text") {
            // The lookup reruns only when the value or language changes; now is fixed for the
            // editor's lifetime.
            val selected = remember(value, language) {
                contactTimeZone(value, language, now)
            }
            // A blank value shows no summary at all rather than the unknown-zone message.
            if (value.isNotBlank()) {
                Text(
                    text = if (selected == null) {
                        tr("contacts.zone_unknown")
                    } else {
                        tr(
                            "contacts.zone_current_offset",
                            "name" to selected.label,
                            "offset" to selected.offset,
                        )
                    },
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        TextButton(onClick = { zonesOpen = true }, enabled = enabled) {
            Text(tr("contacts.find_zone"))
        }
    }
    // The loader and query exist only while the dialog is open. Closing it cancels any load in
    // progress and drops the query, so reopening starts with an empty search and reloads the list.
    if (zonesOpen) {
        // The zone list is built off the main thread; null while loading.
        val zones by produceState<List<ContactTimeZoneChoice>?>(
            initialValue = null,
            language,
            now,
        ) {
            this.value = withContext(Dispatchers.Default) {
                contactTimeZones(language, now)
            }
        }
        var query by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { zonesOpen = false },
            confirmButton = {
                TextButton(onClick = { zonesOpen = false }) {
                    Text(tr("common.close"))
                }
            },
            title = { Text(tr("contacts.zone_picker_title")) },
            text = {
                ContactTimeZoneChoices(
                    zones = zones,
                    query = query,
                    onQuery = { query = it },
                    enabled = enabled,
                    onSelect = { zone ->
                        onChange(field.copy(editedTimeZoneValueType = "text", values = listOf(listOf(zone.id))))
                        zonesOpen = false
                    },
                )
            },
        )
    }
}

/**
 * Shows a search field, a hint, a loading or no-match line, a place search button and a scrolling
 * list. A null zones list means it is still loading.
 */
@Composable
fun ContactTimeZoneChoices(
    zones: List<ContactTimeZoneChoice>?,
    query: String,
    onQuery: (String) -> Unit,
    enabled: Boolean,
    hintKey: String = "contacts.zone_offline_hint",
    onSelect: (ContactTimeZoneChoice) -> Unit,
) {
    // Matches the trimmed query case-insensitively against id or label. An empty query keeps every
    // zone, since contains("") is true. For example, "berl" keeps a zone with id "Europe/Berlin".
    val filtered = remember(zones, query) {
        zones?.filter { zone ->
            zone.id.contains(query.trim(), ignoreCase = true) ||
                zone.label.contains(query.trim(), ignoreCase = true)
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = query,
            onValueChange = onQuery,
            modifier = Modifier.fillMaxWidth(),
            label = { Text(tr("contacts.zone_search")) },
            singleLine = true,
        )
        Text(tr(hintKey), style = MaterialTheme.typography.bodySmall)
        when {
            // While zones is null, the progress bar shows and the list below is empty because
            // orEmpty() yields no items.
            filtered == null -> LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            filtered.isEmpty() -> Text(tr("contacts.zone_no_match"))
        }
        // The place search stays available during loading and reports through the same onSelect as
        // the list.
        PlaceTimeZoneSearchButton(enabled, onSelect)
        LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 320.dp)) {
            // Items are keyed by id, and LazyColumn requires keys to be unique, so two choices
            // with the same id would throw.
            items(filtered.orEmpty(), key = { it.id }) { zone ->
                ContactTimeZoneChoiceItem(zone = zone, enabled = enabled, onSelect = onSelect)
            }
        }
    }
}
