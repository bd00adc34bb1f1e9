package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CalDavResource
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarRow
import de.teltedex.caldavmail.domain.DavDeviceCalendarSourceReader
import de.teltedex.caldavmail.domain.EncryptedDavDeviceBindings

/**
 * Loads the new remote resources and native calendar rows for the binding into the two list
 * states.
 */
internal suspend fun refreshNewResources(
    bindings: EncryptedDavDeviceBindings,
    binding: DavDeviceBinding,
    source: DavDeviceCalendarSourceReader,
    newRemoteState: MutableState<List<CalDavResource>>,
    newNativeState: MutableState<List<DavDeviceCalendarRow>>,
) {
    loadNewResources(
        bindings = bindings,
        binding = binding,
        source = source,
        newRemoteState = newRemoteState,
        newNativeState = newNativeState,
    )
}
