package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CollectionFields
import de.teltedex.caldavmail.domain.DeviceAddressContact
import de.teltedex.caldavmail.domain.VCardDocument

/**
 * card defaults to the book contact's card, so a device-only variant has no card unless one is
 * passed.
 */
data class ContactVariant(
    val sourceKey: String,
    val label: String,
    val book: BookContact? = null,
    val device: DeviceAddressContact? = null,
    val card: VCardDocument? = book?.contact?.card
) {
    // Falls back to the device lookup key when there is no address book contact.
    val key: String = CollectionFields.encode(
        sourceKey,
        book?.contact?.id ?: requireNotNull(device).lookupKey
    )
}
