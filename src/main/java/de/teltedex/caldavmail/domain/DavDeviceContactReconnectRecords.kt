/*
 * Works out reconnect state for contact cards in a target book from a snapshot of collection
 * records, and hashes contact-related records into digests. Card payloads are decoded with
 * CollectionFields: field 1 is compared to a book id and field 2 holds the vCard text. original
 * finds the baseline card for a device mapping, either from a kept-original pin or from a matching
 * resource. originalPin builds that pin as a disabled resource record, and it calls original
 * first. The top-level functions sort a chosen set of records and hash them into one digest; in
 * staged mode the sync counters of book and source rows are left out.
 */
package de.teltedex.caldavmail.domain



data class DavDeviceContactReconnectRecords(
    val records: List<CollectionRecord>,
    val targetBookId: String,
    val digest: String,
) {
    /**
     * Card rows whose decoded field 1 equals targetBookId. The empty-payload check runs before any
     * decoding, and the list is rebuilt on every access.
     */
    val targetContacts: List<CollectionRecord>
        get() =
            records.filter {
                it.type == "contact.card" &&
                    it.payload.isNotEmpty() &&
                    CollectionFields.decode(it.payload).getOrNull(1) == targetBookId
            }

    /**
     * Skips rows that are deleted and have no differing resource (see hasSaved), then matches on
     * the vCard UID. Two or more matches fail require with the conflict key, so a duplicate UID
     * throws rather than picking one. No match returns null.
     */
    fun targetContact(uid: String): CollectionRecord? =
        targetContacts
            .filter {
                (it.deleted && !hasSaved(it)).not() &&
                    VCardDocument(CollectionFields.decode(it.payload)[2]).uid == uid
            }
            .also { rows ->
                require(rows.size <= 1) {
                    "contacts.source_conflict_changed"
                }
            }
            .singleOrNull()

    fun saved(record: CollectionRecord): VCardDocument? =
        if (record.deleted) {
            null
        } else {
            VCardDocument(CollectionFields.decode(record.payload)[2])
        }

    /**
     * singleOrNull returns null both when no resource row has this id and when two do.
     */
    fun resource(record: CollectionRecord): CardDavContact? =
        records.singleOrNull {
            it.type == "local.contact.resource" &&
                it.id == record.id &&
                it.payload.isNotEmpty()
        }?.let { row ->
            CollectionFields.decode(row.payload).let {
                CardDavContact(it[0], it[1], it[2])
            }
        }

    /**
     * A missing resource row counts as deleted. For example, a deleted card with no row gives true
     * != true, so false; a live card with no row gives false != true, so true. Otherwise a live
     * card differs when its field 2 differs from the row's field 2.
     */
    fun hasSaved(record: CollectionRecord): Boolean {
        // Duplicate resource rows make this null, so they count the same as an absent row.
        val row = records.singleOrNull {
            it.type == "local.contact.resource" &&
                it.id == record.id
        }
        return record.deleted != (row?.deleted ?: true) ||
            (
                !record.deleted &&
                    (
                        row == null ||
                            CollectionFields.decode(record.payload)[2] !=
                                CollectionFields.decode(row.payload)[2]
                    )
            )
    }

    fun original(
        binding: DavDeviceBinding,
        mapping: DavDeviceMapping,
    ): VCardDocument {
        val checkpoint =
            DavDeviceContactSourceCheckpoint.fromMapping(mapping)
        val push =
            binding.operations.singleOrNull {
                it.id == checkpoint.operationId &&
                    it.kind ==
                    DavDeviceOperationKind.PUSH_DELETE
            }
        // For a deleted source, the digest and version come from the PUSH_DELETE operation that
        // the checkpoint names; otherwise they come from the checkpoint itself.
        val digest =
            if (checkpoint.sourceDeleted) {
                push?.let {
                    DavDeviceContactPushReference
                        .decode(it.payloadReference)
                        .expectedCardDigest
                }
            } else {
                checkpoint.sourceDigest
            }
        val version =
            if (checkpoint.sourceDeleted) {
                push?.expectedRemoteVersion
            } else {
                checkpoint.remoteVersion
            }
        // If either value is absent, this throws the baseline-missing key, so the non-null
        // assertions below hold.
        require(digest.isNullOrBlank().not() && version != null) {
            "contacts.device_bridge_baseline_missing"
        }
        // This is the same pin id that originalPin computes. That holds because the final require
        // below forces the card's hash to equal digest.
        val pinUid =
            importedVCardUid(
                CollectionFields.encode(
                    *arrayOf(
                        "dav-contact-kept-original",
                        binding.id,
                        mapping.entityKey,
                        digest!!,
                        version!!,
                    ),
                ),
            )
        // Prefer the kept-original pin, otherwise the resource whose card still matches the digest.
        val row = records.singleOrNull {
            it.type == "local.contact.resource" && it.id == pinUid
        } ?: records.singleOrNull {
            // Fallback lookup: the entity's own resource row whose stored card still hashes to the
            // expected digest.
            it.type == "local.contact.resource" &&
                it.id == mapping.entityKey &&
                it.payload.isNotEmpty() &&
                importedVCardUid(CollectionFields.decode(it.payload)[2]) == digest
        } ?: throw IllegalArgumentException(
            "contacts.device_bridge_baseline_missing",
        )
        val card =
            VCardDocument(CollectionFields.decode(row.payload)[2]).validate()
        // Checks that a pinned row's content still hashes to the digest its id was built from.
        require(importedVCardUid(card.raw) == digest)
        return card
    }

    fun originalPin(
        binding: DavDeviceBinding,
        mapping: DavDeviceMapping,
    ): CollectionRecord? {
        val checkpoint =
            DavDeviceContactSourceCheckpoint.fromMapping(mapping)
        val original = original(binding, mapping).raw
        val version =
            if (checkpoint.sourceDeleted) {
                // Unlike the lookup in original, this does not filter on kind, and single throws
                // if the operation is missing or duplicated.
                binding.operations.single { it.id == checkpoint.operationId }
                    .expectedRemoteVersion
            } else {
                checkpoint.remoteVersion
            }
        val id =
            importedVCardUid(
                CollectionFields.encode(
                    *arrayOf(
                        "dav-contact-kept-original",
                        binding.id,
                        mapping.entityKey,
                        importedVCardUid(original),
                        version,
                    ),
                ),
            )
        val payload =
            CollectionFields.encode(
                *arrayOf(checkpoint.href, version, original),
            )
        val existing = records.singleOrNull {
            it.type == "local.contact.resource" && it.id == id
        }
        // An existing pin must have an identical payload and be disabled. null then means there is
        // nothing new to write.
        if (existing != null) {
            require(existing.payload == payload && existing.enabled.not())
            return null
        }
        return CollectionRecord("local.contact.resource", id, payload, enabled = false)
    }
}

