/*
 * Draws, with Compose and Material 3, the device sync settings for each CalDAV calendar of an
 * account and the confirmation shown when an account is removed. DavDeviceCalendarAccountSettings
 * lists the calendars and hands each to DavDeviceCalendarSettings, which loads that calendar's
 * binding, shows DavDeviceCalendarControls and opens the owner and delete dialogs. Every user
 * action is a suspend block started through act(), which sets the shared busy flag, clears earlier
 * problems and turns an exception into a failure label. The binding is read again whenever busy
 * changes. Problem keys from the runtime, the binding and the actions are shown as translated
 * labels.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.CalendarOriginalDocuments
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceBindingChanged
import de.teltedex.caldavmail.domain.DavDeviceCalendarActivation
import de.teltedex.caldavmail.domain.DavDeviceCalendarActivationChoice
import de.teltedex.caldavmail.domain.DavDeviceCalendarManagement
import de.teltedex.caldavmail.domain.DavDeviceCalendarRuntime
import de.teltedex.caldavmail.domain.DavDeviceCalendarRuntimeStatus
import de.teltedex.caldavmail.domain.DavDeviceCalendarSeedResult
import de.teltedex.caldavmail.domain.DavDeviceContainers
import de.teltedex.caldavmail.domain.DavDeviceDirection
import de.teltedex.caldavmail.domain.DavDeviceKind
import de.teltedex.caldavmail.domain.DavDeviceOperationKind
import de.teltedex.caldavmail.domain.DavDeviceOperationState
import de.teltedex.caldavmail.domain.DavDevicePhase
import de.teltedex.caldavmail.domain.DavDeviceSource
import de.teltedex.caldavmail.domain.DavDeviceStopAction
import de.teltedex.caldavmail.domain.EncryptedDavDeviceBindings
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.accountLabel
import de.teltedex.caldavmail.domain.calDavAccountLabel
import de.teltedex.caldavmail.domain.calendarConnectionSource
import de.teltedex.caldavmail.domain.davCalendarUnfinishedContainerCreation
import de.teltedex.caldavmail.domain.defaultDavDeviceBindings
import de.teltedex.caldavmail.domain.defaultDavDeviceCalendarRuntime
import de.teltedex.caldavmail.domain.defaultDavDeviceContainers
import de.teltedex.caldavmail.domain.defaultPreferencesStore
import de.teltedex.caldavmail.domain.platformSecureTextStorage
import de.teltedex.caldavmail.domain.supportsMail
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun DavDeviceCalendarAccountSettings(account: AccountDraft) {
    // The container access is created once per composition. When the platform has no device
    // calendars, the whole section is left out.
    val devices = remember { defaultDavDeviceContainers() }
    if (!devices.supported) return

    // Without listed collections, fall back to the account's single calendar URL.
    val calendars = account.calendarCollections.ifEmpty {
        // A blank calendarUrl gives an empty list, so nothing is drawn. For example, an account
        // with no collections and an empty URL shows an empty column.
        account.calendarUrl.takeIf { it.isNotBlank() }?.let {
            listOf(CalendarCollection(it, account.calDavAccountLabel()))
        }.orEmpty()
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Keying by account key and calendar URL ties the remembered state inside
        // DavDeviceCalendarSettings to one calendar. If the list is reordered or changes, one
        // calendar's busy flag or open dialog does not move to its neighbour.
        calendars.forEach { calendar ->
            key(account.accountKey(), calendar.url) {
                Text(
                    text = calendar.displayName,
                    style = MaterialTheme.typography.titleSmall
                )
                // Each calendar builds its own source, state holders and binding lookup, so
                // actions on one calendar do not block another.
                DavDeviceCalendarSettings(
                    account = account,
                    calendar = calendar
                )
            }
        }
    }
}

@Composable
fun DavDeviceCalendarControls(
    binding: DavDeviceBinding?,
    direction: DavDeviceDirection,
    ready: Boolean,
    busy: Boolean,
    problems: List<String>,
    onDirection: (DavDeviceDirection) -> Unit,
    onToggle: (Boolean) -> Unit,
    onSync: () -> Unit,
    onResume: () -> Unit,
    directionActions: @Composable () -> Unit = {}
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(tr("dav_device.enable"), modifier = Modifier.weight(1f))
            // A DETACHED binding shows the switch as off and also disables it. With no binding,
            // binding?.phase is null, so the switch stays enabled and can be turned on once
            // loading has finished and nothing is running.
            Switch(
                checked = binding != null && binding.phase != DavDevicePhase.DETACHED,
                onCheckedChange = onToggle,
                enabled = ready && !busy && binding?.phase != DavDevicePhase.DETACHED
            )
        }
        // The direction can be picked only before a binding exists. After that the binding's own
        // direction is shown and cannot be changed here.
        if (binding == null) {
            Text(tr("dav_device.direction"), style = MaterialTheme.typography.labelLarge)
            DavDeviceDirection.entries.forEach { value ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The picked value is only kept in the direction state. It takes effect when
                    // the switch is turned on and prepareDavDeviceCalendarActivation reads it.
                    RadioButton(selected = direction == value, onClick = { onDirection(value) }, enabled = ready && !busy)
                    Text(tr(davDeviceDirectionLabel(value)), style = MaterialTheme.typography.bodySmall)
                }
            }
        } else {
            // The label comes from the stored binding, not from the local direction state, which
            // may still hold an older pick.
            Text(tr(davDeviceDirectionLabel(binding.direction)), style = MaterialTheme.typography.bodySmall)
            // Exactly one of detached text, sync button or resume button is shown per phase. A
            // SWITCHING binding gets neither button.
            if (binding.phase == DavDevicePhase.DETACHED) {
                Text(tr("dav_device.detached"), style = MaterialTheme.typography.bodySmall)
            } else if (binding.phase == DavDevicePhase.ACTIVE) {
                // Sync is offered only for an ACTIVE binding and is disabled while any action of
                // this calendar runs.
                TextButton(onClick = onSync, enabled = !busy) { Text(tr("dav_device.sync")) }
            } else if (binding.phase != DavDevicePhase.SWITCHING) {
                // Every phase other than DETACHED, ACTIVE and SWITCHING offers resume, which
                // continues the setup or the stop through continueDavDeviceCalendarBinding.
                TextButton(onClick = onResume, enabled = !busy) { Text(tr("dav_device.resume")) }
            }
            // This warning can appear in any phase, next to the resume or sync button, when the
            // check reports an unfinished container creation for the binding.
            if (davCalendarUnfinishedContainerCreation(binding)) {
                Text(tr("dav_device.reconnect_partial_creation"), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            // The keep and direction sections are drawn only inside the binding branch, so they
            // never see a null binding.
            directionActions()
        }
        // && binds tighter than ||, so the bar shows while any action is busy, or while still
        // loading with no problem to show. For example, a load that failed adds
        // "dav_device.failure" to problems and hides the bar.
        if (!ready && problems.isEmpty() || busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        // The same key can arrive from the runtime status, the binding's errorKey and the failure
        // state, so duplicates are dropped before translating.
        problems.distinct().forEach { Text(tr(it), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
    }
}

/**
 * Whether the calendar rows leave the device together with this account: always when only the
 * CalDAV part is removed, otherwise when the account has no mail.
 */
