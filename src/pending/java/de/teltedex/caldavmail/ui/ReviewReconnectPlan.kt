/*
 * Checks container permission, asks reconnect to review the current selection and direction for
 * the binding, and stores the resulting plan in planState, where connectAndSynchronize later uses
 * it and clears it.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceContactReconnect
import de.teltedex.caldavmail.domain.DavDeviceContactReconnectPlan
import de.teltedex.caldavmail.domain.DavDeviceContainers
import de.teltedex.caldavmail.domain.DavDeviceDirection

internal suspend fun reviewReconnectPlan(
    reconnect: DavDeviceContactReconnect,
    binding: DavDeviceBinding,
    containers: DavDeviceContainers,
    selectedState: MutableState<String>,
    directionState: MutableState<DavDeviceDirection>,
    planState: MutableState<DavDeviceContactReconnectPlan?>,
) {
    // Without permission this throws IllegalStateException before review runs, so planState keeps
    // its earlier value.
    check(permission(containers)) {
        "dav_device.permission"
    }
    val nextPlan = reconnect.review(
        binding.id,
        selectedValue(selectedState),
        directionValue(directionState),
        )

    // The new plan replaces any earlier one.
    setPlan(planState, nextPlan)
}
