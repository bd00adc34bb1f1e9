/*
 * Builds an inventory submission from the server's collections, decoded records and team
 * calendars. Collections gather in one map keyed by id, seeded from the server and extended
 * through define, so an id never changes kind, origin or team calendar. A second pass assigns each
 * live record to a collection that must exist and not be deleted. Any broken rule throws from
 * require.
 */
package de.teltedex.caldavmail.domain

fun planOwnedInventory(
    server: MorgaOwnedInventory,
    records: List<MorgaDecodedInventoryRecord>,
    boundBookIds: Set<String>,
    teamCollections: List<MorgaOwnedCollection>,
    operationId: String,
): MorgaOwnedInventorySubmission {
    // No two records may share the same type and id pair.
    require(records.distinactUnique())
    // Each revision must lie between 1 and the server's record revision; with the server at 5, a
    // record at 0 or 6 fails.
    require(records.all { it.wire.revision in 1..server.recordRevision })
    val definitions = server.collections.associateBy { it.id }.toMutableMap()
    // associateBy keeps only the last entry per id, so a smaller map means the server listed an id
    // twice.
    require(definitions.size == server.collections.size)
    teamCollections.forEach { collection ->
        require(collection.kind == "calendar" && collection.teamCalendarId != null && collection.origin in setOf("morga", "shared"))
        define(definitions, collection)
    }
    // This runs after team calendars are merged, so each required id needs a live definition of
    // origin morga.
    require(server.requiredTeamCalendars.all { teamId -> definitions.values.any { it.teamCalendarId == teamId && it.origin == "morga" && !it.deleted } }) {
        "Für einen eigenen Teamkalender fehlen die aktuellen Herkunftsdaten."
    }

    val admittedRecords = records.map {
        CollectionRecord(
            type = it.wire.type,
            id = it.wire.id,
            payload = it.payload,
            revision = it.wire.revision,
            dirty = false,
            deleted = it.wire.deleted,
            enabled = true,
        )
    }
    val origins = admittedRecords.cardDavOrigins().map { it.bookId }.toSet()
    val liveBooks = admittedRecords.filter { it.type == "contact.addressbook" && !it.deleted }.associateBy { it.id }

    for (record in records) {
        val object_ = record.wire
        when (object_.type) {
            "contact.addressbook" -> if (object_.deleted) {
                // This only marks an already known collection as deleted; an unknown id is
                // skipped.
                definitions[object_.id]?.let { define(definitions, it.copy(deleted = true)) }
            } else {
                val kind = AddressBookRepository.bookFields(record.payload)[0]
                val provenance = addressBookProvenance(kind, object_.id in boundBookIds, object_.id in origins)
                define(definitions, MorgaOwnedCollection(object_.id, "addressbook", provenance.origin))
            }
            "calendar.source" -> {
                if (!object_.deleted) {
                    if (object_.formatVersion == 2) {
                        CalendarOriginalSourcePayload.decode(object_.id, record.payload, object_.revision)
                    } else {
                        MorgaCalendarDefinition.decode(object_.id, record.payload, object_.revision)
                    }
                }
                // Deleted sources are still defined, so their deleted flag reaches the submission.
                define(definitions, MorgaOwnedCollection(object_.id, "calendar", "morga", deleted = object_.deleted))
            }
        }
    }

    val memberships = ArrayList<MorgaOwnedMembership>()
    for (record in records) {
        val object_ = record.wire
        // Deleted records get no membership.
        if (object_.deleted) continue
        val collection = when (object_.type) {
            "contact.card" -> requireNotNull(AddressBookRepository.childBookId(object_.type, record.payload))
                .also { require(it in liveBooks) { "Für einen Kontakt fehlt das aktive Adressbuch." } }
            "calendar.event" -> CalendarEventStoreCodec.decodeRecord(record.payload, object_.revision, false)
                .also { require(it.recordId == object_.id) }
                .let { event ->
                    calendarInventoryCollection(event).also { collection ->
                        if (collection.id !in definitions) define(definitions, collection)
                        val known = definitions.getValue(collection.id)
                        // A collection derived from an event must match an existing definition and
                        // cannot be a team calendar.
                        require(known.kind == collection.kind && known.origin == collection.origin && known.teamCalendarId == null)
                    }.id
                }
            "calendar.source" -> object_.id
            "contact.addressbook" -> object_.id
            else -> null
        } ?: continue
        // A missing definition throws the same exception type as a deleted one.
        definitions[collection]?.let {
            require(!it.deleted) { "Ein aktives Objekt gehört zu einer gelöschten Sammlung." }
        } ?: throw IllegalArgumentException("Die Sammlungszuordnung ist unvollständig.")
        memberships += MorgaOwnedMembership(object_.type, object_.id, collection)
    }

    // Sorting collections by id and memberships by type, then id, makes the output independent of
    // input order.
    return MorgaOwnedInventorySubmission(
        expectedRecordRevision = server.recordRevision,
        expectedGeneration = server.generation,
        operationId = operationId,
        collections = definitions.values.sortedBy { it.id },
        memberships = memberships.sortedWith(compareBy({ it.type }, { it.id })),
    )
}

private fun define(definitions: MutableMap<String, MorgaOwnedCollection>, next: MorgaOwnedCollection) {
    val previous = definitions[next.id]
    // An existing id may only be redefined with the same kind, origin and team calendar.
    require(previous == null || previous.kind == next.kind && previous.origin == next.origin && previous.teamCalendarId == next.teamCalendarId) {
        "Die Herkunft einer bestehenden Sammlung ist nicht eindeutig."
    }
    // The first definition is kept and only its deleted flag is taken from next, so a deleted
    // collection redefined as live becomes active again.
    definitions[next.id] = previous?.copy(deleted = next.deleted) ?: next
}

private fun List<MorgaDecodedInventoryRecord>.distinactUnique() = mapTo(mutableSetOf()) { it.wire.type to it.wire.id }.size == size
