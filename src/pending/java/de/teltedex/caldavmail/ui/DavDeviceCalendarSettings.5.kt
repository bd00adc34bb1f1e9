package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarActivationChoice
import de.teltedex.caldavmail.domain.DavDeviceCalendarRuntimeStatus
import de.teltedex.caldavmail.domain.DavDeviceContainers
import de.teltedex.caldavmail.domain.DavDeviceDirection
import de.teltedex.caldavmail.domain.DavDeviceKind
import de.teltedex.caldavmail.domain.DavDeviceStopAction
import de.teltedex.caldavmail.domain.supportsMail
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Whether the calendar rows leave the device together with this account: always when only the
 * CalDAV part is removed, otherwise when the account has no mail.
 */
fun davDeviceCalendarsRemovedWithAccount(account: AccountDraft, removingCalDavOnly: Boolean): Boolean = removingCalDavOnly || !supportsMail(account)

/**
 * Reading State.value inside composition subscribes the caller, so the UI recomposes when the
 * revision changes.
 */
private fun readRevision(revisionDelegate: State<Long>): Long = revisionDelegate.value

private fun readStatuses(statusesDelegate: State<Map<String, DavDeviceCalendarRuntimeStatus>>): Map<String, DavDeviceCalendarRuntimeStatus> = statusesDelegate.value

private fun readState(stateDelegate: State<DeviceCalendarBindingState>): DeviceCalendarBindingState = stateDelegate.value

private fun readDirection(directionDelegate: MutableState<DavDeviceDirection>): DavDeviceDirection = directionDelegate.value

/**
 * Writing MutableState.value makes every composable that read it recompose with the new direction.
 */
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
private suspend fun calendarPermission(containers: DavDeviceContainers): Boolean {
    if (containers.hasPermission(DavDeviceKind.CALENDAR)) {
        return true
    }
    return containers.requestPermission(DavDeviceKind.CALENDAR)
}

// Runs one action at a time; a failure other than cancellation is shown as a label.
internal fun act(scope: CoroutineScope, busyDelegate: MutableState<Boolean>, failureDelegate: MutableState<String?>, actionProblemsDelegate: MutableState<List<String>>, action: suspend () -> Unit) {
    // A call made while an earlier action still runs is dropped, not queued, so a double tap
    // cannot start the same change twice.
    if (readBusy(busyDelegate)) {
        return
    }
    // Busy is set before the coroutine launches, so a second call arriving before it starts
    // already sees the flag.
    writeBusy(busyDelegate, true)
    // Messages from the previous run are cleared up front so they do not stay on screen next to a
    // new attempt.
    writeFailure(failureDelegate, null)
    writeActionProblems(actionProblemsDelegate, emptyList())
    scope.launch {
        try {
            action()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            // Only a label derived from the error is kept for display; the exception itself is not
            // stored.
            writeFailure(failureDelegate, davDeviceDirectionFailureLabel(error))
        } finally {
            // This runs after success, failure and cancellation alike, so the busy flag cannot
            // stay set and block later actions.
            writeBusy(busyDelegate, false)
        }
    }
}
