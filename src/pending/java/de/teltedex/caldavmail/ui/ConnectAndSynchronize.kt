/*
 * Carries out a reviewed reconnect plan: it checks container permission, connects using the plan,
 * clears the stored plan and then synchronizes the binding.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceContactController
import de.teltedex.caldavmail.domain.DavDeviceContactReconnect
import de.teltedex.caldavmail.domain.DavDeviceContactReconnectPlan
import de.teltedex.caldavmail.domain.DavDeviceContainers

internal suspend fun connectAndSynchronize(
    reconnect: DavDeviceContactReconnect,
    current: DavDeviceContactReconnectPlan,
    controller: DavDeviceContactController,
    binding: DavDeviceBinding,
    containers: DavDeviceContainers,
    planState: MutableState<DavDeviceContactReconnectPlan?>,
) {
    // check throws IllegalStateException with this message key before anything connects.
    check(permission(containers)) {
        "dav_device.permission"
    }
    reconnect.connect(current)
    // This runs only after connect returns, so if connect throws, planState keeps the plan.
    setPlan(planState, null)
    controller.synchronize(
        binding.id,
        )
}
