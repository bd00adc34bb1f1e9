package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarDirectionController
import de.teltedex.caldavmail.domain.DavDeviceCalendarDirectionPlan
import de.teltedex.caldavmail.domain.DavDeviceDirection

/** Asks the controller to finish the previous direction change and stores the resulting plan. */
suspend fun finishPreviousDavDeviceCalendarDirection(
    controller: DavDeviceCalendarDirectionController,
    binding: DavDeviceBinding,
    target: MutableState<DavDeviceDirection>,
    plan: MutableState<DavDeviceCalendarDirectionPlan?>,
) {
    // The binding's generation goes with the request, and any earlier plan is overwritten with
    // whatever the controller returns, including null.
    plan.value = controller.finishPrevious(binding.id, binding.generation, target.value)
}
