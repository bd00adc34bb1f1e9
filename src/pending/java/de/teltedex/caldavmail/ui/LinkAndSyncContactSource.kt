/*
 * Maps a device contact source onto a CardDAV collection in the target book, with the caller's
 * Compose state holding the selected device, the busy flag and the link-after-sync choice.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.ContactCardDavOrigin
import de.teltedex.caldavmail.domain.ContactSourceUnavailable
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceContactSource
import de.teltedex.caldavmail.domain.DeviceContactSources
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.linkKey

// Syncs, assigns the CardDAV origin of the device source, syncs again and optionally continues with linking.
private suspend fun linkAndSyncSource(
    target: BookSelection,
    source: DeviceContactSource,
    collection: String,
    cloud: MorgaCloudController,
    i18n: MorgaI18n,
    sourceSelection: MutableState<DeviceContactSources?>,
    sourceLinking: MutableState<Boolean>,
    linkAfterSync: MutableState<Boolean>,
    pendingCardDavSources: MutableState<List<ContactCardDavOrigin>>,
    bidirectional: MutableState<Boolean>,
    deviceBook: DeviceAddressBook,
    message: MutableState<String>
) {
    sync(cloud, target, i18n)
    // The device key is read only after the first sync, so a missing selection throws
    // ContactSourceUnavailable before any origin is assigned.
    val deviceKey = sourceSelection.value?.deviceKey ?: throw ContactSourceUnavailable()
    // The link key comes from the source combined with this device key.
    target.repository.assignContactCardDavOrigin(
        deviceKey,
        source.linkKey(deviceKey),
        source.label,
        collection
    )
    sync(cloud, target, i18n)
    // The busy flag is cleared before linkSource runs, which receives the same sourceLinking
    // state.
    sourceLinking.value = false
    if (linkAfterSync.value) linkSource(target, cloud, i18n, sourceSelection, pendingCardDavSources, bidirectional, sourceLinking, deviceBook, message, source)
}
