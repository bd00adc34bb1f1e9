/*
 * Confirms a kept calendar request for a binding, using a keep confirmation built over the
 * bindings store, device, source reader and originals.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarOriginalDocuments
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarKeepConfirmation
import de.teltedex.caldavmail.domain.DavDeviceCalendarKeptRequest
import de.teltedex.caldavmail.domain.DavDeviceCalendarSourceReader
import de.teltedex.caldavmail.domain.EncryptedDavDeviceBindings

internal suspend fun confirmKeptRequest(
    bindings: EncryptedDavDeviceBindings,
    device: String,
    source: DavDeviceCalendarSourceReader,
    originals: CalendarOriginalDocuments,
    binding: DavDeviceBinding,
    request: DavDeviceCalendarKeptRequest,
) {
    // A new confirmation is built on each call. Only the binding id and request id are passed, not
    // the binding's generation.
    DavDeviceCalendarKeepConfirmation(bindings, device, source, originals)
        .confirm(binding.id, request.id)
}