fun davDeviceCalendarsRemovedWithAccount(account: AccountDraft, removingCalDavOnly: Boolean): Boolean = removingCalDavOnly || !account.supportsMail()

/**
 * Each helper below reads or writes the value of one state holder. A read made during composition
 * subscribes that composable, so a later write redraws it.
 */
private fun readRevision(revisionDelegate: State<Long>): Long = revisionDelegate.value

private fun readStatuses(statusesDelegate: State<Map<String, DavDeviceCalendarRuntimeStatus>>): Map<String, DavDeviceCalendarRuntimeStatus> = statusesDelegate.value

private fun readState(stateDelegate: State<DeviceCalendarBindingState>): DeviceCalendarBindingState = stateDelegate.value

private fun readDirection(directionDelegate: MutableState<DavDeviceDirection>): DavDeviceDirection = directionDelegate.value

private fun writeDirection(directionDelegate: MutableState<DavDeviceDirection>, direction: DavDeviceDirection) {
    directionDelegate.value = direction
}

private fun readBusy(busyDelegate: MutableState<Boolean>): Boolean = busyDelegate.value

private fun writeBusy(busyDelegate: MutableState<Boolean>, value: Boolean) {
    busyDelegate.value = value
}

private fun readFailure(failureDelegate: MutableState<String?>): String? = failureDelegate.value

private fun writeFailure(failureDelegate: MutableState<String?>, value: String?) {
    failureDelegate.value = value
}

private fun readActionProblems(actionProblemsDelegate: MutableState<List<String>>): List<String> = actionProblemsDelegate.value

private fun writeActionProblems(actionProblemsDelegate: MutableState<List<String>>, value: List<String>) {
    actionProblemsDelegate.value = value
}

private fun readChoice(choiceDelegate: MutableState<DavDeviceCalendarActivationChoice>): DavDeviceCalendarActivationChoice = choiceDelegate.value

private fun writeChoice(choiceDelegate: MutableState<DavDeviceCalendarActivationChoice>, choice: DavDeviceCalendarActivationChoice) {
    choiceDelegate.value = choice
}

private fun readDeleting(deletingDelegate: MutableState<Boolean>): Boolean = deletingDelegate.value

private fun writeDeleting(deletingDelegate: MutableState<Boolean>, value: Boolean) {
    deletingDelegate.value = value
}

private fun readOwner(ownerDelegate: MutableState<String?>): String? = ownerDelegate.value

private fun writeOwner(ownerDelegate: MutableState<String?>, value: String?) {
    ownerDelegate.value = value
}

private fun readUnknown(unknownDelegate: MutableState<Boolean>): Boolean = unknownDelegate.value

private fun writeUnknown(unknownDelegate: MutableState<Boolean>, value: Boolean) {
    unknownDelegate.value = value
}

private fun readRemovalReady(readyDelegate: MutableState<Boolean>): Boolean = readyDelegate.value

private fun writeRemovalReady(readyDelegate: MutableState<Boolean>, value: Boolean) {
    readyDelegate.value = value
}

private fun readRemovalAssociated(associatedDelegate: MutableState<List<DavDeviceBinding>>): List<DavDeviceBinding> = associatedDelegate.value

private fun writeRemovalAssociated(associatedDelegate: MutableState<List<DavDeviceBinding>>, value: List<DavDeviceBinding>) {
    associatedDelegate.value = value
}

private fun readRemovalAction(actionDelegate: MutableState<DavDeviceStopAction>): DavDeviceStopAction = actionDelegate.value

private fun writeRemovalAction(actionDelegate: MutableState<DavDeviceStopAction>, action: DavDeviceStopAction) {
    actionDelegate.value = action
}

private fun readRemovalBusy(busyDelegate: MutableState<Boolean>): Boolean = busyDelegate.value

private fun writeRemovalBusy(busyDelegate: MutableState<Boolean>, value: Boolean) {
    busyDelegate.value = value
}

private fun readRemovalFailed(failedDelegate: MutableState<Boolean>): Boolean = failedDelegate.value

// Requests calendar access only when it is not already granted.
internal suspend fun davDeviceCalendarSettingsPermission(containers: DavDeviceContainers): Boolean {
    // When the permission is already granted, no request is made and no prompt is shown.
    if (containers.hasPermission(DavDeviceKind.CALENDAR)) {
        return true
    }
    // The result of the request decides the outcome. Callers turn false into the
    // "dav_device.permission" problem.
    return containers.requestPermission(DavDeviceKind.CALENDAR)
}

