/*
 * Shows a contacts settings section with a button that asks for device contact permission, or
 * nothing if device-book publishing is unavailable. The permission, error and in-flight flags live
 * in remembered Compose state. The button launches the request in the composition's scope, maps
 * any failure to a message key and re-reads the permission.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue

import de.teltedex.caldavmail.domain.deviceBookPublishing

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

@Composable
internal fun AndroidContactPublishingSettings() {
    // A null publisher returns before any other state is created, so no section renders.
    val publishing = remember { deviceBookPublishing() } ?: return
    val scope = rememberCoroutineScope()
    var permission by remember { mutableStateOf(publishing.hasPermission()) }
    var error by remember { mutableStateOf<String?>(null) }
    var requesting by remember { mutableStateOf(false) }
    SettingsDisclosure("contacts.other_sources") {
        if (!permission) {
            TextButton(
                enabled = !requesting,
                onClick = {
                    requesting = true
                    error = null
                    scope.launch {
                        try {
                            permission = publishing.requestPermission()
                        } catch (exception: CancellationException) {
                            // Rethrown so that cancellation, such as the composable leaving, is
                            // not shown as a sync error.
                            throw exception
                        } catch (failure: Exception) {
                            // Only the conflict key is passed through; any other failure shows the
                            // generic key.
                            error = if (failure.message == "contacts.android_sync_conflict") {
                                "contacts.android_sync_conflict"
                            } else {
                                "contacts.android_sync_failed"
                            }
                            // Re-reads the permission so the button matches the real state even
                            // after a failed request.
                            permission = publishing.hasPermission()
                        } finally {
                            // Re-enables the button after success, failure or cancellation.
                            requesting = false
                        }
                    }
                },
            ) { Text(tr("settings.grant_contact_permission")) }
        }
        error?.let { Text(tr(it), color = MaterialTheme.colorScheme.error) }
        ProprietaryContactSourceSettings()
    }
}
