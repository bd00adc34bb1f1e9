package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.CalendarOriginalDocuments
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarActivation
import de.teltedex.caldavmail.domain.DavDeviceCalendarManagement
import de.teltedex.caldavmail.domain.DavDeviceCalendarRuntime
import de.teltedex.caldavmail.domain.DavDeviceContainers
import de.teltedex.caldavmail.domain.DavDeviceDirection
import de.teltedex.caldavmail.domain.DavDeviceSource
import de.teltedex.caldavmail.domain.EncryptedDavDeviceBindings
import kotlinx.coroutines.CoroutineScope

// Small state helpers and action handlers used by the calendar settings content, plus the
// composable that lays out the binding-dependent keep and direction settings.
private fun setFailed(failed: MutableState<Boolean>, value: Boolean) {
    failed.value = value
}

private fun onDirectionPicked(
    direction: MutableState<DavDeviceDirection?>,
    it: DavDeviceDirection,
) = setDirection(direction, it)

// Switching the calendar off first asks for confirmation; switching it on activates it.
private fun onEnabledChanged(
    deleting: MutableState<Boolean>,
    activation: DavDeviceCalendarActivation?,
    source: DavDeviceSource?,
    calendar: CalendarCollection?,
    containers: DavDeviceContainers,
    failure: MutableState<Any?>,
    direction: MutableState<DavDeviceDirection?>,
    choice: MutableState<de.teltedex.caldavmail.domain.DavDeviceDirectionChoice?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    actionProblems: MutableState<List<String>>,
    enabled: Boolean,
) {
    // Turning the calendar off runs no action here. It only raises the deleting flag, so the
    // removal waits for the user to confirm it. Only turning it on starts the activation through
    // runAction.
    if (!enabled) {
        setDeleting(deleting, true)
        return
    }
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
    failure: MutableState<Any?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    actionProblems: MutableState<List<String>>,
) {
    // Without a selected binding there is nothing to keep. This returns before runAction, so busy,
    // failure and the problem list stay untouched.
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
    activation: DavDeviceCalendarActivation?,
    source: DavDeviceSource?,
    calendar: CalendarCollection?,
    containers: DavDeviceContainers,
    failure: MutableState<Any?>,
    choice: MutableState<de.teltedex.caldavmail.domain.DavDeviceDirectionChoice?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    actionProblems: MutableState<List<String>>,
) {
    // A direction change needs an existing binding. A null binding returns early and leaves every
    // state holder unchanged.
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

/**
 * Every requested action goes through runAction, so busy, failure and actionProblems are the
 * shared state for all of them.
 */
private fun onActionRequested(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    failure: MutableState<Any?>,
    actionProblems: MutableState<List<String>>,
    action: DavDeviceDirectionAction,
) = runAction(scope, busy, failure, actionProblems, action)

private fun onProblemsChanged(
    actionProblems: MutableState<List<String>>,
    it: List<String>,
) = setActionProblems(actionProblems, it)

@Composable
private fun calendarSettingsContent(
    binding: DavDeviceBinding?,
    bindings: EncryptedDavDeviceBindings?,
    device: String,
    originals: CalendarOriginalDocuments?,
    busy: MutableState<Boolean>,
    failure: MutableState<Any?>,
    actionProblems: MutableState<List<String>>,
    scope: CoroutineScope,
    containers: DavDeviceContainers,
) {
    // Both sections render only while a binding is selected, so a null binding leaves this content
    // empty. The keep settings are laid out above the direction settings.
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
            onContainerRefresh = remember(containers) { refreshContainers(containers) },
            onProblemsChanged = remember(actionProblems) {
                { problems: List<String> -> onProblemsChanged(actionProblems, problems) }
            },
        )
    }

    // This section gets its own callback instances, but they feed the same busy, failure and
    // problem states as the keep section.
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
            onContainerRefresh = remember(containers) { refreshContainersDirection(containers) },
            onProblemsChanged = remember(actionProblems) {
                { problems: List<String> -> onProblemsChangedDirection(actionProblems, problems) }
            },
        )
    }
}

private fun onActionRequestedDirection(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    failure: MutableState<Any?>,
    actionProblems: MutableState<List<String>>,
    action: DavDeviceDirectionAction,
) = runAction(scope, busy, failure, actionProblems, action)

private fun onProblemsChangedDirection(
    actionProblems: MutableState<List<String>>,
    it: List<String>,
) = setActionProblems(actionProblems, it)
