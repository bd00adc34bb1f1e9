/*
 * Maps outgoing sync changes onto owned inventory collections before they are sent. annotate
 * checks that records and changes line up, loads the server inventory once, and finishes any
 * pending submission stored under the user id. It then derives a collection per record through
 * definition, registers new or revived collections, and stamps each change with its collection id.
 * observe supplies collection ids from earlier sync records for deletions without payload, and
 * acknowledged advances the cached revisions. All inventory work inside annotate runs under
 * cloudOwnedInventoryMutex.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.withLock

/**
 * Local-origin events map to the id decoded from their source id and fail when none is found. Any
 * other origin gets a derived external id, so the same source id always yields the same
 * collection.
 */
fun calendarInventoryCollection(record: StoredCalendarEvent): MorgaOwnedCollection =
    if (record.event.origin == CalendarEventOrigin.MORGA_LOCAL) {
        val id = requireNotNull(morgaCalendarRecordId(record.sourceId)) {
            "Unbekannte eigene Kalenderquelle."
        }
        MorgaOwnedCollection(id = id, kind = "calendar", origin = "morga")
    } else {
        MorgaOwnedCollection(
            id = externalCalendarInventoryId(record.sourceId),
            kind = "calendar",
            origin = "external"
        )
    }

// Derives a stable id and marks it as a version 4 UUID.
fun externalCalendarInventoryId(sourceId: String): String =
    importedVCardUid(CollectionFields.encode("inventory-external-calendar-v1", sourceId)).removePrefix("urn:uuid:").replaceRange(14, 15, "4")

/**
 * operations and books are read anew on each annotate call. requireCurrentAccount runs before and
 * after every submission, so an account switch during the call is noticed.
 */
