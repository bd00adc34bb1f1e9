package de.teltedex.caldavmail.domain

// Reads the complete source book; the snapshot must be full, free of duplicate hrefs and consistent with its removals.
suspend fun readDavDeviceContactSourceInventory(
    gateway: AddressBookGateway,
    source: AddressBookSource,
): List<CardDavContact> {
    // A null sync token asks for the whole collection; the checks below reject anything but a full
    // snapshot.
    val snapshot = gateway.changes(source, syncToken = null)
    require(
        snapshot.full &&
            snapshot.cards.size == snapshot.cards.distinctBy(CardDavContact::href).size &&
            snapshot.removed.none { href -> snapshot.cards.any { it.href == href } },
    )
    // Every card needs a non-blank href and etag and a vCard that validates, or the whole read
    // fails.
    snapshot.cards.forEach { contact ->
        require(contact.href.isNotBlank() && contact.etag.isNotBlank())
        VCardDocument(contact.vcard).validate()
    }
    return snapshot.cards
}

/**
 * Cards sharing a UID land in one list, so callers can detect duplicates.
 */
fun davDeviceContactSourcesByUid(
    cards: List<CardDavContact>,
): Map<String, List<CardDavContact>> =
    cards.groupBy { source -> VCardDocument(source.vcard).uid }

/**
 * Sorting by href makes the digest independent of server order.
 */
fun davDeviceContactRemoteDigest(
    cards: List<CardDavContact>,
): String = calendarOriginalDigest(
    CollectionFields.encode(
        *cards.sortedBy(CardDavContact::href)
            .map { source ->
                CollectionFields.encode(source.href, source.etag, source.vcard.importedVCardUid())
            }
            .toTypedArray(),
    ).encodeToByteArray(),
)