// Runs one action at a time; a failure other than cancellation is shown as a label.
internal fun act(scope: CoroutineScope, busyDelegate: MutableState<Boolean>, failureDelegate: MutableState<String?>, actionProblemsDelegate: MutableState<List<String>>, action: suspend () -> Unit) {
    // A second tap while an action runs is dropped, not queued. The flag is checked and set on the
    // calling thread before the coroutine starts, so two taps in one frame cannot both pass.
    if (readBusy(busyDelegate)) {
        return
    }
    // Setting busy first disables the buttons at once. It also restarts the binding load, which is
    // keyed on this flag.
    writeBusy(busyDelegate, true)
    // Clearing the failure and the action problems from the last run means only the outcome of
    // this action is shown.
    writeFailure(failureDelegate, null)
    writeActionProblems(actionProblemsDelegate, emptyList())
    scope.launch {
        try {
            action()
        } catch (cancelled: CancellationException) {
            // Cancellation, for example when the composition leaves and its scope ends, is passed
            // on rather than shown as a failure. The finally block still clears busy.
            throw cancelled
        } catch (error: Exception) {
            // Any other exception becomes a label chosen by davDeviceDirectionFailureLabel and
            // replaces the failure state. The action's own failure writes are overwritten only in
            // this case.
            writeFailure(failureDelegate, davDeviceDirectionFailureLabel(error))
        } finally {
            // Busy is cleared on every exit path. That change restarts the produceState load, so
            // the screen shows the binding as the action left it.
            writeBusy(busyDelegate, false)
        }
    }
}

// Small state helpers and action handlers used by the calendar settings content, plus the
// composable that lays out the binding-dependent keep and direction settings.
private fun setFailed(failed: MutableState<Boolean>, value: Boolean) {
    failed.value = value
}

private fun onDirectionPicked(
    direction: MutableState<DavDeviceDirection>,
    it: DavDeviceDirection,
) = writeDirection(direction, it)

// Switching the calendar off first asks for confirmation; switching it on activates it.
private fun onEnabledChanged(
    deleting: MutableState<Boolean>,
    activation: DavDeviceCalendarActivation,
    source: DavDeviceSource,
    calendar: CalendarCollection,
    containers: DavDeviceContainers,
    failure: MutableState<String?>,
    direction: MutableState<DavDeviceDirection>,
    choice: MutableState<DavDeviceCalendarActivationChoice?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    actionProblems: MutableState<List<String>>,
    enabled: Boolean,
) {
    // Turning the switch off does nothing to the binding yet. It only opens the delete dialog, and
    // the device calendar is stopped only when that dialog is confirmed.
    if (!enabled) {
        writeDeleting(deleting, true)
        return
    }
    // Turning the switch on checks permission and prepares the activation. A non-null choice then
    // opens the owner dialog.
    runAction(
        scope = scope,
        busy = busy,
        failure = failure,
        actionProblems = actionProblems,
        action = activateCalendarAction(
            activation,
            source,
            calendar,
            containers,
            failure,
            direction,
            choice,
        ),
    )
}

private fun onKeepBinding(
    binding: DavDeviceBinding?,
    runtime: DavDeviceCalendarRuntime,
    containers: DavDeviceContainers,
    failure: MutableState<String?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    actionProblems: MutableState<List<String>>,
) {
    // Sync has nothing to run without a binding. The button is shown only when a binding exists,
    // so this guard only covers a stale click.
    if (binding == null) {
        return
    }
    runAction(
        scope = scope,
        busy = busy,
        failure = failure,
        actionProblems = actionProblems,
        action = keepBindingAction(runtime, binding, containers, failure),
    )
}

private fun onDirectionBinding(
    binding: DavDeviceBinding?,
    management: DavDeviceCalendarManagement,
    activation: DavDeviceCalendarActivation,
    source: DavDeviceSource,
    calendar: CalendarCollection,
    containers: DavDeviceContainers,
    failure: MutableState<String?>,
    choice: MutableState<DavDeviceCalendarActivationChoice?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    actionProblems: MutableState<List<String>>,
) {
    // Without a binding there is nothing to resume.
    if (binding == null) {
        return
    }
    runAction(
        scope = scope,
        busy = busy,
        failure = failure,
        actionProblems = actionProblems,
        action = directionChangeAction(
            binding,
            management,
            activation,
            source,
            calendar,
            containers,
            failure,
            choice,
        ),
    )
}

private fun onActionRequested(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    failure: MutableState<String?>,
    actionProblems: MutableState<List<String>>,
    action: DavDeviceDirectionAction,
) = runAction(scope, busy, failure, actionProblems, action)

private fun onProblemsChanged(
    actionProblems: MutableState<List<String>>,
    it: List<String>,
) = writeActionProblems(actionProblems, it)

@Composable
private fun calendarSettingsContent(
    binding: DavDeviceBinding?,
    bindings: EncryptedDavDeviceBindings,
    device: String,
    originals: CalendarOriginalDocuments,
    busy: MutableState<Boolean>,
    failure: MutableState<String?>,
    actionProblems: MutableState<List<String>>,
    scope: CoroutineScope,
    containers: DavDeviceContainers,
) {
    // The keep section gets stable handlers remembered on their inputs, so recomposing does not
    // hand it new lambdas on each frame.
    binding?.let { selected ->
        DavDeviceCalendarKeepSettings(
            binding = selected,
            bindings = bindings,
            device = device,
            originals = originals,
            busy = readBusy(busy),
            onAction = remember(busy, failure, actionProblems, scope) {
                { action: DavDeviceDirectionAction -> onActionRequested(scope, busy, failure, actionProblems, action) }
            },
            onPermission = remember(containers) { refreshContainers(containers) },
            onProblems = remember(actionProblems) {
                { problems: List<String> -> onProblemsChanged(actionProblems, problems) }
            },
        )
    }

    // The direction section gets the same wiring as the keep section. It uses its own handler
    // functions, which pass to the same runAction, permission check and problem writer.
    binding?.let { selected ->
        DavDeviceCalendarDirectionSettings(
            binding = selected,
            bindings = bindings,
            device = device,
            originals = originals,
            busy = readBusy(busy),
            onAction = remember(busy, failure, actionProblems, scope) {
                { action: DavDeviceDirectionAction -> onActionRequestedDirection(scope, busy, failure, actionProblems, action) }
            },
            onPermission = remember(containers) { refreshContainersDirection(containers) },
            onProblems = remember(actionProblems) {
                { problems: List<String> -> onProblemsChangedDirection(actionProblems, problems) }
            },
        )
    }
}

private fun onActionRequestedDirection(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    failure: MutableState<String?>,
    actionProblems: MutableState<List<String>>,
    action: DavDeviceDirectionAction,
) = runAction(scope, busy, failure, actionProblems, action)

private fun onProblemsChangedDirection(
    actionProblems: MutableState<List<String>>,
    it: List<String>,
) = writeActionProblems(actionProblems, it)