internal class MorgaOwnedSyncAnnotations(
    private val service: MorgaCloudService,
    private val session: MorgaCloudSession,
    private val operations: () -> MorgaOwnedInventoryOperationStore,
    private val books: suspend () -> List<AddressBook>,
    private val requireCurrentAccount: suspend () -> Unit
) : CollectionInventoryAnnotations {
    // Cached server inventory. It is null before the first check or when the server has none, and
    // then annotate passes changes through unchanged.
    private var inventory: MorgaOwnedInventory? = null
    // Makes the optional lookup happen only once per instance, even when it returned null.
    private var checked = false
    // Collection id last seen for each (type, id) pair, used when a record's payload no longer
    // names its collection.
    private val observed = mutableMapOf<Pair<String, String>, String>()

    // Later records overwrite earlier ones for the same key, and records without a collection id
    // leave an existing entry as it is.
    fun observe(records: List<MorgaSyncRecord>) = records.forEach { record ->
        record.collectionId?.let { observed[record.type to record.id] = it }
    }

    override suspend fun annotate(
        records: List<CollectionRecord>,
        changes: List<MorgaSyncChange>
    ): List<MorgaSyncChange> {
        // Records and changes must be parallel lists with the same type, id and revision at each
        // index, because proposed[index] is later applied to changes[index].
        require(records.size == changes.size && records.zip(changes).all { (record, change) ->
            record.type == change.type && record.id == change.id &&
                record.revision == change.expectedRevision
        })
        val owned = setOf("contact.addressbook", "contact.card", "calendar.source", "calendar.event")
        // Batches with only other types skip the lock and every network call.
        if (records.none { it.type in owned }) return changes
        return cloudOwnedInventoryMutex.withLock {
            suspend fun submit(submission: MorgaOwnedInventorySubmission): MorgaOwnedInventoryReceipt {
                requireCurrentAccount()
                return service.submitOwnedInventory(session, submission).also { requireCurrentAccount() }
            }
            requireCurrentAccount()
            if (!checked) {
                inventory = service.optionalOwnedInventory(session)
                checked = true
            }
            // Only inventory version 1 is handled; a missing or other version leaves the changes
            // unannotated.
            if (inventory?.version != 1) return changes
            // Zuerst eine bereits vorbereitete Registrierung bis zur
            // Bestätigung oder einer eindeutigen Ablehnung zu Ende führen
            // und danach den aktuellen Stand neu laden.
            val store = operations()
            val operationKey = session.userId
            // A failure flagged as definitely rejected is swallowed, and any other failure aborts
            // the batch. The inventory is reloaded only when nothing propagates.
            store.load(operationKey)?.let { pending ->
                try {
                    submitOwnedInventoryDurably(operationKey, pending, store, ::submit)
                } catch (failure: MorgaOwnedInventoryFailure) {
                    if (!failure.definitelyRejected) throw failure
                }
                inventory = service.ownedInventory(session)
            }
            var current = requireNotNull(inventory)
            val bookFacts = books().associateBy { it.id }
            // proposed holds one collection or null per record, in record order.
            val proposed = records.map { record ->
                if (
                    record.deleted &&
                    record.payload.isEmpty() &&
                    record.type in setOf("contact.card", "calendar.event") &&
                    observed[record.type to record.id] == null
                ) {
                    // Löschsatz ohne Nutzdaten und ohne beobachtete
                    // Sammlungszuordnung bleibt ohne Zuordnung.
                    null
                } else {
                    // A deletion keeps its collection only if the inventory already lists it, so
                    // deletions never register collections.
                    definition(current, bookFacts, record)?.takeIf { item ->
                        !record.deleted || item.id in current.collections.map { it.id }
                    }
                }
            }
            // Keeps collections unknown to the inventory, plus entries marked deleted when the
            // batch also has a live address book or calendar source with that id. An existing
            // entry whose kind, origin or team calendar differs aborts the batch. Example:
            // inventory has deleted book B and the batch has a live contact.addressbook B, so B is
            // resubmitted with deleted = false.
            val additions = proposed.filterNotNull().distinctBy { it.id }.filter { item ->
                current.collections.singleOrNull { it.id == item.id }?.also { existing ->
                    if (
                        existing.kind != item.kind ||
                        existing.origin != item.origin ||
                        existing.teamCalendarId != item.teamCalendarId
                    ) {
                        throw IllegalArgumentException("Die Sammlungsherkunft wurde verändert und muss zuerst abgeglichen werden.")
                    }
                } == null || current.collections.single { it.id == item.id }.deleted &&
                    records.any { it.id == item.id && !it.deleted && it.type in setOf("contact.addressbook", "calendar.source") }
            }.map { it.copy(deleted = false) }
            if (additions.isNotEmpty()) {
                // Reloaded right before submitting, so the expected revision and generation match
                // the server's current state.
                current = service.ownedInventory(session)
                // Uses a fresh operation id and kind register, and sends only the additions with
                // no memberships.
                MorgaOwnedInventorySubmission(
                    current.recordRevision,
                    current.generation,
                    newCalendarRecordId(),
                    additions,
                    emptyList(),
                    "register"
                ).also { submitOwnedInventoryDurably(operationKey, it, store, ::submit) }
                inventory = service.ownedInventory(session)
            }
            requireCurrentAccount()
            // Only the collection id is filled in; changes whose record yielded null pass through
            // unchanged.
            changes.mapIndexed { index, change ->
                proposed[index]?.let { change.copy(collectionId = it.id) } ?: change
            }
        }
    }

    // Both cached revisions take the applied batch's current revision; with no cached inventory
    // nothing changes.
    override fun acknowledged(result: MorgaSyncApplyResult) {
        inventory = inventory?.copy(inventoryRevision = result.currentRevision, recordRevision = result.currentRevision)
    }

    // Returns the collection a record belongs to, or null when none applies; unknown types return
    // null.
    private fun definition(
        current: MorgaOwnedInventory,
        bookFacts: Map<String, AddressBook>,
        record: CollectionRecord
    ) = when (record.type) {
        "calendar.source" -> current.collections.singleOrNull { it.id == record.id } ?:
            MorgaOwnedCollection(record.id, "calendar", origin = "morga")
        "contact.addressbook" -> {
            // Deleted books resolve only to an existing entry. Live ones need local book facts,
            // and their origin comes from the first payload field, whether a source exists, and
            // read-only publication, which counts only for kind book-v1.
            val existing = current.collections.singleOrNull { it.id == record.id }
            if (record.deleted) existing else {
                val fact = bookFacts[record.id] ?: throw IllegalArgumentException("Die Herkunft des Adressbuchs ist noch nicht vollständig bekannt.")
                val kind = AddressBookRepository.bookFields(record.payload)[0]
                val provenance = addressBookProvenance(
                    kind,
                    fact.source != null,
                    fact.readOnlyPublication && kind == "book-v1"
                )
                MorgaOwnedCollection(record.id, "addressbook", provenance.origin)
            }
        }
        "contact.card" -> {
            // The parent book comes from the payload, otherwise from observed ids; a card with
            // neither aborts the batch.
            val parent = AddressBookRepository.childBookId(record.type, record.payload) ?: observed[record.type to record.id]
                ?: throw IllegalStateException("Für die Kontaktänderung fehlt die Sammlungszuordnung.")
            // An existing parent must still match the origin derived from local facts; without
            // local facts the check is skipped.
            current.collections.singleOrNull { it.id == parent }?.also { existing ->
                bookFacts[parent]?.let {
                    if (existing.origin != addressBookInventoryOrigin(it.source != null, it.readOnlyPublication)) {
                        throw IllegalArgumentException("Die Adressbuchherkunft muss zuerst neu zugeordnet werden.")
                    }
                }
            } ?: run {
                // A deleted card whose parent is not in the inventory gets no collection.
                if (record.deleted) null
                else {
                    val fact = bookFacts[parent]
                        ?: throw IllegalArgumentException("Das zugehörige Adressbuch ist noch nicht bekannt.")
                    MorgaOwnedCollection(
                        id = parent,
                        kind = "addressbook",
                        origin = addressBookInventoryOrigin(fact.source != null, fact.readOnlyPublication)
                    )
                }
            }
        }
        "calendar.event" -> {
            // A deletion without payload must find its observed collection in the inventory, or
            // the batch aborts.
            if (record.payload.isEmpty() && record.deleted) {
                // Ein Terminlöschsatz ohne Nutzdaten wird nur der bereits
                // beobachteten Sammlung zugeordnet.
                current.collections.singleOrNull { it.id == observed[record.type to record.id] }
                    ?: throw IllegalStateException("Für die Terminlöschung fehlt die Sammlungszuordnung.")
            } else {
                // Other events are decoded and mapped the same way as stored events.
                calendarInventoryCollection(
                    CalendarEventStoreCodec.decodeRecord(
                        record.payload,
                        record.revision,
                        record.deleted
                    )
                )
            }
        }
        else -> null
    }
}
