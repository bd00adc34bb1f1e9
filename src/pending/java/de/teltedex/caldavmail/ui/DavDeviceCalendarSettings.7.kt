package de.teltedex.caldavmail.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarActivation
import de.teltedex.caldavmail.domain.DavDeviceCalendarActivationChoice
import de.teltedex.caldavmail.domain.DavDeviceCalendarManagement
import de.teltedex.caldavmail.domain.DavDeviceContainers
import de.teltedex.caldavmail.domain.calDavAccountLabel
import kotlinx.coroutines.CoroutineScope

/**
 * Activated clears the pending choice and NeedsOwner stores the returned choice. Failure and
 * Cancelled leave both choice and failure as they were.
 */
private fun ActivateAction(
    activation: DavDeviceCalendarActivation,
    selected: DavDeviceCalendarActivationChoice,
    choice: MutableState<DavDeviceCalendarActivationChoice?>,
): suspend () -> Unit = block@{
    // The choice is set only from this result. A new selection starts from the caller's selected
    // value, not from choice.
    when (val result = activation.activateForAccount(selected)) {
        is DavDeviceCalendarActivationResult.Activated ->
            choice.value = null

        is DavDeviceCalendarActivationResult.NeedsOwner ->
            choice.value = result.choice

        is DavDeviceCalendarActivationResult.Failure ->
            return@block

        DavDeviceCalendarActivationResult.Cancelled ->
            return@block
    }
}

/**
 * Here NeedsOwner is shown as a failure message rather than stored as a new choice. The pending
 * choice then stays set, so the same selection can be retried with another owner.
 */
private fun ActivateOwnerAction(
    activation: DavDeviceCalendarActivation,
    selected: DavDeviceCalendarActivationChoice,
    owner: String?,
    unknown: Boolean,
    choice: MutableState<DavDeviceCalendarActivationChoice?>,
    failure: MutableState<String?>,
): suspend () -> Unit = block@{
    when (val result = activation.activateForOwner(selected, owner, unknown)) {
        is DavDeviceCalendarActivationResult.Activated ->
            choice.value = null

        is DavDeviceCalendarActivationResult.Failure ->
            failure.value = result.message

        is DavDeviceCalendarActivationResult.NeedsOwner ->
            failure.value = result.message
    }
}

/**
 * Failure and Cancelled are handled first. Every other result goes through calDavCreationProblem,
 * and its value is written to failure.
 */
private fun DeleteAction(
    management: DavDeviceCalendarManagement,
    binding: DavDeviceBinding,
    containers: DavDeviceContainers,
    failure: MutableState<String?>,
): suspend () -> Unit = block@{
    when (val result = management.delete(binding, containers)) {
        is DavDeviceCalendarDeletionResult.Failure ->
            failure.value = result.message

        // Cancelled returns without touching failure, so an earlier message stays visible.
        DavDeviceCalendarDeletionResult.Cancelled ->
            return@block

        else ->
            failure.value = calDavCreationProblem(result)
    }
}

private fun onBusyChange(busy: MutableState<Boolean>, it: Boolean) {
    setBusy(busy, it)
}

private fun activateCalendar(
    activation: DavDeviceCalendarActivation,
    selected: DavDeviceCalendarActivationChoice,
    choice: MutableState<DavDeviceCalendarActivationChoice?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    failure: MutableState<String?>,
    actionProblems: MutableState<List<String>>,
) {
    act(
        scope,
        busy,
        failure,
        actionProblems,
        ActivateAction(activation, selected, choice),
    )
}

private fun activateCalendarWithOwner(
    activation: DavDeviceCalendarActivation,
    selected: DavDeviceCalendarActivationChoice,
    choice: MutableState<DavDeviceCalendarActivationChoice?>,
    failure: MutableState<String?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    actionProblems: MutableState<List<String>>,
    owner: String?,
    unknown: Boolean,
) {
    act(
        scope,
        busy,
        failure,
        actionProblems,
        ActivateOwnerAction(
            activation,
            selected,
            owner,
            unknown,
            choice,
            failure,
        ),
    )
}

/**
 * The deleting flag is cleared before the null check. The confirmation therefore closes even when
 * there is no binding, and in that case nothing is deleted.
 */
private fun deleteCalendar(
    binding: DavDeviceBinding?,
    deleting: MutableState<Boolean>,
    management: DavDeviceCalendarManagement,
    containers: DavDeviceContainers,
    failure: MutableState<String?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    actionProblems: MutableState<List<String>>,
) {
    setDeleting(deleting, false)
    if (binding != null) {
        act(
            scope,
            busy,
            failure,
            actionProblems,
            DeleteAction(
                management,
                binding,
                containers,
                failure,
            ),
        )
    }
}

@Composable
private fun DeleteConfirmButton(
    deleting: MutableState<Boolean>,
    binding: DavDeviceBinding?,
    busy: MutableState<Boolean>,
    failure: MutableState<String?>,
    actionProblems: MutableState<List<String>>,
    scope: CoroutineScope,
    containers: DavDeviceContainers,
    management: DavDeviceCalendarManagement,
) {
    // Disabled while busy, so a second delete cannot start while one is running.
    TextButton(
        onClick = {
            deleteCalendar(
                binding,
                deleting,
                management,
                containers,
                failure,
                scope,
                busy,
                actionProblems,
            )
        },
        enabled = !isBusy(busy),
        content = { Text(text = tr("dav_device.delete")) },
    )
}

@Composable
private fun DeleteCancelButton(
    deleting: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    // Also disabled while busy, so the confirmation stays open until a running action ends.
    TextButton(
        onClick = { setDeleting(deleting, false) },
        enabled = !isBusy(busy),
        content = { Text(text = tr("dav_device.cancel")) },
    )
}

@Composable
private fun DeleteConfirmText(
    calendar: CalendarCollection,
    account: AccountDraft,
) {
    Text(
        text = tr(
            "dav_device.delete_confirm",
            "name" to calendar.displayName,
            "account" to calDavAccountLabel(account),
        ),
    )
}

@Composable
private fun ActivationConfirmButton(
    busy: Boolean,
    permitted: Boolean,
    onConfirm: (String?, Boolean) -> Unit,
    owner: MutableState<String>,
    unknown: MutableState<Boolean>,
) {
    // Confirming needs either an owner from getOwner or the unknown box ticked. With neither, the
    // button stays disabled even when permitted.
    val enabled = !busy &&
        permitted &&
        (getOwner(owner) != null || isUnknown(unknown))
    
    TextButton(
        onClick = { onConfirm(getOwner(owner), isUnknown(unknown)) },
        enabled = enabled,
        content = { Text(text = tr("dav_device.activation.confirm")) },
    )
}

@Composable
private fun ActivationCancelButton(
    busy: Boolean,
    onCancel: () -> Unit,
) {
    TextButton(
        onClick = onCancel,
        enabled = !busy,
        content = { Text(text = tr("dav_device.activation.cancel")) },
    )
}

private fun onOwnerChange(
    address: String,
    owner: MutableState<String>,
) {
    setOwner(owner, address)
}

private fun onUnknownChange(
    unknown: MutableState<Boolean>,
    checked: Boolean,
) {
    setUnknown(unknown, checked)
}
