/*
 * Asks the device for contact permission, then publishes into Compose state either the writable
 * sources that allow creation or a localized error. Cancellation is rethrown before the general
 * catch so the coroutine still stops.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceContactSource
import java.util.concurrent.CancellationException

private suspend fun requestContactBookAccess(
    device: DeviceAddressBook,
    i18n: MorgaI18n,
    sources: MutableState<List<DeviceContactSource>>,
    deviceAccess: MutableState<Boolean>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        val granted = device.requestPermission()
        if (!granted) {
            error.value = i18n.text("contacts.linked_source_permission")
        } else {
            val writable = device.writableSources()
            // Sources lacking canCreate are dropped, so a grant can still yield an empty list.
            sources.value = writable.filter { it.canCreate }
            deviceAccess.value = true
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = e.safeUiError()
    } finally {
        // Runs on success, failure and cancellation alike.
        busy.value = false
    }
}