private fun ActivateAction(
    activation: DavDeviceCalendarActivation,
    selected: DavDeviceCalendarActivationChoice,
    choice: MutableState<DavDeviceCalendarActivationChoice?>,
): suspend () -> Unit = block@{
    // Activated clears the choice, which closes the owner dialog. NeedsOwner stores the returned
    // choice, so the dialog opens or stays open for a manual pick.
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

private fun ActivateOwnerAction(
    activation: DavDeviceCalendarActivation,
    selected: DavDeviceCalendarActivationChoice,
    owner: String?,
    unknown: Boolean,
    choice: MutableState<DavDeviceCalendarActivationChoice?>,
    failure: MutableState<String?>,
): suspend () -> Unit = block@{
    // Activated clears the choice and closes the dialog. Failure and NeedsOwner both put their
    // message into the failure state and keep the dialog open. The when needs no Cancelled branch,
    // because activateForOwner returns only owner results.
    when (val result = activation.activateForOwner(selected, owner, unknown)) {
        is DavDeviceCalendarActivationResult.Activated ->
            choice.value = null

        is DavDeviceCalendarActivationResult.Failure ->
            failure.value = result.message

        is DavDeviceCalendarActivationResult.NeedsOwner ->
            failure.value = result.message
    }
}

private fun DeleteAction(
    management: DavDeviceCalendarManagement,
    binding: DavDeviceBinding,
    containers: DavDeviceContainers,
    failure: MutableState<String?>,
): suspend () -> Unit = block@{
    // The deletion result is turned into the failure state. Failure keeps its own message,
    // Cancelled leaves the state as it is, and Deleted or Pending go through
    // calDavCreationProblem.
    when (val result = management.delete(binding, containers)) {
        is DavDeviceCalendarDeletionResult.Failure ->
            failure.value = result.message

        // A binding that changed during the delete ends with no message. The reload after busy
        // clears shows its new state.
        DavDeviceCalendarDeletionResult.Cancelled ->
            return@block

        else ->
            failure.value = calDavCreationProblem(result)
    }
}

private fun onBusyChange(busy: MutableState<Boolean>, it: Boolean) {
    writeBusy(busy, it)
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
    // The dialog is closed before the delete starts. Progress and the result then show in the
    // controls through busy and failure.
    writeDeleting(deleting, false)
    if (binding != null) {
        // With no binding loaded, confirming only closes the dialog.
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
    // The dialog's dismiss handler and this button both depend on busy, so the dialog cannot be
    // confirmed twice while an action runs.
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
        enabled = !readBusy(busy),
        content = { Text(text = tr("dav_device.delete")) },
    )
}

@Composable
private fun DeleteCancelButton(
    deleting: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    TextButton(
        onClick = { writeDeleting(deleting, false) },
        enabled = !readBusy(busy),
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
            "account" to account.calDavAccountLabel(),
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
    // Confirming needs three things: nothing running, a calendar that permits the binding's
    // direction, and either an owner address or the unknown-owner box. For example, an identity
    // with no addresses and no suggestion keeps owner empty, so the box must be checked.
    val enabled = !busy &&
        permitted &&
        (getOwner(owner) != null || isUnknown(unknown))
    
    // The values are read at click time, so the owner last picked in ActivationDialogContent is
    // the one passed on.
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

// Body of the activation dialog's scrollable column: lists the owner radio buttons or,
// when the identity has no mailbox addresses, the unknown-owner checkbox, followed by
// the rights notice when the calendar is not permitted.
@Composable
private fun ActivationDialogContent(
    choice: DavDeviceCalendarActivationChoice,
    permitted: Boolean,
    busy: Boolean,
    ownerState: MutableState<String>,
    unknownState: MutableState<Boolean>,
) {
    // The body scrolls, so a long list of addresses still leaves the buttons reachable.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(tr("dav_device.initial_copy"))
        Text(tr("dav_device.owner"))
        // Sorting gives a stable order that does not depend on the order of the identity's address
        // collection.
        choice.identity.mailboxAddresses.sorted().forEach { address ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Selection compares against the owner state, which starts as the suggested
                // address. The suggestion is pre-selected when it is one of the listed addresses.
                RadioButton(
                    selected = getOwner(ownerState) == address,
                    onClick = { setOwner(ownerState, address) },
                    enabled = !busy,
                )
                Text(address)
            }
        }
        // The unknown-owner box is offered only when there is no address to pick. With addresses
        // present, the only way to confirm is to choose one.
        if (choice.identity.mailboxAddresses.isEmpty()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = isUnknown(unknownState),
                    onCheckedChange = { setUnknown(unknownState, it) },
                    enabled = !busy,
                )
                Text(tr("dav_device.owner_unknown"))
            }
        }
        // The rights notice explains why the confirm button stays disabled when the direction is
        // not permitted.
        if (!permitted) {
            Text(
                text = tr("dav_device.rights"),
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}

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
    associated: MutableState<List<DavDeviceBinding>>,
    onConfirm: () -> Unit,
    label: String,
) {
    // The click handler is kept across recompositions while its inputs stay the same. busy and
    // failed are state holders that stay the same objects, so they are written through directly.
    val confirm: () -> Unit = remember(scope, associated, action, containers, manageCalendars, bindings, account, onConfirm) {
        {
            // Busy is set and the earlier failure cleared before the coroutine starts, so both
            // buttons and dismissal are blocked from the first frame.
            busy.value = true
            failed.value = false
            // confirmAccountRemoval gets the failed and busy holders, so it decides how the dialog
            // leaves the busy state.
            scope.launch {
                confirmAccountRemoval(containers, manageCalendars, bindings, account, onConfirm, associated, action, failed, busy)
            }
        }
    }
    // Confirm waits for the bindings to load, or for ready to be true at once when no calendars
    // are managed. It is also disabled while a removal is running.
    TextButton(onClick = confirm, enabled = ready.value && !busy.value) {
        Text(label)
    }
}

@Composable
private fun DismissRemovalButton(busy: Boolean, onDismiss: () -> Unit, label: String) {
    TextButton(onClick = onDismiss, enabled = !busy) {
        Text(label)
    }
}

/** Click handler that selects [item] as the stop action. */
private fun stopActionSelection(item: DavDeviceStopAction, action: MutableState<DavDeviceStopAction>): () -> Unit =
    { action.value = item }

/**
 * Returns a translation key, not text. BOTH has one key for every kind, while one-way directions
 * use contacts keys for address books.
 */
fun davDeviceDirectionLabel(
    direction: DavDeviceDirection,
    kind: DavDeviceKind = DavDeviceKind.CALENDAR,
): String = when (direction) {
    DavDeviceDirection.BOTH -> "dav_device.both"

    DavDeviceDirection.DAV_TO_DEVICE -> if (kind == DavDeviceKind.ADDRESS_BOOK) "contacts.device_inbound" else "dav_device.inbound"
    DavDeviceDirection.DEVICE_TO_DAV -> if (kind == DavDeviceKind.ADDRESS_BOOK) "contacts.device_outbound" else "dav_device.outbound"
}

/**
 * The first match wins, so order matters. For example, "x.remote_removed_pending" maps to
 * "dav_device.remote_removed" before the pending check is reached, and "source_rights_lost" maps
 * to "dav_device.rights" before "source_".
 */
fun davDeviceCalendarProblemLabel(key: String): String = when {
    // The reply keys are tested by suffix, so a key with a prefix such as
    // "calendar.reply_sender_missing" still keeps its own label.
    key.endsWith("reply_sender_missing") -> "dav_device.reply_sender_missing"
    key.endsWith("reply_sender_ambiguous") -> "dav_device.reply_sender_ambiguous"
    key.endsWith("reply_scheduling_changed") -> "dav_device.reply_scheduling_changed"
    key.endsWith("reply_handoff_pending") -> "dav_device.reply_handoff_pending"
    key.endsWith("reply_delivery_failed") -> "dav_device.reply_delivery_failed"
    key.endsWith("reply_status_unavailable") -> "dav_device.reply_status_unavailable"
    // Keys naming a changed review, version or observation all share the stale-direction label.
    key.contains("review_changed") || key.contains("version_changed") || key.contains("observation_changed") -> "dav_device.direction_stale"
    key.contains("permission") -> "dav_device.permission"
    key.contains("unknown_outcome") || key.contains("echo_unknown") -> "dav_device.unknown"
    key.contains("rights") || key.endsWith("direction.rights") || key.contains("source_not_calendar") -> "dav_device.rights"
    key.contains("source_") || key.contains("principal_") || key.contains("resource_identity") -> "dav_device.source_changed"
    key.contains("tracking") -> "dav_device.tracking"
    key.contains("remote_removed") -> "dav_device.remote_removed"
    key.contains("remote_changed") || key.contains("remote_added") -> "dav_device.remote_changes"
    key.contains("unmapped") -> "dav_device.unmapped"
    key.contains("local_changes") -> "dav_device.local_changes"
    // Projection, update and baseline keys are tested only after every more specific key above has
    // failed to match.
    key.contains("projection.") || key.contains("update.") || key.contains("baseline.") -> "dav_device.unsupported"
    // Anything not matched above falls to the generic failure label.
    key.contains("pending") || key.contains("retry") || key.contains("confirmation") -> "dav_device.pending"
    else -> "dav_device.failure"
}

/**
 * Device sync settings for one calendar of an account: the switch and direction, sync or resume,
 * the keep and direction sections of its binding, and the activation and delete confirmations.
 * Nothing is shown where the device offers no calendar containers (the desktop bridge).
 */
@Composable
fun DavDeviceCalendarSettings(account: AccountDraft, calendar: CalendarCollection) {
    // These checks repeat the ones in DavDeviceCalendarAccountSettings, so this composable can
    // also be used on its own.
    val containers = remember { defaultDavDeviceContainers() }
    if (!containers.supported) return
    // Without a device key, no source can be built and nothing is drawn.
    val device = containers.deviceKey ?: return
    // The source identifies this calendar on this device. Most state below is remembered with it
    // as key, so a new calendar URL or account starts with fresh state.
    val source = remember(device, account.accountKey(), calendar.url) {
        DavDeviceSource(device, DavDeviceKind.CALENDAR, account.accountKey(), calendar.url)
    }
    val bindings = remember { defaultDavDeviceBindings() }
    val originals = remember { CalendarOriginalDocuments(platformSecureTextStorage()) }
    // Activation is rebuilt per source, because it captures the calendar's display name.
    val activation = remember(source) {
        DavDeviceCalendarActivation(bindings, device, originals, displayName = calendar.displayName)
    }
    // Management depends only on the device, so it is shared across sources on the same device.
    val management = remember(device) { DavDeviceCalendarManagement(bindings, device, containers) }
    val runtime = remember { defaultDavDeviceCalendarRuntime() }
    val statuses = runtime.statuses.collectAsState()
    val scope = rememberCoroutineScope()
    // Both-way sync is the default only when the calendar is writable and the provider allows
    // writing. Otherwise the default is server to device.
    val direction = remember(source) {
        mutableStateOf(
            if (calendar.isWritable && calendar.providerAllowsWrite) DavDeviceDirection.BOTH
            else DavDeviceDirection.DAV_TO_DEVICE,
        )
    }
    // One busy flag covers all actions of this calendar: switch, sync, resume, activation and
    // delete.
    val busy = remember(source) { mutableStateOf(false) }
    val failure = remember(source) { mutableStateOf<String?>(null) }
    val actionProblems = remember(source) { mutableStateOf(emptyList<String>()) }
    val choice = remember(source) { mutableStateOf<DavDeviceCalendarActivationChoice?>(null) }
    val deleting = remember(source) { mutableStateOf(false) }
    // The binding is read again whenever an action ends (busy falls back to false).
    val state = produceState(DeviceCalendarBindingState(), source, readBusy(busy)) {
        // singleOrNull gives null both when no binding matches and when more than one does, so the
        // calendar then looks unbound.
        value = try {
            DeviceCalendarBindingState(
                source = source,
                binding = bindings.list(device).singleOrNull { it.calendarConnectionSource() == source },
                loaded = true,
            )
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // A failed read keeps loaded false, so the controls stay not ready and
            // "dav_device.failure" is added to the problems.
            DeviceCalendarBindingState(source = source, failed = true)
        }
    }
    // produceState keeps its last value when its keys change. The source check drops a result
    // loaded for a previous calendar until the new load finishes.
    val current = readState(state).takeIf { it.source == source && it.loaded }
    val binding = current?.binding
    // Only a runtime status of the binding's own generation and phase counts.
    val runtimeStatus = binding?.let { selected ->
        readStatuses(statuses)[selected.id]?.takeIf { it.generation == selected.generation && it.phase == selected.phase }
    }
    // Runtime reasons and a non-blank binding errorKey are mapped to labels. Action problems and
    // the failure state are added afterwards as they are, because they already hold translation
    // keys.
    val problems = (runtimeStatus?.problems?.map { it.reasonKey }.orEmpty() +
        listOfNotNull(binding?.errorKey?.takeIf(String::isNotBlank)))
        .map(::davDeviceCalendarProblemLabel)
    // ready is true only once a load for this source has succeeded, even if no binding was found.
    DavDeviceCalendarControls(
        binding = binding,
        direction = readDirection(direction),
        ready = current != null,
        busy = readBusy(busy),
        problems = problems + readActionProblems(actionProblems) +
            listOfNotNull(readFailure(failure), "dav_device.failure".takeIf { readState(state).failed }),
        onDirection = { onDirectionPicked(direction, it) },
        onToggle = { enabled ->
            onEnabledChanged(deleting, activation, source, calendar, containers, failure, direction, choice, scope, busy, actionProblems, enabled)
        },
        onSync = { onKeepBinding(binding, runtime, containers, failure, scope, busy, actionProblems) },
        onResume = {
            onDirectionBinding(binding, management, activation, source, calendar, containers, failure, choice, scope, busy, actionProblems)
        },
        directionActions = { calendarSettingsContent(binding, bindings, device, originals, busy, failure, actionProblems, scope, containers) },
    )
    // A non-null choice, set by preparing or by NeedsOwner, opens the owner dialog. Clearing it
    // closes the dialog.
    choice.value?.let { selected ->
        key(selected.binding.id) {
            // Keying by binding id resets the picked owner and the unknown box when a choice for
            // another binding arrives. An empty string stands for no owner in getOwner.
            val owner = remember { mutableStateOf(selected.identity.suggestedOwnerAddress.orEmpty()) }
            val unknown = remember { mutableStateOf(false) }
            // Permission is taken from the choice's identity and its binding direction, not from
            // the direction radio, which may differ.
            val permitted = selected.identity.permits(selected.binding.direction)
            // The empty dismiss handler means tapping outside or pressing back does not close this
            // dialog. Only the cancel button or a successful activation does.
            AlertDialog(
                onDismissRequest = {},
                title = { Text(calendar.displayName) },
                text = { ActivationDialogContent(selected, permitted, readBusy(busy), owner, unknown) },
                confirmButton = {
                    ActivationConfirmButton(readBusy(busy), permitted, { address, unknownOwner ->
                        activateCalendarWithOwner(activation, selected, choice, failure, scope, busy, actionProblems, address, unknownOwner)
                    }, owner, unknown)
                },
                dismissButton = {
                    ActivationCancelButton(readBusy(busy)) {
                        // Cancelling runs as a normal action, so it waits for busy to be free and
                        // reports its errors like any other action.
                        act(scope, busy, failure, actionProblems) { cancelUnstartedSelection(activation, selected, choice) }
                    }
                },
            )
        }
    }
    // The delete dialog can be closed from outside only while nothing is running.
    if (readDeleting(deleting)) {
        AlertDialog(
            onDismissRequest = { if (!readBusy(busy)) writeDeleting(deleting, false) },
            title = { Text(tr("dav_device.delete_title")) },
            text = { DeleteConfirmText(calendar, account) },
            confirmButton = { DeleteConfirmButton(deleting, binding, busy, failure, actionProblems, scope, containers, management) },
            dismissButton = { DeleteCancelButton(deleting, busy) },
        )
    }
}

// The action layer of the settings above: each user action is one suspend block run through act().
internal typealias DavDeviceDirectionAction = suspend () -> Unit

/**
 * Kept as a named entry point for the handlers above. It does the same as act().
 */
internal fun runAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    failure: MutableState<String?>,
    actionProblems: MutableState<List<String>>,
    action: DavDeviceDirectionAction,
) = act(scope, busy, failure, actionProblems, action)

