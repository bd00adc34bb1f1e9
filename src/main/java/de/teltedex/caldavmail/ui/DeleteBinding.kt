/*
 * Deletes one device binding and reports problems as string keys in failureState. Permission is
 * checked before stopping, and a missing permission returns without calling stop.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarManagement
import de.teltedex.caldavmail.domain.DavDeviceContainers
import de.teltedex.caldavmail.domain.DavDeviceStopAction

suspend fun deleteBinding(
    management: DavDeviceCalendarManagement,
    binding: DavDeviceBinding,
    containers: DavDeviceContainers,
    failureState: MutableState<String?>,
) {
    if (!davDeviceCalendarSettingsPermission(containers)) {
        failureState.value = "dav_device.permission"
        return
    }
    val stopped =
        management.stop(
            bindingId = binding.id,
            action = DavDeviceStopAction.DELETE,
            allowPermissionPrompt = true,
        )
    // A false result from stop becomes the pending key. On success failureState is left as it was,
    // not reset.
    if (!stopped) failureState.value = "dav_device.pending"
}
