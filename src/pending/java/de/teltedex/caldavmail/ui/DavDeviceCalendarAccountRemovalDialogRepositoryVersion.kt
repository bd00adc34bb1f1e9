/*
 * Shows a confirmation dialog for removing an account, backed by a repository bound to that
 * account's id. On first show it loads whether the ready signal has been sent and which device
 * calendars are linked. If any calendars are linked, the user picks what happens to them. On
 * confirm it checks the ready signal again, refreshes the linked list and removes the account with
 * the chosen action. It calls onConfirm only when that whole sequence finishes without failing.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.DavDeviceStopAction
import de.teltedex.caldavmail.domain.accountLabel

// Confirmation dialog for removing an account; when device calendars are linked to it,
// the user chooses whether they are kept or deleted.
@Composable
private fun DavDeviceCalendarAccountRemovalDialog(
    account: AccountDraft,
    removingCalDavOnly: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current.applicationContext
    // Keyed on the account id and application context, so recompositions reuse one repository
    // until the account changes.
    val blockingRepository = remember(account.id, context) { DavDeviceCalendarRepository(context, account.id) }
    // All dialog state is keyed on the account id, so showing the dialog for another account
    // starts again from these defaults.
    var signalReady by remember(account.id) { mutableStateOf(false) }
    var associated by remember(account.id) { mutableStateOf<List<DavDeviceBinding>>(emptyList()) }
    var selectedAction by remember(account.id) { mutableStateOf(DavDeviceStopAction.KEEP) }
    var busy by remember(account.id) { mutableStateOf(false) }
    var blocked by remember(account.id) { mutableStateOf(false) }
    // Runs once per account id. A thrown error falls back to not ready and no calendars, which
    // leaves the progress bar showing and hides the choice.
    LaunchedEffect(account.id) {
        signalReady = runCatching { blockingRepository.isReadySignalSent() }.getOrDefault(false)
        associated = runCatching { blockingRepository.associatedCalendars() }.getOrDefault(emptyList())
    }
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text(tr("account.delete")) },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                Text(tr("account.delete_account_confirm", "name" to accountLabel(account)))
                // The bar shows while readiness is unconfirmed or a removal is running.
                if (!signalReady || busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                if (associated.isNotEmpty()) {
                    Text(tr("dav_device.remove_account_help"))
                    // Each enum entry gets a radio button. KEEP uses the keep label, and every
                    // other entry uses the delete-all label.
                    DavDeviceStopAction.entries.forEach { action ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(
                                selected = selectedAction == action,
                                onClick = { selectedAction = action },
                                enabled = !busy,
                            )
                            Text(tr(if (action == DavDeviceStopAction.KEEP) "dav_device.keep" else "dav_device.delete_all"))
                        }
                    }
                }
                if (blocked) {
                    Text(
                        tr("dav_device.remove_blocked"),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !busy,
                onClick = {
                    scope.launch {
                        busy = true
                        // Blocked is true when the signal is not sent or when any repository call
                        // throws. For example, if removal throws, blocked becomes true, the error
                        // text appears and onConfirm is skipped.
                        blocked = runCatching {
                            if (!blockingRepository.isReadySignalSent()) {
                                true
                            } else {
                                // Reloads the linked calendars so the list reflects the repository
                                // state at removal time.
                                associated = blockingRepository.associatedCalendars()
                                blockingRepository.removeAccountWithDeviceCalendars(selectedAction)
                                false
                            }
                        }.getOrDefault(true)
                        // Busy is cleared before onConfirm, so the buttons are enabled again if
                        // the dialog stays open.
                        busy = false
                        if (!blocked) onConfirm()
                    }
                },
            ) { Text(tr("general.delete")) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) {
                Text(tr("general.cancel"))
            }
        },
    )
}