/** Switching on: after the permission check the activation is prepared for the chosen direction. */
private fun activateCalendarAction(
    activation: DavDeviceCalendarActivation,
    source: DavDeviceSource,
    calendar: CalendarCollection,
    containers: DavDeviceContainers,
    failure: MutableState<String?>,
    direction: MutableState<DavDeviceDirection>,
    choice: MutableState<DavDeviceCalendarActivationChoice?>,
): DavDeviceDirectionAction = { prepareDavDeviceCalendarActivation(activation, source, calendar, containers, failure, direction, choice) }

/** Sync now: runs the calendar runtime for this binding. */
private fun keepBindingAction(
    runtime: DavDeviceCalendarRuntime,
    binding: DavDeviceBinding,
    containers: DavDeviceContainers,
    failure: MutableState<String?>,
): DavDeviceDirectionAction = { runDavDeviceCalendarBinding(runtime, binding, containers, failure) }

/** Resume: continues the setup or the stop the binding is in. */
private fun directionChangeAction(
    binding: DavDeviceBinding,
    management: DavDeviceCalendarManagement,
    activation: DavDeviceCalendarActivation,
    source: DavDeviceSource,
    calendar: CalendarCollection,
    containers: DavDeviceContainers,
    failure: MutableState<String?>,
    choice: MutableState<DavDeviceCalendarActivationChoice?>,
): DavDeviceDirectionAction = {
    continueDavDeviceCalendarBinding(binding, management, activation, source, calendar, containers, failure, choice)
}

