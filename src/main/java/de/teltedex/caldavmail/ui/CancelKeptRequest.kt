/*
 * Cancels one kept request for a device binding, then clears the cancelling state.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarOriginalDocuments
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarKeptRequest
import de.teltedex.caldavmail.domain.DavDeviceCalendarKeptRequests
import de.teltedex.caldavmail.domain.EncryptedDavDeviceBindings

internal suspend fun cancelKeptRequest(
    bindings: EncryptedDavDeviceBindings,
    device: String,
    originals: CalendarOriginalDocuments,
    binding: DavDeviceBinding,
    request: DavDeviceCalendarKeptRequest,
    cancelling: androidx.compose.runtime.MutableState<DavDeviceCalendarKeptRequest?>,
) {
    DavDeviceCalendarKeptRequests(bindings, device, originals).cancel(
        checkNotNull(bindings.get(binding.id)),
        request.id,
    )
    // Reset only after cancel returns, so a thrown exception leaves the state set.
    cancelling.value = null
}
