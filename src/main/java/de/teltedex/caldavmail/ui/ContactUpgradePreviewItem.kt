/*
 * Renders one contact's row in the upgrade preview: the display name, then exactly one of three
 * branches, chosen in order: listed problems, an already-current note, or the version change with
 * its changed fields. Field property names are turned into localized labels by matching them to a
 * VCardContactFieldKind, falling back to the raw name when none matches.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import de.teltedex.caldavmail.domain.ContactUpgradeItem
import de.teltedex.caldavmail.domain.VCardContactFieldKind

/**
 * Row body for [ContactUpgradePreview]'s `items(...)` call: the contact name followed by
 * its upgrade problems, an "already current" note, or the list of changed fields.
 */
@Composable
internal fun ContactUpgradeItemRow(item: ContactUpgradeItem) {
    run {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(text = item.contact.card.displayName, style = MaterialTheme.typography.titleSmall)
            // Problems win over alreadyCurrent, so a contact with problems never shows the current
            // or changed-field text.
            if (item.preview.problems.isNotEmpty()) {
                item.preview.problems.forEach { problem ->
                    // Problems are encoded as "<kind>:<property>:..."
                    val fieldName = problem.substringAfter(':', "").substringBefore(':')
                    // For "precision:BDAY:x", fieldName is "BDAY"; its label is used if a kind has
                    // that property name.
                    val field = VCardContactFieldKind.entries.firstOrNull { it.propertyName == fieldName }
                    val fieldLabel = field?.let { tr(contactFieldLabel(it)) } ?: fieldName
                    // The kind is the text before the first colon; unknown kinds, or a problem
                    // with no colon, get the generic cannot-verify message.
                    val message = when (problem.substringBefore(':')) {
                        "validation" -> tr("contacts.upgrade_invalid_field", "field" to fieldLabel)
                        "preservation" -> tr("contacts.upgrade_cannot_verify_field", "field" to fieldLabel)
                        "unsupported" -> tr("contacts.upgrade_unsupported", "field" to fieldLabel)
                        "ambiguous-or-unparsed-properties" -> tr("contacts.upgrade_ambiguous")
                        "precision" -> tr("contacts.upgrade_precision", "field" to fieldLabel)
                        "conflict" -> tr("contacts.upgrade_conflict")
                        else -> tr("contacts.upgrade_cannot_verify")
                    }
                    Text(message, color = MaterialTheme.colorScheme.error)
                }
            } else if (item.preview.alreadyCurrent) {
                Text(tr("contacts.upgrade_already"))
            } else {
                Text("vCard 3.0 \u2192 4.0")
                // Same label lookup as for problems, joined as "A, B" for the fields message.
                val fields = item.changedFields.map { propertyName ->
                    VCardContactFieldKind.entries.firstOrNull { it.propertyName == propertyName }
                        ?.let { tr(contactFieldLabel(it)) }
                        ?: propertyName
                }.joinToString(", ")
                Text(tr("contacts.upgrade_fields", "fields" to fields), style = MaterialTheme.typography.bodySmall)
            }
            // Every branch ends with a divider, separating this row from the next.
            HorizontalDivider()
        }
    }
}
