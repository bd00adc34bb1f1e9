package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.DeviceAddressBook

private suspend fun requestDeviceAccess(
    device: DeviceAddressBook,
    onDeviceAccessChanged: () -> Unit,
    reload: MutableIntState,
    busy: MutableState<Boolean>
) {
    try {
        // The counter bump and callback run only when permission is granted; a refusal changes
        // nothing.
        if (device.requestPermission()) {
            reload.intValue += 1
            onDeviceAccessChanged()
        }
    } finally {
        // Cleared in finally so the busy flag resets even if the request throws.
        busy.value = false
    }
}
