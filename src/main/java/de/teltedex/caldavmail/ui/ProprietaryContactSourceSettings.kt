/*
 * Shows one checkbox per proprietary contact source and keeps the ticked set in a preferences
 * store under a single key. On entry a launched effect reads and decodes the stored value, then
 * clears the busy flag that keeps the checkboxes disabled until loading ends. Each tick builds the
 * next set, saves it as comma-separated setting ids, and adopts it in state only once the save
 * succeeds. Any failure shows an error line instead.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import de.teltedex.caldavmail.domain.ProprietaryContactSource
import de.teltedex.caldavmail.domain.decodeProprietaryContactSources
import de.teltedex.caldavmail.domain.defaultPreferencesStore
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

@Composable
fun ProprietaryContactSourceSettings() {
    val store = remember { defaultPreferencesStore() }
    val scope = rememberCoroutineScope()
    // Starts empty, so no box appears ticked before loading finishes.
    var enabled by remember { mutableStateOf(setOf<ProprietaryContactSource>()) }
    // Starts true so the boxes stay disabled during the load. Every save sets it again, which
    // blocks a second tick while a save is running.
    var busy by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf(false) }

    // Keyed on the remembered store, so the load runs once each time this enters composition.
    LaunchedEffect(store) {
        try {
            enabled = decodeProprietaryContactSources(
                store.loadUiValue("android-proprietary-contact-sources")
            )
        } catch (cause: CancellationException) {
            // Rethrown so that leaving the screen cancels the load normally instead of showing the
            // error text.
            throw cause
        } catch (_: Exception) {
            error = true
        } finally {
            busy = false
        }
    }

    Column {
        Text(
            text = tr("contacts.proprietary_sources_help"),
            style = MaterialTheme.typography.bodySmall,
        )
        ProprietaryContactSource.entries.forEachIndexed { index, source ->
            if (index > 0) SettingsItemDivider()
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = source in enabled,
                    enabled = !busy,
                    onCheckedChange = { checked ->
                        val next = if (checked) enabled + source else enabled - source
                        busy = true
                        error = false
                        scope.launch {
                            try {
                                store.saveUiValue(
                                    "android-proprietary-contact-sources",
                                    next.joinToString(",") { it.settingId }
                                )
                                // Assigned only after a successful save, so on failure the box
                                // keeps the previously stored state.
                                enabled = next
                            } catch (cause: CancellationException) {
                                throw cause
                            } catch (_: Exception) {
                                error = true
                            } finally {
                                // Runs on success, failure and cancellation alike, re-enabling the
                                // boxes.
                                busy = false
                            }
                        }
                    },
                )
                Text(source.label)
            }
        }
        // The message persists until the next tick clears it before saving.
        if (error) {
            Text(tr("contacts.proprietary_sources_error"), color = MaterialTheme.colorScheme.error)
        }
    }
}