/** The permission check the keep section asks for before it touches the device calendar. */
private fun refreshContainers(containers: DavDeviceContainers): suspend () -> Boolean =
    { davDeviceCalendarKeepPermission(containers) }

/** The same check for the direction section. */
private fun refreshContainersDirection(containers: DavDeviceContainers): suspend () -> Boolean =
    { davDeviceCalendarDirectionPermission(containers) }

/** Outcome of an activation; the owner variant ([DavDeviceCalendarOwnerActivationResult]) is never Cancelled. */
internal sealed interface DavDeviceCalendarActivationResult {
    /**
     * Activated, NeedsOwner and Failure are also owner results. Cancelled is only a general
     * activation result, so a when over owner results needs no Cancelled branch.
     */
    data object Activated : DavDeviceCalendarOwnerActivationResult
    data class NeedsOwner(val choice: DavDeviceCalendarActivationChoice, val message: String) : DavDeviceCalendarOwnerActivationResult
    data class Failure(val message: String) : DavDeviceCalendarOwnerActivationResult
    data object Cancelled : DavDeviceCalendarActivationResult
}

internal sealed interface DavDeviceCalendarOwnerActivationResult : DavDeviceCalendarActivationResult

/**
 * Activates with the suggested owner. Several addresses without a suggestion need the owner
 * choice; a selection whose binding changed meanwhile is called off.
 */
