/*
 * Hands a request to link a device contact source to a chosen book straight on to linkSource,
 * adding no logic and passing every piece of screen state through unchanged.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.ContactCardDavOrigin
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceContactSource
import de.teltedex.caldavmail.domain.DeviceContactSources
import de.teltedex.caldavmail.domain.MorgaCloudController

internal suspend fun linkDeviceSource(
    source: DeviceContactSource,
    target: BookSelection,
    cloud: MorgaCloudController,
    i18n: MorgaI18n,
    deviceSources: MutableState<DeviceContactSources>,
    cardDavChoices: MutableState<List<ContactCardDavOrigin>>,
    bidirectional: MutableState<Boolean>,
    choosing: MutableState<Boolean>,
    device: DeviceAddressBook,
    status: MutableState<String>
) {
    // source moves from first to last position here, so a change to either signature must be
    // matched in this call.
    linkSource(target, cloud, i18n, deviceSources, cardDavChoices, bidirectional, choosing, device, status, source)
}
