/*
 * Two overloads ask the device address book for permission and then update Compose state. Each
 * clears busy in its finally block, however the request ends. The first bumps a reload counter and
 * calls back only when permission is granted, and lets exceptions propagate. The second loads
 * device sources and marks access as granted, or else stores a denial or failure message.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceContactSource
import kotlinx.coroutines.CancellationException

private suspend fun requestDeviceAccess(
    device: DeviceAddressBook,
    onDeviceAccessChanged: () -> Unit,
    reload: MutableIntState,
    busy: MutableState<Boolean>
) {
    try {
        if (device.requestPermission()) {
            reload.intValue += 1
            onDeviceAccessChanged()
        }
    } finally {
        busy.value = false
    }
}

private suspend fun requestDeviceAccess(
    device: DeviceAddressBook,
    permissionDenied: String,
    deviceSources: MutableState<List<DeviceContactSource>>,
    selectedSourceKey: MutableState<String>,
    preferredSourceKey: MutableState<String>,
    deviceAccess: MutableState<Boolean>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        if (!device.requestPermission()) {
            error.value = permissionDenied
        } else {
            // Sources load before deviceAccess is set, so a failed load leaves access false and
            // shows the error instead.
            loadDeviceSources(deviceSources, selectedSourceKey, preferredSourceKey, device)
            deviceAccess.value = true
        }
    } catch (cancelled: CancellationException) {
        // Cancellation must propagate to the coroutine machinery
        throw cancelled
    } catch (failure: Exception) {
        error.value = safeUiError(failure)
    } finally {
        busy.value = false
    }
}
