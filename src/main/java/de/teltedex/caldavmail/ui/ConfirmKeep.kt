/*
 * Confirms a kept request for a device binding by building a keep confirmation from the stores,
 * source reader and originals.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarOriginalDocuments
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarKeepConfirmation
import de.teltedex.caldavmail.domain.DavDeviceCalendarKeptRequest
import de.teltedex.caldavmail.domain.DavDeviceCalendarSourceReader
import de.teltedex.caldavmail.domain.EncryptedDavDeviceBindings

internal suspend fun confirmKeep(
    bindings: EncryptedDavDeviceBindings,
    device: String,
    source: DavDeviceCalendarSourceReader,
    originals: CalendarOriginalDocuments,
    binding: DavDeviceBinding,
    request: DavDeviceCalendarKeptRequest,
) {
    // Only the binding id and request id are handed on; nothing else from either object is used.
    DavDeviceCalendarKeepConfirmation(bindings, device, source, originals).confirm(binding.id, request.id)
}
