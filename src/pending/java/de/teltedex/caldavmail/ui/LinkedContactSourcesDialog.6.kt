package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.ContactCardDavOrigin
import de.teltedex.caldavmail.domain.ContactSourceUnavailable
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceContactSource
import de.teltedex.caldavmail.domain.DeviceContactSources
import de.teltedex.caldavmail.domain.DuplicateContactSync
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.linkKey

suspend fun linkSource(
    target: BookSelection,
    cloud: MorgaCloudController,
    i18n: MorgaI18n,
    deviceSources: MutableState<DeviceContactSources?>,
    cardDavChoices: MutableState<List<ContactCardDavOrigin>>,
    bidirectional: MutableState<Boolean>,
    choosing: MutableState<Boolean>,
    device: DeviceAddressBook,
    status: MutableState<String>,
    source: DeviceContactSource,
) {
    sync(cloud, target, i18n)
    val devices = deviceSources.value ?: throw ContactSourceUnavailable()
    val deviceKey = devices.deviceKey ?: throw ContactSourceUnavailable()
    // The passed source is looked up again by key in the current device sources, so its label and
    // link key come from current state; a source no longer listed fails as unavailable.
    val current = devices.sources.firstOrNull { it.key == source.key }
        ?: throw ContactSourceUnavailable()
    val sourceKey = current.linkKey(deviceKey)
    val cardDavOrigin = target.repository.contactCardDavOrigin(deviceKey, sourceKey)
    // Refuse to link a source whose CardDAV collection is already one of the offered choices.
    val conflict = cardDavChoices.value.firstOrNull { it.collection == cardDavOrigin?.collection }
    // With no CardDAV origin, this still matches any choice whose collection is null.
    if (conflict != null) {
        throw DuplicateContactSync(conflict.label)
    }
    val link = target.repository.createContactSourceLink(
        target.book.id,
        deviceKey,
        sourceKey,
        current.label.ifBlank { i18n.text("contacts.phone_storage") },
        bidirectional.value,
    )
    // The chooser closes only after the link exists; any earlier throw leaves it open.
    choosing.value = false
    runSourceImport(device, target, i18n, cloud, status, link, current)
}