private fun davDeviceContactLocalRecordsDigest(
    records: List<CollectionRecord>,
    books: Set<String>,
    mapped: Set<String>,
    staged: Boolean
): String {
    // Contact ids are the card rows in any of the given books plus the mapped entity keys.
    // Conflicts, resources and cards are selected by these ids, while sources and address books
    // are selected by book id.
    val contacts = records.asSequence()
        .filter { record ->
            record.type == "contact.card" && record.payload.isNotEmpty() &&
                CollectionFields.decode(record.payload).getOrNull(1) in books
        }.map { it.id }.toMutableSet().apply {
            addAll(mapped)
        }
    // Sorting by type and then id makes the digest independent of the order of the input list.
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
            val payload = when {
                !metadata -> record.payload
                /**
                 * Only the first payload field of an address book counts toward the digest.
                 */
                record.type == "contact.addressbook" ->
                    CollectionFields.decode(record.payload).firstOrNull().orEmpty()
                /**
                 * An empty source payload stays empty, so decoding never sees it.
                 */
                record.payload.isEmpty() -> ""
                else -> CollectionFields.decode(record.payload).let { fields ->
                    CollectionFields.encode(cardDavCollectionIdentity(fields[0]), fields[1])
                }
            }
            // Deleted and enabled flags are always included. A conflict is nested as its own
            // encoded field, or is an empty string when there is none.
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

/**
 * Throws if the binding has no contact setup. The digest covers both the setup's book and the
 * target book, plus every mapped entity key.
 */
fun davDeviceContactReconnectLocalDigest(
    records: List<CollectionRecord>,
    binding: DavDeviceBinding,
    targetBookId: String,
    staged: Boolean = false
): String {
    val setup = requireNotNull(binding.contactSetup())
    return davDeviceContactLocalRecordsDigest(
        records,
        setOf(setup.bookId, targetBookId),
        binding.mappings.map { it.entityKey }.toSet(),
        staged
    )
}

/**
 * Covers one book with no mapped keys and is never staged, so all sync counters are included.
 */
fun davDeviceContactBookLocalDigest(
    records: List<CollectionRecord>,
    bookId: String
): String = davDeviceContactLocalRecordsDigest(records, setOf(bookId), emptySet(), false)
