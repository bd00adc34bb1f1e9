/*
 * Shows the confirmation dialog for deleting an account and, when device calendar containers are
 * supported and the account's calendars go with it, stops the device calendar bindings tied to
 * that account first. A launched effect loads those bindings and marks the dialog ready, and the
 * confirm button stays disabled until then. The user picks whether to keep or delete local copies.
 * Confirming begins a stop transaction with that choice, removes the bindings, and only then calls
 * onConfirm.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceKind
import de.teltedex.caldavmail.domain.DavDevicePhase
import de.teltedex.caldavmail.domain.DavDeviceStopAction
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.calendarConnectionSource
import de.teltedex.caldavmail.domain.defaultDavDeviceBindings
import de.teltedex.caldavmail.domain.defaultDavDeviceContainers
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

@Composable
fun DavDeviceCalendarAccountRemovalDialog(
    account: AccountDraft,
    removingCalDavOnly: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    val containers = remember { defaultDavDeviceContainers() }
    val manageCalendars = containers.supported && davDeviceCalendarsRemovedWithAccount(account, removingCalDavOnly)
    val bindings = remember { defaultDavDeviceBindings() }
    val scope = rememberCoroutineScope()
    // Starts true when no calendars need managing, so confirm works at once. It is keyed on the
    // account and manageCalendars, so a change resets it and loading starts again.
    var ready by remember(accountKey(account), manageCalendars) { mutableStateOf(!manageCalendars) }
    var associated by remember(accountKey(account)) { mutableStateOf<List<DavDeviceBinding>>(emptyList()) }
    // Resets to KEEP for each account unless a stop already under way supplies its own action.
    var action by remember(accountKey(account)) { mutableStateOf(DavDeviceStopAction.KEEP) }
    // Unkeyed, so busy and failed survive account changes within the same composition.
    var busy by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }

    // Restarts whenever the account key or manageCalendars changes, replacing the associated list
    // for the new account.
    LaunchedEffect(accountKey(account), manageCalendars) {
        if (manageCalendars) {
            try {
                // A missing device key throws here and lands in the generic catch. That sets
                // failed and leaves ready false, so the dialog keeps showing loading and confirm
                // stays disabled.
                val device = checkNotNull(containers.deviceKey)
                // Keeps only calendar-kind bindings whose connection source belongs to this
                // account, so other accounts' calendars on the device are untouched.
                associated = bindings.list(device).filter {
                    it.source.kind == DavDeviceKind.CALENDAR &&
                            it.calendarConnectionSource().accountKey == accountKey(account)
                }
                // A stop that is still in progress keeps the action it was started with
                associated.firstOrNull { it.phase == DavDevicePhase.STOPPING }
                    ?.stopAction
                    ?.let { action = it }
                ready = true
            } catch (cancelled: CancellationException) {
                // Rethrown so that leaving composition cancels the effect instead of being
                // recorded as a load failure.
                throw cancelled
            } catch (e: Exception) {
                failed = true
            }
        }
    }

    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = {
            TextButton(
                enabled = ready && !busy,
                onClick = {
                    if (!manageCalendars || associated.isEmpty()) {
                        // Nothing to stop, either because calendars aren't managed or no bindings
                        // matched, so deletion proceeds directly.
                        onConfirm()
                        return@TextButton
                    }
                    scope.launch {
                        // Disables both buttons and outside dismissal while the stop runs.
                        // Clearing failed hides an earlier error.
                        busy = true
                        failed = false
                        runCatching {
                            // Bindings are removed only when beginStop returns true. A false
                            // result still falls through to onConfirm.
                            if (DavDeviceStopTransactionStore(bindings).beginStop(
                                    binding = checkNotNull(containers.deviceKey),
                                    accountKey = accountKey(account),
                                    action = action,
                                )
                            ) {
                                removeAuthenticatedDavDeviceCalendarBindingsContainedByAccount(
                                    bindings = bindings,
                                    deviceKey = containers.deviceKey,
                                    containers = containers,
                                    account = account,
                                )
                            }
                            // Inside runCatching, so an exception from onConfirm itself is also
                            // shown as a failure.
                            onConfirm()
                        }.onFailure { failure ->
                            if (failure is CancellationException) throw failure
                            failed = true
                        }
                        // Reached after success or ordinary failure. A rethrown cancellation skips
                        // it.
                        busy = false
                    }
                },
            ) { Text(stringResource(Res.string.save)) }
        },
        dismissButton = { TextButton(enabled = !busy, onClick = onDismiss) { Text(stringResource(Res.string.cancel)) } },
        title = { Text(stringResource(Res.string.delete_account)) },
        text = {
            if (!ready) {
                Text(stringResource(Res.string.loading_generic))
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(SegmentGap)) {
                    Text(stringResource(Res.string.dav_device_delete_calendar_sync))
                    // The keep-or-delete choice and the error text appear only when matching
                    // bindings were found.
                    if (associated.isNotEmpty()) {
                        SegmentedControl(
                            options = listOf(
                                SegmentedOption(DavDeviceStopAction.KEEP, stringResource(Res.string.dav_device_keep_copies)),
                                SegmentedOption(DavDeviceStopAction.DELETE, stringResource(Res.string.dav_device_delete_copies)),
                            ),
                            selected = action,
                            onSelected = { action = it },
                        )
                        if (failed) Text(stringResource(Res.string.invalid_input))
                    }
                }
            }
        },
    )
}