internal suspend fun DavDeviceCalendarActivation.activateForAccount(
    selected: DavDeviceCalendarActivationChoice,
): DavDeviceCalendarActivationResult {
    // When the identity demands a manual pick, nothing is activated. The choice comes back so the
    // dialog can ask for the owner.
    if (selected.identity.requiresOwnerSelection) {
        return DavDeviceCalendarActivationResult.NeedsOwner(selected, "dav_device.reply_sender_ambiguous")
    }
    return try {
        // The suggested owner may be null. activateForOwner then answers NeedsOwner with the
        // missing-sender key, because unknown is passed as false.
        activateForOwner(selected, selected.identity.suggestedOwnerAddress, false)
    } catch (_: DavDeviceBindingChanged) {
        // Only DavDeviceBindingChanged turns into Cancelled. Other exceptions pass on to act(),
        // which shows them as a failure label.
        DavDeviceCalendarActivationResult.Cancelled
    }
}

/** Activates with the chosen owner, or the confirmed unknown owner; a blocked first copy is a failure. */
internal suspend fun DavDeviceCalendarActivation.activateForOwner(
    selected: DavDeviceCalendarActivationChoice,
    owner: String?,
    unknown: Boolean,
): DavDeviceCalendarOwnerActivationResult {
    // Either an owner or the confirmed unknown flag is required. For example, owner null with
    // unknown true goes on to activate without an owner.
    if (owner == null && !unknown) {
        return DavDeviceCalendarActivationResult.NeedsOwner(selected, "dav_device.reply_sender_missing")
    }
    // A blocked first copy gives its reason key as a problem label. For example, a reason ending
    // in "reply_delivery_failed" becomes "dav_device.reply_delivery_failed".
    return when (val seeded = activate(selected, owner, unknown)) {
        is DavDeviceCalendarSeedResult.Complete -> DavDeviceCalendarActivationResult.Activated
        is DavDeviceCalendarSeedResult.Blocked -> DavDeviceCalendarActivationResult.Failure(davDeviceCalendarProblemLabel(seeded.reasonKey))
    }
}

/** Outcome of deleting the device calendar of a binding. */
internal sealed interface DavDeviceCalendarDeletionResult {
    data object Deleted : DavDeviceCalendarDeletionResult
    /**
     * Pending means the stop is recorded but not yet finished. DeleteAction shows it as
     * "dav_device.pending".
     */
    data object Pending : DavDeviceCalendarDeletionResult
    data class Failure(val message: String) : DavDeviceCalendarDeletionResult
    data object Cancelled : DavDeviceCalendarDeletionResult
}

/** Stops the binding with DELETE through [deleteBinding]; without calendar permission nothing is stopped. */
internal suspend fun DavDeviceCalendarManagement.delete(
    binding: DavDeviceBinding,
    containers: DavDeviceContainers,
): DavDeviceCalendarDeletionResult {
    // A local state holder collects the problem that deleteBinding writes, so the outcome can be
    // read after it returns.
    val failure = mutableStateOf<String?>(null)
    try {
        // deleteBinding is called with this management. A binding that changed meanwhile ends the
        // deletion as Cancelled.
        deleteBinding(this, binding, containers, failure)
    } catch (_: DavDeviceBindingChanged) {
        return DavDeviceCalendarDeletionResult.Cancelled
    }
    // The key "dav_device.pending" is treated as Pending rather than a failure. Any other non-null
    // key becomes Failure with that key as its message.
    return when (val problem = failure.value) {
        null -> DavDeviceCalendarDeletionResult.Deleted
        "dav_device.pending" -> DavDeviceCalendarDeletionResult.Pending
        else -> DavDeviceCalendarDeletionResult.Failure(problem)
    }
}

/** The problem key left by a deletion that was neither refused nor called off: none, or still pending. */
internal fun calDavCreationProblem(result: DavDeviceCalendarDeletionResult): String? =
    if (result == DavDeviceCalendarDeletionResult.Pending) "dav_device.pending" else null

/**
 * An empty address counts as no owner, so a blank suggestion leaves confirm disabled until an
 * address is picked or unknown is checked.
 */
private fun getOwner(owner: MutableState<String>): String? = owner.value.ifEmpty { null }

private fun setOwner(owner: MutableState<String>, address: String) {
    owner.value = address
}

private fun isUnknown(unknown: MutableState<Boolean>): Boolean = unknown.value

private fun setUnknown(unknown: MutableState<Boolean>, checked: Boolean) {
    unknown.value = checked
}

/**
 * Confirms removing an account. Where the device holds calendar copies of the account, the user
 * chooses whether they are kept or deleted, and the account goes only once their sync is stopped.
 */
