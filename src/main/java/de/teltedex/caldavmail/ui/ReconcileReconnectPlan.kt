/*
 * Applies a checked reconnect plan. When the comparison reports an unchanged baseline, the plan is
 * queued and the direction controller resumes it at once; otherwise a reconciliation is begun.
 * Small setters write the opened, failure and plan states.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.DavDeviceCalendarDirectionController
import de.teltedex.caldavmail.domain.DavDeviceCalendarReconnectController
import de.teltedex.caldavmail.domain.DavDeviceCalendarReconnectPlan

internal suspend fun reconcileReconnectPlan(
    checked: DavDeviceCalendarReconnectPlan,
    controller: DavDeviceCalendarReconnectController,
    directionController: DavDeviceCalendarDirectionController,
    openedState: MutableState<Boolean>,
    failureState: MutableState<String?>,
    planState: MutableState<DavDeviceCalendarReconnectPlan?>,
) {
    if (checked.comparison.unchangedBaseline) {
        val queued = controller.request(checked)
        // The resume uses the queued request's id and generation, not those of the checked plan.
        val result = directionController.resume(queued.id, queued.generation)
        if (result.complete) {
            // A complete resume closes the view. An incomplete one leaves it open and reports the
            // pending failure key instead.
            setOpened(openedState, false)
        } else {
            setFailure(failureState, "dav_device.pending")
        }
    } else {
        controller.beginReconciliation(checked)
    }
    // The plan is cleared in both branches, but only when none of the calls above throws.
    setPlan(planState, null)
}

internal fun setOpened(openedState: MutableState<Boolean>, opened: Boolean) {
    openedState.value = opened
}

internal fun setFailure(failureState: MutableState<String?>, failure: String?) {
    failureState.value = failure
}

internal fun setPlan(planState: MutableState<DavDeviceCalendarReconnectPlan?>, plan: DavDeviceCalendarReconnectPlan?) {
    planState.value = plan
}
