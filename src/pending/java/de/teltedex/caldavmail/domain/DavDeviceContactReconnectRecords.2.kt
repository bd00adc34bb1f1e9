package de.teltedex.caldavmail.domain

private fun davDeviceContactLocalRecordsDigest(
    records: List<CollectionRecord>,
    books: Set<String>,
    mapped: Set<String>,
    staged: Boolean
): String {
    // A card belongs to the digest when its second payload field names one of the books; mapped
    // entity keys are added even if their card is missing or in another book.
    val contacts = records.asSequence()
        .filter { record ->
            record.type == "contact.card" && record.payload.isNotEmpty() &&
                CollectionFields.decode(record.payload).getOrNull(1) in books
        }.map { it.id }.toMutableSet().apply {
            addAll(mapped)
        }
    val selected = records.filter { record ->
        when (record.type) {
            "local.contact.source" -> record.id in books
            "local.contact.conflict" -> record.id in contacts
            "contact.addressbook" -> record.id in books
            "local.contact.resource" -> record.id in contacts
            "contact.card" -> record.id in contacts
            else -> false
        }
    }.sortedWith(compareBy({ it.type }, { it.id }))
    return calendarOriginalDigest(
        CollectionFields.encode(*selected.map { record ->
            // Staged address book and source records contribute only their identity, not their sync state.
            val metadata = staged && record.type in setOf(
                "contact.addressbook",
                "local.contact.source"
            )
            // Only staged address book and source records are reduced; every other record keeps
            // its full payload.
            val payload = when {
                !metadata -> record.payload
                record.type == "contact.addressbook" ->
                    CollectionFields.decode(record.payload).firstOrNull().orEmpty()
                /**
                 * A source record with an empty payload stays empty rather than being decoded.
                 */
                record.payload.isEmpty() -> ""
                else -> CollectionFields.decode(record.payload).let { fields ->
                    CollectionFields.encode(cardDavCollectionIdentity(fields[0]), fields[1])
                }
            }
            // Deleted, enabled and conflict state are always included, so a staged record still
            // changes the digest when any of them changes.
            CollectionFields.encode(
                record.type,
                record.id,
                payload,
                if (metadata) "" else record.revision.toString(),
                if (metadata) "" else record.version.toString(),
                if (metadata) "" else record.dirty.toString(),
                record.deleted.toString(),
                record.enabled.toString(),
                record.conflict?.let { conflict -> CollectionFields.encode(
                    conflict.revision.toString(),
                    conflict.payload,
                    conflict.deleted.toString()
                ) }.orEmpty()
            )
        }.toTypedArray()).encodeToByteArray()
    )
}

fun davDeviceContactReconnectLocalDigest(
    records: List<CollectionRecord>,
    binding: DavDeviceBinding,
    targetBookId: String,
    staged: Boolean = false
): String {
    // Throws if the binding has no contact setup.
    val setup = requireNotNull(binding.contactSetup())
    return davDeviceContactLocalRecordsDigest(
        records,
        setOf(setup.bookId, targetBookId),
        binding.mappings.map { it.entityKey }.toSet(),
        staged
    )
}

/**
 * Single-book form with no mappings and no staging, so sync state always counts.
 */
fun davDeviceContactBookLocalDigest(
    records: List<CollectionRecord>,
    bookId: String
): String = davDeviceContactLocalRecordsDigest(records, setOf(bookId), emptySet(), false)
