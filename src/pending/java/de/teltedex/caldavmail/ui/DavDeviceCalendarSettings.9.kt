package de.teltedex.caldavmail.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.DavDeviceContainers
import de.teltedex.caldavmail.domain.DavDeviceStopAction
import de.teltedex.caldavmail.domain.EncryptedDavDeviceBindings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Prevents a dismiss request from closing the dialog while the stop sequence runs. */
private fun removalDismissRequest(onDismiss: () -> Unit, busy: MutableState<Boolean>): () -> Unit =
    { if (!busy.value) onDismiss() }

/** Marks the dialog busy and runs the stop sequence in the background; a failure re-enables the buttons. */
@Composable
private fun ConfirmRemovalButton(
    action: MutableState<DavDeviceStopAction>,
    ready: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    scope: CoroutineScope,
    containers: DavDeviceContainers,
    manageCalendars: Boolean,
    bindings: EncryptedDavDeviceBindings,
    account: AccountDraft,
    associated: MutableState<Int>,
    onConfirm: () -> Unit,
    label: String,
) {
    val confirm: () -> Unit = remember(scope, associated, action, containers, manageCalendars, bindings, account, onConfirm) {
        {
            // Set before launching so the buttons disable at once and a second click cannot start
            // a second stop sequence.
            busy.value = true
            // Clears an earlier failure so a retry starts without the error state.
            failed.value = false
            scope.launch {
                runCatching {
                    // Reads action and associated when the coroutine starts, so the current
                    // selection is used even though this lambda is remembered.
                    stopDeviceCalendarSynchronisation(containers, manageCalendars, bindings, account, action.value, associated.value)
                }.onSuccess {
                    // Busy is left true on success, so both buttons stay disabled afterwards.
                    onConfirm()
                }.onFailure {
                    failed.value = true
                    busy.value = false
                }
            }
        }
    }
    TextButton(onClick = confirm, enabled = ready.value && !busy.value) {
        Text(label)
    }
}

@Composable
private fun DismissRemovalButton(busy: Boolean, onDismiss: () -> Unit, label: String) {
    // Disabled while busy, like removalDismissRequest, so the stop sequence cannot be abandoned
    // midway.
    TextButton(onClick = onDismiss, enabled = !busy) {
        Text(label)
    }
}

/** Click handler that selects [item] as the stop action. */
private fun stopActionSelection(item: DavDeviceStopAction, action: MutableState<DavDeviceStopAction>): () -> Unit =
    { action.value = item }