@Composable
fun DavDeviceCalendarAccountRemovalDialog(
    account: AccountDraft,
    removingCalDavOnly: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    val containers = remember { defaultDavDeviceContainers() }
    // Calendars are handled only on platforms with device containers, and only when they leave
    // together with the account, per davDeviceCalendarsRemovedWithAccount.
    val manageCalendars = containers.supported && davDeviceCalendarsRemovedWithAccount(account, removingCalDavOnly)
    val bindings = remember { defaultDavDeviceBindings() }
    val scope = rememberCoroutineScope()
    // Without managed calendars nothing needs loading, so confirming is ready at once.
    val ready = remember(account.accountKey(), manageCalendars) { mutableStateOf(!manageCalendars) }
    val associated = remember(account.accountKey()) { mutableStateOf<List<DavDeviceBinding>>(emptyList()) }
    val action = remember(account.accountKey()) { mutableStateOf(DavDeviceStopAction.KEEP) }
    // busy and failed are remembered without a key, so they belong to the dialog instance rather
    // than to one account.
    val busy = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf(false) }
    LaunchedEffect(account.accountKey(), manageCalendars) {
        // With nothing to manage, no load runs and ready is already true.
        if (!manageCalendars) return@LaunchedEffect
        try {
            // A missing device key throws here and is caught below. failed is then set and ready
            // stays false, so confirm stays disabled.
            val device = checkNotNull(containers.deviceKey)
            // Only calendar bindings whose connection source has this account's key are counted.
            // Bindings of other kinds or accounts are left alone.
            writeRemovalAssociated(associated, bindings.list(device).filter {
                it.source.kind == DavDeviceKind.CALENDAR && it.calendarConnectionSource().accountKey == account.accountKey()
            })
            // A stop already under way keeps the action it was started with.
            readRemovalAssociated(associated).firstOrNull { it.phase == DavDevicePhase.STOPPING }?.stopAction
                ?.let { writeRemovalAction(action, it) }
            // Ready is set only after the list and any running stop action are in place, so
            // confirm never acts on a half-loaded list.
            writeRemovalReady(ready, true)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            // A failed load shows the blocked message and leaves confirm disabled, because ready
            // is never set.
            setFailed(failed, true)
        }
    }
    AlertDialog(
        onDismissRequest = removalDismissRequest(onDismiss, busy),
        title = { Text(tr("account.delete")) },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                Text(tr("account.delete_account_confirm", "name" to account.accountLabel().ifBlank { account.accountKey() }))
                // The bar shows while bindings load and while the removal runs.
                if (!readRemovalReady(ready) || readRemovalBusy(busy)) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                if (readRemovalAssociated(associated).isNotEmpty()) {
                    Text(tr("dav_device.remove_account_help"))
                    // The keep-or-delete choice is offered only when the device holds calendar
                    // bindings of this account. With none, the stop action stays KEEP.
                    DavDeviceStopAction.entries.forEach { item ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(
                                selected = readRemovalAction(action) == item,
                                onClick = stopActionSelection(item, action),
                                enabled = !readRemovalBusy(busy),
                            )
                            Text(tr(if (item == DavDeviceStopAction.KEEP) "dav_device.keep" else "dav_device.delete_all"))
                        }
                    }
                }
                // failed is set both by a failed load and through confirmAccountRemoval, so one
                // message covers both cases.
                if (readRemovalFailed(failed)) Text(tr("dav_device.remove_blocked"), color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = {
            ConfirmRemovalButton(
                action, ready, busy, failed, scope, containers, manageCalendars, bindings, account, associated, onConfirm,
                tr("general.delete"),
            )
        },
        dismissButton = { DismissRemovalButton(readRemovalBusy(busy), onDismiss, tr("general.cancel")) },
    )
}

internal suspend fun prepareDavDeviceCalendarActivation(
    activation: DavDeviceCalendarActivation, source: DavDeviceSource, calendar: CalendarCollection,
    containers: DavDeviceContainers, failure: MutableState<String?>,
    direction: MutableState<DavDeviceDirection>, choice: MutableState<DavDeviceCalendarActivationChoice?>,
) {
    // Without calendar permission only the problem is set and no choice is made, so no dialog
    // opens.
    if (!davDeviceCalendarSettingsPermission(containers)) failure.value = "dav_device.permission"
    else choice.value = activation.prepare(source, direction.value, calendar.displayName)
}

/**
 * Sync needs permission as well. It then runs the runtime with the loaded preferences and the
 * binding's id.
 */
internal suspend fun runDavDeviceCalendarBinding(
    runtime: DavDeviceCalendarRuntime, b: DavDeviceBinding, containers: DavDeviceContainers, failure: MutableState<String?>,
) { if (!davDeviceCalendarSettingsPermission(containers)) failure.value = "dav_device.permission" else runtime.run(defaultPreferencesStore().load(), true, b.id) }

internal suspend fun continueDavDeviceCalendarBinding(
    b: DavDeviceBinding, management: DavDeviceCalendarManagement, activation: DavDeviceCalendarActivation,
    source: DavDeviceSource, calendar: CalendarCollection, containers: DavDeviceContainers,
    failure: MutableState<String?>, choice: MutableState<DavDeviceCalendarActivationChoice?>,
) {
    // A keep-stop with no non-upsert dispatch in flight needs no calendar permission.
    if (!(b.phase == DavDevicePhase.STOPPING && b.stopAction == DavDeviceStopAction.KEEP &&
            b.operations.none { it.state == DavDeviceOperationState.DISPATCHING && it.kind != DavDeviceOperationKind.PUSH_UPSERT }) && !davDeviceCalendarSettingsPermission(containers)) {
        // A refused permission ends the resume before any phase handling.
        failure.value = "dav_device.permission"; return
    }
    // Any phase other than STOPPING is a setup. A PREPARING binding with no operations yet is
    // prepared again, which reopens the owner dialog.
    if (b.phase != DavDevicePhase.STOPPING) {
        // Otherwise the activation is resumed for this binding's id and generation. A blocked
        // result is shown as pending.
        if (b.phase == DavDevicePhase.PREPARING && b.operations.isEmpty()) choice.value = activation.prepare(source, b.direction, calendar.displayName)
        else activation.resume(b.id, b.generation).let { if (it is DavDeviceCalendarSeedResult.Blocked) failure.value = "dav_device.pending" }
    } else if (!management.stop(b.id, checkNotNull(b.stopAction))) failure.value = "dav_device.pending"
}

/**
 * The keep section's permission check, the same check as for the settings.
 */
internal suspend fun davDeviceCalendarKeepPermission(containers: DavDeviceContainers): Boolean = davDeviceCalendarSettingsPermission(containers)

/**
 * Same check as davDeviceCalendarKeepPermission, kept as its own entry point.
 */
internal suspend fun davDeviceCalendarDirectionPermission(containers: DavDeviceContainers): Boolean = davDeviceCalendarSettingsPermission(containers)
