/*
 * Lets the user pick how contact names are ordered and whether name additions are shown, and saves
 * the choice to the default preferences store. rememberContactNameDisplay loads the stored setting
 * and reloads it each time contactNameDisplayRevision emits a new value.
 * ContactNameDisplaySettings passes that value to ContactNameDisplayControls and writes each
 * change on a coroutine. It disables the controls while a write runs and shows any failure below
 * them. ContactNameDisplayControls keeps no saved state; it renders the given value and passes
 * modified copies to onChange.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import de.teltedex.caldavmail.domain.ContactNameDisplay
import de.teltedex.caldavmail.domain.ContactNameOrder
import de.teltedex.caldavmail.domain.contactNameDisplayRevision
import de.teltedex.caldavmail.domain.defaultPreferencesStore
import de.teltedex.caldavmail.domain.loadContactNameDisplay
import de.teltedex.caldavmail.domain.saveContactNameDisplay

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

@Composable
fun rememberContactNameDisplay(): ContactNameDisplay {
    val revision by contactNameDisplayRevision.collectAsState()
    // Starts from a default ContactNameDisplay(), so the first frames show defaults until the load
    // finishes; using revision as the key restarts the loader, which is how a newer stored value
    // reaches the screen.
    return produceState(ContactNameDisplay(), revision) {
        value = defaultPreferencesStore().loadContactNameDisplay()
    }.value
}

@Composable
fun ContactNameDisplaySettings() {
    // The shown value comes only from the store, not from onChange, so after a successful write
    // the controls keep the old value until the revision changes.
    val display = rememberContactNameDisplay()
    val scope = rememberCoroutineScope()
    // While busy is true the controls are disabled, so a second change cannot start during a
    // running write.
    var busy by remember { mutableStateOf(false) }
    // Holds the message for the last failed save; the next successful save clears it.
    var error by remember { mutableStateOf<String?>(null) }
    ContactNameDisplayControls(
        display = display,
        enabled = !busy,
        onChange = { next ->
            busy = true
            scope.launch {
                try {
                    defaultPreferencesStore().saveContactNameDisplay(next)
                    error = null
                } catch (error: CancellationException) {
                    // Rethrown so that cancelling the scope, as happens when this composable
                    // leaves the composition, ends the coroutine instead of being shown as a save
                    // error.
                    throw error
                } catch (exception: Exception) {
                    error = safeUiError(exception)
                } finally {
                    // Placed in finally so the controls are enabled again after success, failure
                    // or cancellation.
                    busy = false
                }
            }
        },
    )
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}

@Composable
fun ContactNameDisplayControls(
    display: ContactNameDisplay,
    enabled: Boolean,
    onChange: (ContactNameDisplay) -> Unit,
) {
    // Tracks only whether the order menu is showing; this is local UI state and is never saved.
    var open by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            text = tr("contacts.name_display"),
            style = MaterialTheme.typography.titleSmall,
        )
        Box {
            OutlinedButton(onClick = { open = true }, enabled = enabled) {
                // Any order other than GIVEN_FAMILY gets the family-first label, both here and in
                // the menu items below.
                Text(
                    tr(
                        if (display.order == ContactNameOrder.GIVEN_FAMILY) {
                            "contacts.given_family"
                        } else {
                            "contacts.family_given"
                        },
                    ),
                )
            }
            SettingsDropdownMenu(
                expanded = open,
                onDismissRequest = { open = false },
                title = tr("contacts.name_display"),
            ) {
                // Lists every ContactNameOrder entry. Choosing one closes the menu and calls
                // onChange with a copy where only order differs, even when it matches the current
                // order.
                ContactNameOrder.entries.forEach { order ->
                    DropdownMenuItem(
                        text = {
                            Text(
                                tr(
                                    if (order == ContactNameOrder.GIVEN_FAMILY) {
                                        "contacts.given_family"
                                    } else {
                                        "contacts.family_given"
                                    },
                                ),
                            )
                        },
                        onClick = {
                            open = false
                            onChange(display.copy(order = order))
                        },
                    )
                }
            }
        }
        HorizontalDivider(color = MorgaAppearance.line)
        // Kept in a val because it serves as the visible text and as the switch's accessibility
        // description.
        val additionsLabel = tr("contacts.name_additions")
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(additionsLabel, modifier = Modifier.weight(1f))
            Switch(
                checked = display.additions,
                onCheckedChange = { onChange(display.copy(additions = it)) },
                modifier = Modifier.semantics { contentDescription = additionsLabel },
                enabled = enabled,
            )
        }
        Text(
            text = tr("contacts.name_display_help"),
            color = MorgaAppearance.muted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
