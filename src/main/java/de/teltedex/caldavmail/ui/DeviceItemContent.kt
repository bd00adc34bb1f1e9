/*
 * Draws one device contact source row of a lazy list, picked by index from items. Clicking the row
 * rewrites the shared selectedDeviceKeys set: in move mode it becomes just this source's key,
 * otherwise the key is toggled in or out. A blank label falls back to the translated phone-storage
 * text, and SIM sources get a SIM subtitle.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ListItem
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import de.teltedex.caldavmail.domain.DeviceContactSource

internal class DeviceItemContent(
    private val items: List<DeviceContactSource>,
    private val move: Boolean,
    private val selectedDeviceKeys: MutableState<Set<String>>,
    private val transferTargets: MutableState<Set<BookSelection>>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val account = items[index]
        // This is computed once per composition and captured by the click handler, which toggles
        // against it. For example, when copying with keys {a}, clicking source b gives {a, b},
        // while moving gives {b}.
        val checked = account.key in selectedDeviceKeys.value
        ListItem(
            headlineContent = { Text(account.label.ifBlank { tr("contacts.phone_storage") }) },
            modifier = Modifier.clickable {
                val keys = selectedDeviceKeys.value
                // Moving allows a single source, copying allows several.
                selectedDeviceKeys.value = when {
                    move -> setOf(account.key)
                    checked -> keys - account.key
                    else -> keys + account.key
                }
            },
            supportingContent = if (account.isSim) {
                { Text("SIM") }
            } else {
                null
            },
            leadingContent = {
                if (move) {
                    RadioButton(selected = checked, onClick = null)
                } else {
                    Checkbox(checked = checked, onCheckedChange = null)
                }
            },
        )
    }
}
