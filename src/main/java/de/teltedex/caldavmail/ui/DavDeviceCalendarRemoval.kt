/*
 * Removes a verified device-linked calendar: it secures calendar permission, asks a calendar
 * management object to stop the binding with a delete action, and reports the outcome through the
 * callback or the error state. The busy flag is cleared on every exit path.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.DavDeviceCalendarLocalLink
import de.teltedex.caldavmail.domain.DavDeviceCalendarManagement
import de.teltedex.caldavmail.domain.DavDeviceContainers
import de.teltedex.caldavmail.domain.DavDeviceKind
import de.teltedex.caldavmail.domain.DavDeviceStopAction
import de.teltedex.caldavmail.domain.EncryptedDavDeviceBindings
import java.util.concurrent.CancellationException

private suspend fun removeDavDeviceCalendar(
    containers: DavDeviceContainers,
    bindings: EncryptedDavDeviceBindings,
    device: String,
    verified: DavDeviceCalendarLocalLink.Verified,
    onRemoved: () -> Unit,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>,
) {
    try {
        // Ask for calendar access only when it is not granted yet.
        val granted = containers.hasPermission(DavDeviceKind.CALENDAR) ||
            containers.requestPermission(DavDeviceKind.CALENDAR)
        if (!granted) {
            errorState.value = "dav_device.permission"
            return
        }
        val management = DavDeviceCalendarManagement(
            bindings,
            device,
            containers,
        )
        // A false result means deletion has not started yet, so the pending key is shown instead
        // of calling onRemoved.
        val deletionStarted = management.stop(
            verified.binding.id,
            DavDeviceStopAction.DELETE,
            true,
        )
        if (deletionStarted) onRemoved() else errorState.value = "dav_device.pending"
    } catch (cause: CancellationException) {
        throw cause
    } catch (e: Exception) {
        errorState.value = "dav_device.failure"
    } finally {
        // This also runs after the early return on denied permission.
        busyState.value = false
    }
}
