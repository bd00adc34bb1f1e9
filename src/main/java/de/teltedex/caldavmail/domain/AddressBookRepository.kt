package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Each payload starts with one of these tags, and the decoders reject any other, so renaming a tag
 * makes stored records unreadable.
 */
private const val BOOK_FORMAT = "book-v1"
private const val PUBLICATION_FORMAT = "book-carddav-publication-v1"
private const val PAUSED_PUBLICATION_FORMAT = "book-carddav-paused-v1"
private const val CARD_FORMAT = "card-v1"
private const val SOURCE_FORMAT = "source-v1"
/**
 * The local.* types are missing from the cloud synchronizer's type set, so these records never
 * leave the device.
 */
private const val LOCAL_SOURCE_TYPE = "local.contact.source"
private const val LOCAL_RESOURCE_TYPE = "local.contact.resource"
private const val LOCAL_CONFLICT_TYPE = "local.contact.conflict"
internal const val LOCAL_SOURCE_CONFLICT_TYPE = "local.contact.source-conflict"

/**
 * The address books and contacts of one scope ("local" or a cloud user id), kept as records of an
 * encrypted collection store.
 *
 * - `contact.addressbook`: `book-v1`, name. Enabled books are synchronized with the cloud.
 * - `contact.card`: `card-v1`, book id, vCard.
 * - `local.contact.source` (per book): the CardDAV connection and its sync token.
 * - `local.contact.resource` (per contact): href, etag and the vCard last seen on the server.
 * - `local.contact.conflict` (per contact): book id, href, etag, the server's vCard and whether the
 *   server still holds the card.
 */
class AddressBookRepository(
    val scope: String,
    internal val store: EncryptedCollectionStore,
) {
    // One CardDAV pass per repository at a time, so two refreshes never push the same card.
    private val sourceMutex = Mutex()

    suspend fun books(): List<AddressBook> {
        // All records are read from one snapshot, so books and their sources are seen at the same
        // moment.
        val records = store.snapshot().records
        // Sources are keyed by book id, because a source record shares the id of its book; a book
        // with a source is a CardDAV book.
        val sources = records.filter { it.type == LOCAL_SOURCE_TYPE && !it.deleted }
            .associate { it.id to decodeSource(it.payload).first }
        return records.filter { it.type == ADDRESS_BOOK_TYPE && !it.deleted }
            .map {
                val fields = bookFields(it.payload)
                // The format tag (fields[0]) tells a published book from a normal one; the last
                // argument is always false here.
                val provenance = addressBookProvenance(fields[0], sources[it.id] != null, false)
                AddressBook(it.id, fields[1], it.enabled, sources[it.id], readOnlyPublication = provenance.readOnlyPublication, publicationActive = provenance.publicationActive)
            }
            .sortedWith(compareBy({ it.name.lowercase() }, { it.id }))
    }

    suspend fun contacts(bookId: String): List<AddressBookContact> {
        val records = store.snapshot().records
        // Conflict records share the contact's id, so a contact counts as conflicted through its
        // own record conflict or a pending local conflict.
        val conflicts = records.filter { it.type == LOCAL_CONFLICT_TYPE && !it.deleted }.map { it.id }.toSet()
        return records.filter { it.type == CONTACT_TYPE && !it.deleted && contactFields(it.payload)[1] == bookId }
            .map { AddressBookContact(it.id, bookId, VCardDocument(contactFields(it.payload)[2]), it.conflict != null || it.id in conflicts) }
            .sortedWith(compareBy({ it.card.displayName.lowercase() }, { it.id }))
    }

    /** The contacts of [books] (all books when null) that suggestions and contact dates read. */
    suspend fun contactsForSuggestions(books: List<AddressBook>? = null): List<AddressBookContact> {
        // Null means every book, but an empty list gives no contacts at all.
        val ids = books?.map { it.id }?.toSet()
        return books().filter { ids == null || it.id in ids }.flatMap { contacts(it.id) }
    }

    suspend fun createMorgaBook(name: String): AddressBook {
        val id = newCalendarRecordId()
        // A blank name falls back to "Kontakte".
        store.insertNew(listOf(CollectionRecord(ADDRESS_BOOK_TYPE, id, bookPayload(name.trim().ifEmpty { "Kontakte" }))))
        // Read back through [books], so it fails unless exactly one book with the new id now
        // stands.
        return books().single { it.id == id }
    }

    suspend fun renameMorgaBook(bookId: String, name: String) {
        // Unlike creation, a rename refuses a blank name with IllegalArgumentException instead of
        // falling back.
        require(name.isNotBlank())
        store.edit(ADDRESS_BOOK_TYPE, bookId, bookPayload(name.trim()))
    }

    suspend fun rename(book: AddressBook, name: String) = renameMorgaBook(book.id, name)

    /**
     * Deletes a book with its contacts, unless its contacts are no longer exactly [contacts] (the
     * set the user confirmed); then nothing is deleted and false is returned.
     */
    suspend fun deleteMorgaBook(bookId: String, contacts: Set<String>): Boolean = store.markDeletedMatching { records ->
        val cards = records.filter { it.type == CONTACT_TYPE && !it.deleted && contactFields(it.payload)[1] == bookId }
        // The check and the deletion run inside one store call. If the user confirmed {a, b} and
        // the book now holds {a, b, c}, nothing is deleted and false is returned.
        if (cards.map { it.id }.toSet() != contacts) return@markDeletedMatching null
        // Local records share the id of what they describe: the source record has the book's id,
        // resources and conflicts have the contact's.
        val local = records.filter {
            (it.type == LOCAL_SOURCE_TYPE && it.id == bookId) ||
                (it.type == LOCAL_RESOURCE_TYPE || it.type == LOCAL_CONFLICT_TYPE) && it.id in contacts
        }
        (cards + local).map { it.type to it.id }.toSet() + (ADDRESS_BOOK_TYPE to bookId)
    }

    /** Turns the cloud synchronization of a book on or off. */
    suspend fun enable(bookId: String, enabled: Boolean) {
        val records = store.snapshot().records
        // Deleted cards are matched as well, so their records get the same flag as the live ones.
        val cards = records.filter { it.type == CONTACT_TYPE && contactFields(it.payload)[1] == bookId }.map { it.id }.toSet()
        store.enable(ADDRESS_BOOK_TYPE, setOf(bookId), enabled)
        store.enable(CONTACT_TYPE, cards, enabled)
        store.enable(CONTACT_SOURCE_LINK_TYPE, contactSourceLinks(bookId).map { it.id }.toSet(), enabled)
        // Mappings belong to a book through their own bookId field, not through their link.
        store.enable(CONTACT_SOURCE_MAPPING_TYPE, mappingRecords().filter { it.second.bookId == bookId }.map { it.first.id }.toSet(), enabled)
    }

    /**
     * Saves a new ([id] null) or edited contact and returns its id. An edit is refused with
     * [ContactSourceConflictChanged] when the stored card is no longer [previous].
     */
    suspend fun save(book: AddressBook, id: String?, card: VCardDocument, previous: VCardDocument? = null): String {
        // Fails with IllegalStateException carrying the message key; nothing is written.
        check(book.writable) { "contacts.book_read_only" }
        // Validation comes before any write, so an invalid card leaves the store untouched.
        val valid = card.validate()
        if (id == null) {
            val newId = newCalendarRecordId()
            // A card only travels to the cloud when its book is synchronized.
            store.insertNew(listOf(CollectionRecord(CONTACT_TYPE, newId, cardPayload(book.id, valid), enabled = book.synchronized)))
            return newId
        }
        // A missing or deleted contact is reported as a conflict and not created again.
        val old = store.snapshot().records.singleOrNull { it.type == CONTACT_TYPE && it.id == id && !it.deleted }
            ?: throw ContactSourceConflictChanged()
        val fields = contactFields(old.payload)
        // A contact never moves to another book through an edit.
        require(fields[1] == book.id)
        if (previous != null && VCardDocument(fields[2]) != previous) throw ContactSourceConflictChanged()
        // Guards the span between the snapshot and the write: a change made in between refuses the
        // edit.
        if (!store.replacePayloadIfUnchanged(old, cardPayload(book.id, valid))) throw ContactSourceConflictChanged()
        return id
    }

    suspend fun saveContact(book: AddressBook, id: String?, card: VCardDocument, previous: VCardDocument? = null): String =
        save(book, id, card, previous)

    /** Deletes a contact; a book with a source removes it from the server on its next refresh. */
    suspend fun delete(book: AddressBook, contact: AddressBookContact) {
        check(book.writable) { "contacts.book_read_only" }
        // A contact that is already gone is no error.
        val old = store.snapshot().records.singleOrNull { it.type == CONTACT_TYPE && it.id == contact.id && !it.deleted }
            ?: return
        require(contactFields(old.payload)[1] == book.id)
        // A contact changed since the snapshot is not deleted.
        if (!store.markDeletedIfUnchanged(old)) throw ContactSourceConflictChanged()
    }

    /**
     * Adds a contact with [name] and [email] to the book unless a contact there already has that
     * address. Returns whether a contact was added.
     */
    suspend fun addMailContact(bookId: String, name: String, email: String): Boolean {
        // Matching uses the trimmed, lowercased address, while the new card keeps the trimmed
        // address as given.
        val address = email.trim().lowercase()
        // A blank address fails with IllegalArgumentException.
        require(address.isNotEmpty())
        val book = books().single { it.id == bookId }
        if (contacts(bookId).any { address in it.card.mailContactAddresses() }) return false
        // A blank name falls back to the address.
        val card = VCardDocument.create(name.trim().ifEmpty { email.trim() }, email.trim(), version = book.source.newContactVCardVersion())
        save(book, null, card)
        return true
    }

    /** Adds the recipients that no contact of the collected book has yet, creating that book when needed. */
    suspend fun collectMailRecipients(bookName: String, recipients: List<MailRecipient>) {
        // The book is looked for among deleted records too: a deleted one is revived under
        // [bookName], while a standing one keeps its name.
        val existing = store.snapshot().records.firstOrNull { it.type == ADDRESS_BOOK_TYPE && it.id == COLLECTED_MAIL_BOOK_ID }
        if (existing == null) {
            store.insertNew(listOf(CollectionRecord(ADDRESS_BOOK_TYPE, COLLECTED_MAIL_BOOK_ID, bookPayload(bookName))))
        } else if (existing.deleted) {
            store.edit(ADDRESS_BOOK_TYPE, COLLECTED_MAIL_BOOK_ID, bookPayload(bookName))
        }
        // Every recipient re-reads the contacts, so an address listed twice is added once. A blank
        // address throws and stops the rest.
        recipients.forEach { addMailContact(COLLECTED_MAIL_BOOK_ID, it.name, it.address) }
    }

    /**
     * Imports cards into a book. A card equal to one already there (apart from its UID) counts as a
     * duplicate and is skipped; a different card whose UID is already taken in the book is created
     * anew under a new UID and also counted as a UID conflict.
     */
    suspend fun importCards(bookId: String, cards: List<VCardDocument>): ContactImportResult {
        val book = books().single { it.id == bookId }
        check(book.writable) { "contacts.book_read_only" }
        val existing = contacts(bookId).map { it.card }.toMutableList()
        var duplicates = 0
        var uidConflicts = 0
        val added = mutableListOf<CollectionRecord>()
        // All cards are validated before the loop, so one invalid card aborts the import with
        // nothing stored.
        cards.map { it.validate() }.forEach { card ->
            if (existing.any { it == card || it.samePropertiesExceptUid(card) }) {
                duplicates++
                return@forEach
            }
            // A different card under a UID already used in the book is stored under a new urn:uuid
            // UID, so UIDs stay unique in the book.
            val stored = if (existing.any { it.uid == card.uid }) {
                uidConflicts++
                card.withUid("urn:uuid:" + newCalendarRecordId())
            } else card
            existing += stored
            added += CollectionRecord(CONTACT_TYPE, newCalendarRecordId(), cardPayload(bookId, stored), enabled = book.synchronized)
        }
        // All cards are inserted in one call.
        if (added.isNotEmpty()) store.insertNew(added)
        return ContactImportResult(added.size, duplicates, uidConflicts)
    }

    suspend fun importCardFile(bookId: String, cards: List<VCardDocument>): ContactImportResult = importCards(bookId, cards)

    /** The book already connected to the collection of [source] with the same user, if any. */
    suspend fun findCardDavConnection(source: AddressBookSource): AddressBook? =
        books().firstOrNull { it.source?.vaultCardDavIdentity() == source.vaultCardDavIdentity() }

    /**
     * Connects a CardDAV address book as a new local book, or returns the book already connected
     * to it with the new connection settings.
     */
    suspend fun connectCardDav(
        name: String,
        source: AddressBookSource,
        origins: AddressBookRepository? = null,
        automatic: Boolean = false,
    ): AddressBook {
        // The result is unused. The call comes before any write, so whatever it throws leaves
        // nothing stored.
        cardDavCollectionIdentity(source.url)
        // An existing connection only gets the new settings; no second book is made and [origins]
        // is not told.
        findCardDavConnection(source)?.let { return updateCardDavConnection(it, source) }
        val id = newCalendarRecordId()
        // The book and its source share one id. The empty token makes the first refresh a full
        // read.
        store.insertNew(
            listOf(
                CollectionRecord(ADDRESS_BOOK_TYPE, id, bookPayload(name.trim().ifEmpty { source.url })),
                CollectionRecord(LOCAL_SOURCE_TYPE, id, sourcePayload(source, "")),
            ),
        )
        // The account's repository [origins] learns that this collection is connected here.
        return books().single { it.id == id }.also { origins?.registerDirectCardDavOrigin(it, true) }
    }

    /** New connection settings for a book; another collection starts over with a full read. */
    suspend fun updateCardDavConnection(book: AddressBook, source: AddressBookSource): AddressBook {
        val old = requireNotNull(book.source)
        // Same collection and user: the token stays and sync goes on incrementally. Otherwise the
        // empty token starts a full read.
        val token = if (old.vaultCardDavIdentity() == source.vaultCardDavIdentity()) sourceToken(book.id) else ""
        store.edit(LOCAL_SOURCE_TYPE, book.id, sourcePayload(source, token))
        return books().single { it.id == book.id }
    }

    suspend fun updateCardDavInterval(book: AddressBook, minutes: Int) {
        val source = requireNotNull(book.source)
        // Only the interval changes; the token is kept.
        store.edit(LOCAL_SOURCE_TYPE, book.id, sourcePayload(source.copy(syncIntervalMinutes = minutes), sourceToken(book.id)))
    }

    /**
     * Publishes the CardDAV [book] to the cloud as a read-only book of this account (id
     * [publicationId]); [enabled] false pauses the publication. Its contacts follow through
     * [refreshCardDavPublication].
     */
    suspend fun setCardDavPublication(book: AddressBook, enabled: Boolean) {
        // The publication id comes from the source, so the same connection always publishes to the
        // same book record.
        val id = requireNotNull(book.source).publicationId()
        store.edit(ADDRESS_BOOK_TYPE, id, CollectionFields.encode(if (enabled) PUBLICATION_FORMAT else PAUSED_PUBLICATION_FORMAT, book.name), false)
        // Enabled even when paused, so the paused tag also reaches the cloud.
        store.enable(ADDRESS_BOOK_TYPE, setOf(id), true)
    }

    /** The publication of [book] holds exactly [cards] (one contact a UID); unchanged contacts stay as they are. */
    suspend fun refreshCardDavPublication(book: AddressBook, cards: List<VCardDocument>) {
        val publication = requireNotNull(book.source).publicationId()
        val current = store.snapshot().records
            .filter { it.type == CONTACT_TYPE && !it.deleted && contactFields(it.payload)[1] == publication }.associateBy { it.id }
        // Ids come from the publication id and the card UID, without the urn:uuid: prefix, so a
        // UID keeps its record across refreshes. Two cards with one UID leave only the last.
        val next = cards.associate { importedVCardUid(CollectionFields.encode(publication, it.uid)).removePrefix("urn:uuid:") to cardPayload(publication, it) }
        // Contacts whose UID is no longer listed are deleted.
        store.markDeleted((current.keys - next.keys).map { CONTACT_TYPE to it }.toSet())
        // Only contacts whose payload differs are rewritten.
        next.filter { (id, payload) -> current[id]?.payload != payload }.forEach { (id, payload) -> store.edit(CONTACT_TYPE, id, payload, false) }
        store.enable(CONTACT_TYPE, next.keys, true)
    }

    /**
     * Takes the CardDAV [book] off the cloud: its connection, contacts and what was last seen on
     * the server move to a new book of this device; the old book is deleted. Refused while a
     * contact is in conflict or not yet written to the server. Returns the new book.
     */
    suspend fun detachCardDavFromCloud(book: AddressBook): AddressBook {
        val source = requireNotNull(book.source)
        val id = newCalendarRecordId()
        val all = store.snapshot().records
        // Only standing records take part in the checks and the copy. The deleted ones in [all]
        // are read only to find server deletes still pending.
        val records = all.filter { !it.deleted }
        val cards = records.filter { it.type == CONTACT_TYPE && contactFields(it.payload)[1] == book.id }
        val ids = cards.associate { it.id to newCalendarRecordId() }
        // Field 2 of a resource is the vCard last seen on the server.
        val resources = records.filter { it.type == LOCAL_RESOURCE_TYPE }.associate { it.id to fields(it.payload, 3)[2] }
        check(cards.none { it.conflict != null } && records.none { it.type == LOCAL_CONFLICT_TYPE && it.id in ids }) { "contacts.detach_conflict" }
        // Every card must equal what the server last saw, and no deleted card may still have a
        // resource (a server delete not yet done).
        check(
            cards.all { resources[it.id] == contactFields(it.payload)[2] } &&
                all.none { it.type == CONTACT_TYPE && it.deleted && it.id in resources && contactFields(it.payload)[1] == book.id },
        ) { "contacts.detach_pending_carddav" }
        // The cards get new ids and their resources are copied under those ids. The sync token
        // goes along, so the new book continues incrementally.
        store.insertNew(
            listOf(
                CollectionRecord(ADDRESS_BOOK_TYPE, id, bookPayload(book.name)),
                CollectionRecord(LOCAL_SOURCE_TYPE, id, sourcePayload(source, sourceToken(book.id))),
            ) + cards.map { CollectionRecord(CONTACT_TYPE, ids.getValue(it.id), cardPayload(id, VCardDocument(contactFields(it.payload)[2]))) } +
                records.filter { it.type == LOCAL_RESOURCE_TYPE && it.id in ids }.map { CollectionRecord(LOCAL_RESOURCE_TYPE, ids.getValue(it.id), it.payload) },
        )
        // The old book is deleted with the card set read at the start, so a card added there
        // meanwhile makes this throw after the new book is stored.
        check(deleteMorgaBook(book.id, ids.keys)) { "contacts.detach_book_changed" }
        return books().single { it.id == id }
    }

    /**
     * Removes a CardDAV book with the local copies of its contacts (the server keeps them), unless
     * its contacts are no longer exactly [contacts].
     */
    suspend fun removeCardDavConnection(book: AddressBook, contacts: List<AddressBookContact>? = null): Boolean {
        // Without [contacts], the current ones are read, so the guard can only fail through a
        // change between the two reads.
        val ids = (contacts ?: contacts(book.id)).map { it.id }.toSet()
        return deleteMorgaBook(book.id, ids)
    }

    /** A refresh the user asked for; same as [refresh] for books with a source. */
    suspend fun refreshForUser(book: AddressBook) {
        if (book.source != null) refresh(book)
    }

    /**
     * Synchronizes a CardDAV book with its server: local changes are written first (each only
     * over the version last seen, so a card changed on the server becomes a conflict), then the
     * server's changes since the stored token are read in. A local change that meets a server
     * change is kept beside it as a conflict for the user to decide. A [scheduled] pass (started by
     * the sync timer) runs only once the book's interval has passed since its last one.
     */
    suspend fun refresh(book: AddressBook, gateway: AddressBookGateway = defaultAddressBookGateway(), scheduled: Boolean = false) {
        val source = book.source ?: return
        // Push and pull share one lock so they never interleave with another pass of this
        // repository.
        suspend fun pass() = sourceMutex.withLock {
            // A read-only source is never written, only read.
            if (source.writable) pushLocalChanges(book.id, source, gateway)
            pullRemoteChanges(book.id, source, gateway)
        }
        // A scheduled pass is paced per scope and book by the source's interval; a user pass runs
        // at once.
        if (scheduled) davSyncCadence.run(cardDavScheduleKey(scope, book), source.syncIntervalMinutes) { pass(); true } else pass()
    }

    private suspend fun pushLocalChanges(bookId: String, source: AddressBookSource, gateway: AddressBookGateway) {
        val records = store.snapshot().records
        val conflicted = records.filter { it.type == LOCAL_CONFLICT_TYPE && !it.deleted }.map { it.id }.toSet()
        val resources = records.filter { it.type == LOCAL_RESOURCE_TYPE && !it.deleted }.associateBy { it.id }
        // Deleted cards are included so their deletion reaches the server. Cards with an open
        // conflict wait until it is settled.
        records.filter { it.type == CONTACT_TYPE && it.id !in conflicted && contactFields(it.payload)[1] == bookId }.forEach { record ->
            val card = contactFields(record.payload)[2]
            val resource = resources[record.id]?.let { fields(it.payload, 3) }
            try {
                when {
                    // The delete carries the stored etag; after it the resource is dropped.
                    record.deleted && resource != null -> {
                        gateway.delete(source, resource[0], resource[1])
                        store.markDeleted(setOf(LOCAL_RESOURCE_TYPE to record.id))
                    }
                    // A card deleted before it ever reached the server needs no request.
                    record.deleted -> Unit
                    resource == null -> {
                        // The href comes from the UID with every character outside [A-Za-z0-9._-]
                        // replaced, e.g. UID "a b/c" gives "a_b_c.vcf". The empty etag marks a new
                        // resource.
                        val href = VCardDocument(card).uid.replace(Regex("[^A-Za-z0-9._-]"), "_") + ".vcf"
                        saveResource(record.id, gateway.put(source, href, "", card))
                    }
                    // Only a card that differs from the last-seen version is written, with the
                    // etag of that version.
                    resource[2] != card -> saveResource(record.id, gateway.put(source, resource[0], resource[1], card))
                }
            } catch (changed: CardDavPreconditionFailed) {
                // A new card has no href to read from. It is skipped here, and as its resource
                // stays missing the next pass tries it again. A failed read stores the conflict as
                // if the server had dropped the card.
                val remote = runCatching { gateway.readOriginal(source, resource?.get(0) ?: return@forEach) }.getOrNull()
                saveConflict(record.id, bookId, resource?.get(0).orEmpty(), remote)
            }
        }
    }

    private suspend fun pullRemoteChanges(bookId: String, source: AddressBookSource, gateway: AddressBookGateway) {
        // No stored token means no token is sent to the server.
        val changes = gateway.changes(source, sourceToken(bookId).ifEmpty { null })
        val records = store.snapshot().records
        // Deleted cards stay in the map so a server change can meet a local deletion that was not
        // yet pushed.
        val cards = records.filter { it.type == CONTACT_TYPE && contactFields(it.payload)[1] == bookId }.associateBy { it.id }
        // Keyed by href, with the contact id and the resource fields; only resources of this
        // book's cards.
        val resources = records.filter { it.type == LOCAL_RESOURCE_TYPE && !it.deleted && it.id in cards }
            .associate { fields(it.payload, 3)[0] to (it.id to fields(it.payload, 3)) }
        val conflicted = records.filter { it.type == LOCAL_CONFLICT_TYPE && !it.deleted }.map { it.id }.toSet()
        val listed = changes.cards.map { it.href }.toSet()
        // A full listing counts every known href it leaves out as removed.
        val removed = changes.removed + if (changes.full) resources.keys.filter { it !in listed } else emptyList()
        val added = mutableListOf<CollectionRecord>()
        changes.cards.forEach { remote ->
            val known = resources[remote.href]
            if (known == null) {
                // A card the server returns in an unsupported form stays on the server only.
                val card = runCatching { VCardDocument(remote.vcard).validate() }.getOrNull() ?: return@forEach
                val id = newCalendarRecordId()
                added += CollectionRecord(CONTACT_TYPE, id, cardPayload(bookId, card))
                added += CollectionRecord(LOCAL_RESOURCE_TYPE, id, resourcePayload(remote))
                return@forEach
            }
            val (id, resource) = known
            // An unchanged etag means nothing new; a contact in conflict is left until the user
            // decides.
            if (resource[1] == remote.etag || id in conflicted) return@forEach
            val local = cards.getValue(id)
            // The local card is replaced only when it is untouched since last seen. A local edit
            // or deletion becomes a conflict.
            if (!local.deleted && contactFields(local.payload)[2] == resource[2]) {
                store.edit(CONTACT_TYPE, id, cardPayload(bookId, VCardDocument(remote.vcard)))
                saveResource(id, remote)
            } else {
                saveConflict(id, bookId, remote.href, remote)
            }
        }
        removed.forEach { href ->
            val (id, resource) = resources[href] ?: return@forEach
            val local = cards.getValue(id)
            // A removal deletes the contact when it is locally deleted or untouched; an edited one
            // becomes a conflict with no server card.
            if (local.deleted || contactFields(local.payload)[2] == resource[2]) {
                store.markDeleted(setOf(CONTACT_TYPE to id, LOCAL_RESOURCE_TYPE to id))
            } else if (id !in conflicted) {
                saveConflict(id, bookId, href, null)
            }
        }
        // New contacts are inserted together after all changes are applied.
        if (added.isNotEmpty()) store.insertNew(added)
        // The source is read again instead of using [source], so settings stored while the pass
        // ran are kept and only the token changes. An exception earlier leaves the old token, so
        // the changes are read again.
        val (current, _) = decodeSource(store.snapshot().records.single { it.type == LOCAL_SOURCE_TYPE && it.id == bookId }.payload)
        store.edit(LOCAL_SOURCE_TYPE, bookId, sourcePayload(current, changes.token))
    }

    /** The open conflicts between local edits and CardDAV servers, each with its book id. */
    suspend fun sourceConflicts(): List<Pair<String, AddressBookSourceConflict>> {
        val records = store.snapshot().records
        val cards = records.filter { it.type == CONTACT_TYPE }.associateBy { it.id }
        return records.filter { it.type == LOCAL_CONFLICT_TYPE && !it.deleted }.map { record ->
            val fields = fields(record.payload, 5)
            val local = cards[record.id]
            fields[0] to AddressBookSourceConflict(
                id = record.id,
                local = local?.takeUnless { it.deleted }?.let { VCardDocument(contactFields(it.payload)[2]) },
                remote = if (fields[4] == "1") CardDavContact(fields[1], fields[2], fields[3]) else null,
                localVersion = local?.version ?: 0,
                conflictVersion = record.version,
            )
        }
    }

    /**
     * Settles a conflict: [useRemote] takes the server's card (or its deletion), otherwise the local
     * card is written over the server's version on the next refresh. Refused with
     * [ContactSourceConflictChanged] when either side changed since [conflict] was read.
     */
    suspend fun resolveSourceConflict(book: AddressBook, conflict: AddressBookSourceConflict, useRemote: Boolean) {
        val current = sourceConflicts().singleOrNull { it.first == book.id && it.second.id == conflict.id }?.second
        // The conflict is read again and must equal the one the user saw; otherwise nothing is
        // settled.
        if (current != conflict) throw ContactSourceConflictChanged()
        val remote = conflict.remote
        if (useRemote) {
            if (remote == null) {
                // Taking the server's deletion removes the card and what was last seen.
                store.markDeleted(setOf(CONTACT_TYPE to conflict.id, LOCAL_RESOURCE_TYPE to conflict.id))
            } else {
                store.edit(CONTACT_TYPE, conflict.id, cardPayload(book.id, VCardDocument(remote.vcard)))
                saveResource(conflict.id, remote)
            }
        } else if (remote == null) {
            // The server no longer has the card: the local one is written anew.
            store.markDeleted(setOf(LOCAL_RESOURCE_TYPE to conflict.id))
            // Both sides deleted: the card is dropped too.
            if (conflict.local == null) store.markDeleted(setOf(CONTACT_TYPE to conflict.id))
        } else {
            // The server's version becomes the one the local card is written over.
            saveResource(conflict.id, CardDavContact(remote.href, remote.etag, ""))
        }
        // The conflict record goes last, after the outcome is stored.
        store.markDeleted(setOf(LOCAL_CONFLICT_TYPE to conflict.id))
    }


    // Links of books to device contact sources and the mappings of their contacts
    // (`contact.source-link`, `contact.source-mapping`), synchronized with their book; a source
    // card that changed beside its book contact is kept as `local.contact.source-conflict` (book
    // id, link id, source contact key, source revision, card). A record counts as confirmed once
    // the cloud acknowledged it, or at once in a book that is not synchronized.

    /** Held while device sources and transfers reconcile the links of this repository. */
    val linkedSourceSyncMutex = Mutex()

    /**
     * A record counts as confirmed when it is not synchronized, or when the cloud has acknowledged
     * it (not dirty).
     */
    private fun CollectionRecord.confirmedHere() = !enabled || !dirty

    private suspend fun sourceLinkRecords(): List<CollectionRecord> =
        store.snapshot().records.filter { it.type == CONTACT_SOURCE_LINK_TYPE && !it.deleted }

    suspend fun contactSourceLinks(bookId: String? = null): List<ContactSourceLink> = sourceLinkRecords()
        .map { ContactSourceLink.decode(it.id, it.payload) }.filter { bookId == null || it.bookId == bookId }

    /** The CardDAV collection the device source [sourceKey] of [deviceKey] was assigned to, if any. */
    suspend fun contactCardDavOrigin(deviceKey: String, sourceKey: String): ContactCardDavOrigin? =
        store.snapshot().records.cardDavOrigins().firstOrNull { it.deviceKey == deviceKey && it.sourceKey == sourceKey }

    /** Device source links that no CardDAV collection has been assigned to yet. */
    suspend fun unclassifiedContactSourceLinks(): List<ContactSourceLink> =
        contactSourceLinks().filter { !it.isCardDav && contactCardDavOrigin(it.deviceKey, it.sourceKey) == null }

    /** The links of [bookId] whose book still stands. */
    suspend fun configuredContactSourceLinks(bookId: String): List<ContactSourceLink> =
        if (books().none { it.id == bookId }) emptyList() else contactSourceLinks(bookId)

    suspend fun contactSourceLinksForDevice(deviceKey: String): List<ContactSourceLink> {
        val books = books().map { it.id }.toSet()
        return contactSourceLinks().filter { it.deviceKey == deviceKey && it.bookId in books }
    }

    suspend fun configuredContactSourcesForDevice(deviceKey: String): List<ContactSourceLink> = contactSourceLinksForDevice(deviceKey)

    /**
     * A device source may be linked to only one book of this repository; CardDAV and read-only
     * books take no links.
     */
    suspend fun createContactSourceLink(bookId: String, deviceKey: String, sourceKey: String, label: String, bidirectional: Boolean = true): ContactSourceLink {
        val book = books().single { it.id == bookId }
        check(book.source == null && book.writable) { "contacts.book_read_only" }
        // The error names the other book, or the link's label when that book is gone.
        contactSourceLinks().firstOrNull { it.deviceKey == deviceKey && it.sourceKey == sourceKey }?.let { existing ->
            throw DuplicateContactSync(books().firstOrNull { it.id == existing.bookId }?.name ?: existing.label)
        }
        val link = ContactSourceLink(newCalendarRecordId(), bookId, deviceKey, sourceKey, label, bidirectional)
        // The link travels to the cloud only when its book is synchronized.
        store.insertNew(listOf(CollectionRecord(CONTACT_SOURCE_LINK_TYPE, link.id, link.encode(), enabled = book.synchronized)))
        return link
    }

    /** The name of another book already linked to the same device source, if any. */
    suspend fun duplicateContactSource(link: ContactSourceLink): String? {
        val other = contactSourceLinks().firstOrNull { it.id != link.id && it.deviceKey == link.deviceKey && it.sourceKey == link.sourceKey }
            ?: return null
        return books().firstOrNull { it.id == other.bookId }?.name ?: other.label
    }

    /** Whether the link's book is synchronized, so its creations wait for the cloud. */
    suspend fun contactSourceNeedsCloud(link: ContactSourceLink): Boolean =
        books().firstOrNull { it.id == link.bookId }?.synchronized ?: false

    /** Changes the direction of an unchanged link; false when it changed meanwhile. */
    suspend fun setContactSourceBidirectional(link: ContactSourceLink, enabled: Boolean): Boolean {
        // False, not an exception, when the link is gone or differs from [link].
        val record = sourceLinkRecords().singleOrNull { it.id == link.id } ?: return false
        if (ContactSourceLink.decode(record.id, record.payload) != link) return false
        return store.replacePayloadIfUnchanged(record, link.copy(bidirectional = enabled).encode())
    }

    /** Removes an unchanged link with its mappings and source conflicts. */
    suspend fun removeContactSourceLink(link: ContactSourceLink): Boolean = store.markDeletedMatching { records ->
        val record = records.singleOrNull { it.type == CONTACT_SOURCE_LINK_TYPE && it.id == link.id && !it.deleted }
        // A link whose record is in conflict with the cloud is not removed.
        if (record == null || record.conflict != null || ContactSourceLink.decode(record.id, record.payload) != link) return@markDeletedMatching null
        val mappings = records.filter { it.type == CONTACT_SOURCE_MAPPING_TYPE && !it.deleted && ContactSourceMapping.decode(it.payload).linkId == link.id }
        val conflicts = records.filter { it.type == LOCAL_SOURCE_CONFLICT_TYPE && !it.deleted && fields(it.payload, 5)[1] == link.id }
        (mappings + conflicts + record).map { it.type to it.id }.toSet()
    }

    /** Whether the removal of [link] is settled (acknowledged by the cloud for a synchronized book). */
    suspend fun contactSourceRemovalConfirmed(link: ContactSourceLink): Boolean =
        store.snapshot().records.singleOrNull { it.type == CONTACT_SOURCE_LINK_TYPE && it.id == link.id }
            ?.let { it.deleted && it.confirmedHere() } ?: true

    private suspend fun mappingRecords(linkId: String? = null): List<Pair<CollectionRecord, ContactSourceMapping>> =
        store.snapshot().records.filter { it.type == CONTACT_SOURCE_MAPPING_TYPE && !it.deleted }
            .map { it to ContactSourceMapping.decode(it.payload) }.filter { linkId == null || it.second.linkId == linkId }

    suspend fun contactSourceMappings(link: ContactSourceLink): List<ContactSourceMapping> = mappingRecords(link.id).map { it.second }

    /** The mappings of [bookId] whose source card changed beside the book contact, or whose records conflict. */
    suspend fun conflictedSourceMappings(bookId: String): List<ContactSourceMapping> {
        val records = store.snapshot().records
        val conflicts = records.filter { it.type == LOCAL_SOURCE_CONFLICT_TYPE && !it.deleted }.map { it.id }.toSet()
        val cards = records.filter { it.type == CONTACT_TYPE && !it.deleted && it.conflict != null }.map { it.id }.toSet()
        return mappingRecords().filter { (record, mapping) ->
            mapping.bookId == bookId && (record.id in conflicts || record.conflict != null || mapping.contactId in cards)
        }.map { it.second }
    }

    internal suspend fun saveMapping(mapping: ContactSourceMapping, replaced: ContactSourceMapping? = null): Boolean {
        // No book, no write: false.
        val synchronized = books().firstOrNull { it.id == mapping.bookId }?.synchronized ?: return false
        var saved = false
        store.editBatch { records ->
            val current = records.filter { it.type == CONTACT_SOURCE_MAPPING_TYPE && !it.deleted }.associateBy { it.id }
            // The mapping being replaced must still be stored exactly as [replaced].
            if (replaced != null && current[replaced.id]?.let { ContactSourceMapping.decode(it.payload) } != replaced) return@editBatch emptyList()
            val link = records.singleOrNull { it.type == CONTACT_SOURCE_LINK_TYPE && it.id == mapping.linkId && !it.deleted }
            // Nothing is saved when the link is gone or the target mapping is in conflict.
            if (link == null || current[mapping.id]?.conflict != null) return@editBatch emptyList()
            // [saved] is only set once the checks pass and records are written.
            saved = true
            // When the replacement has another id, the old mapping is deleted in the same batch.
            listOfNotNull(
                replaced?.takeIf { it.id != mapping.id }?.let { CollectionRecord(CONTACT_SOURCE_MAPPING_TYPE, it.id, it.encode(), deleted = true) },
                CollectionRecord(CONTACT_SOURCE_MAPPING_TYPE, mapping.id, mapping.encode(), enabled = synchronized),
            )
        }
        return saved
    }

    /** Drops reservations that are still unchanged (no source contact was written for them). */
    suspend fun releaseUnstartedContactCreations(claims: List<ContactSourceMapping>) {
        store.markDeletedMatching { records ->
            val ids = claims.filter { it.pendingCreation }.map { it.id }.toSet()
            // Only pending creations still equal to their claim are dropped; any claim that
            // changed stays.
            records.filter { it.type == CONTACT_SOURCE_MAPPING_TYPE && !it.deleted && it.id in ids && ContactSourceMapping.decode(it.payload) in claims }
                .map { it.type to it.id }.toSet()
        }
    }

    /** The ids of the reservations of [link] that are confirmed, so no other device creates the same contact. */
    suspend fun confirmedLinkedContactCreations(link: ContactSourceLink): Set<String> =
        mappingRecords(link.id).filter { (record, mapping) -> mapping.pendingCreation && mapping.included && record.conflict == null && record.confirmedHere() }
            .map { it.second.id }.toSet()

    /** Ties a reservation to the source contact [sourceKey] that was created for it as [card]. */
    suspend fun completeLinkedContactCreation(link: ContactSourceLink, claim: ContactSourceMapping, sourceKey: String, card: VCardDocument, sim: Boolean): Boolean {
        if (!claim.pendingCreation || claim.linkId != link.id) return false
        // One source contact belongs to at most one confirmed mapping of a link.
        if (contactSourceMappings(link).any { it.confirmed && it.sourceContactKey == sourceKey }) return false
        // The source revision is derived from the created card's text.
        return saveMapping(claim.copy(sourceContactKey = sourceKey, sourceRevision = importedVCardUid(card.raw)), claim)
    }

    /** Records a book contact written to the source: both revisions move on, unless the mapping changed. */
    suspend fun confirmLinkedContactWrite(link: ContactSourceLink, mapping: ContactSourceMapping, contactRevision: String, sourceRevision: String): Boolean {
        if (mapping.linkId != link.id) return false
        val contact = contacts(link.bookId).singleOrNull { it.id == mapping.contactId } ?: return false
        // The contact changed after it was written, so the write no longer stands for it.
        if (importedVCardUid(contact.card.raw) != contactRevision) return false
        return saveMapping(mapping.copy(contactRevision = contactRevision, sourceRevision = sourceRevision), mapping)
    }

    internal suspend fun saveSourceConflict(mapping: ContactSourceMapping, revision: String, card: VCardDocument) {
        // Field order: book id, link id, source contact key, revision, card. Removal reads the
        // link id at index 1.
        store.edit(LOCAL_SOURCE_CONFLICT_TYPE, mapping.id, CollectionFields.encode(mapping.bookId, mapping.linkId, mapping.sourceContactKey, revision, card.raw))
    }

    /** Where the contact [contactId] of [bookId] stands in the linked sources of its book. */
    suspend fun linkedContactLocations(bookId: String, contactId: String): List<ContactLinkedLocation> {
        val records = store.snapshot().records
        val conflicts = conflictedSourceMappings(bookId).map { it.id }.toSet()
        val dirty = records.filter { it.type == CONTACT_SOURCE_MAPPING_TYPE && !it.deleted && !it.confirmedHere() }.map { it.id }.toSet()
        // Mappings of this contact grouped by link; a link without any gets an empty list.
        val mappings = mappingRecords().map { it.second }.filter { it.contactId == contactId }.groupBy { it.linkId }
        return configuredContactSourceLinks(bookId).withDisplayLabels().map { (link, label) ->
            val own = mappings[link.id].orEmpty()
            // A location is pending while a creation is reserved or one of its mappings is not yet
            // confirmed.
            ContactLinkedLocation(link, label, own, own.any { it.id in conflicts }, own.any { it.pendingCreation || it.id in dirty })
        }
    }

    /** Includes or excludes a contact in one linked source; false when [location] is no longer current. */
    suspend fun setLinkedContactLocationIncluded(location: ContactLinkedLocation, contactId: String, included: Boolean): Boolean {
        val current = linkedContactLocations(location.link.bookId, contactId).singleOrNull { it.link.id == location.link.id } ?: return false
        // The link and its mappings must be as the caller saw them.
        if (current.link != location.link || current.mappings != location.mappings) return false
        val selection = ContactSourceMapping.unassignedSelection(location.link, contactId, included)
        // An existing mapping with the selection's id is replaced only while unchanged.
        return saveMapping(selection, location.mappings.firstOrNull { it.id == selection.id })
    }

    // The contact records a transfer reads from and the confirmations it waits for: a card or a
    // removal is confirmed once the cloud acknowledged it (synchronized book) and, in a CardDAV
    // book, once the server holds it or no longer does.

    /** The stored contact records of [bookId] by contact id. */
    suspend fun transferRecords(bookId: String): Map<String, CollectionRecord> =
        store.snapshot().records.filter { it.type == CONTACT_TYPE && !it.deleted && contactFields(it.payload)[1] == bookId }.associateBy { it.id }

    /** Removes a transferred contact whose record is still [record]. */
    suspend fun removeTransferred(book: AddressBook, record: CollectionRecord): Boolean {
        check(book.writable) { "contacts.book_read_only" }
        // The record must be a contact of [book].
        require(record.type == CONTACT_TYPE && contactFields(record.payload)[1] == book.id)
        return store.markDeletedIfUnchanged(record)
    }

    suspend fun confirmedTransferContacts(bookId: String): Map<String, VCardDocument> {
        val records = store.snapshot().records
        val hasSource = records.any { it.type == LOCAL_SOURCE_TYPE && it.id == bookId && !it.deleted }
        val resources = records.filter { it.type == LOCAL_RESOURCE_TYPE && !it.deleted }.associateBy { it.id }
        // In a CardDAV book a card is confirmed only when the server's last-seen vCard equals it.
        return records.filter {
            it.type == CONTACT_TYPE && !it.deleted && it.conflict == null && it.confirmedHere() && contactFields(it.payload)[1] == bookId &&
                (!hasSource || resources[it.id]?.let { resource -> fields(resource.payload, 3)[2] == contactFields(it.payload)[2] } == true)
        }.associate { it.id to VCardDocument(contactFields(it.payload)[2]) }
    }

    suspend fun confirmedTransferCards(bookId: String): List<VCardDocument> = confirmedTransferContacts(bookId).values.toList()

    /** How many of the removed contacts [ids] of [bookId] are confirmed gone. */
    suspend fun confirmedTransferRemovals(bookId: String, ids: Set<String>): Int {
        val records = store.snapshot().records
        val resources = records.filter { it.type == LOCAL_RESOURCE_TYPE && !it.deleted }.map { it.id }.toSet()
        return records.count {
            // A removal is confirmed once it is confirmed here and no resource is left, i.e. the
            // server delete is done.
            it.type == CONTACT_TYPE && it.id in ids && it.deleted && it.confirmedHere() && it.id !in resources && contactFields(it.payload)[1] == bookId
        }
    }

    // Only books, cards, the source links with their mappings and the CardDAV origins travel to the cloud; local.*
    // records (connections, server state, conflicts) stay on this device. Enabled (synchronized)
    // records are pushed.
    private val cloudSynchronizer = CollectionSynchronizer(store, setOf(ADDRESS_BOOK_TYPE, CONTACT_TYPE, CONTACT_SOURCE_LINK_TYPE, CONTACT_SOURCE_MAPPING_TYPE, CONTACT_CARDDAV_ORIGIN_TYPE))

    /** Exchanges the synchronized books and their contacts with the cloud through [transport]. */
    suspend fun synchronize(transport: CollectionTransport): CollectionSyncResult = cloudSynchronizer.synchronize(transport)

    /** Refuses a record from the cloud that is no valid book or card. */
    fun validateRemote(record: MorgaSyncRecord, payload: String) {
        // Deletions carry no payload to check.
        if (record.deleted) return
        when (record.type) {
            ADDRESS_BOOK_TYPE -> bookFields(payload)
            CONTACT_TYPE -> VCardDocument(contactFields(payload)[2]).validate()
            CONTACT_SOURCE_LINK_TYPE -> ContactSourceLink.decode(record.id, payload)
            CONTACT_SOURCE_MAPPING_TYPE -> ContactSourceMapping.decode(payload)
            CONTACT_CARDDAV_ORIGIN_TYPE -> ContactCardDavOrigin.decode(payload)
            else -> throw IllegalArgumentException("Ungültiger Adressbuchspeicher.")
        }
    }

    /**
     * A book without a stored source gives the empty token.
     */
    private suspend fun sourceToken(bookId: String): String =
        store.snapshot().records.singleOrNull { it.type == LOCAL_SOURCE_TYPE && it.id == bookId && !it.deleted }
            ?.let { decodeSource(it.payload).second }.orEmpty()

    private suspend fun saveResource(id: String, card: CardDavContact) {
        store.edit(LOCAL_RESOURCE_TYPE, id, resourcePayload(card))
    }

    private suspend fun saveConflict(id: String, bookId: String, href: String, remote: CardDavContact?) {
        // The server's href wins when there is a server card; the last field is "1" or "0" for
        // whether it exists.
        store.edit(
            LOCAL_CONFLICT_TYPE, id,
            CollectionFields.encode(bookId, remote?.href ?: href, remote?.etag.orEmpty(), remote?.vcard.orEmpty(), if (remote != null) "1" else "0"),
        )
    }

    /**
     * Copies [card] (a held contact that moved to another collection, under a new UID) into [book]
     * as a new contact, only while the store still holds the records of [expected].
     */
    internal suspend fun copyHeldContact(expected: CollectionSnapshot, book: CollectionRecord, card: VCardDocument): ContactImportResult {
        // Throws when [book] is not a standing book of this repository.
        val enabled = books().single { it.id == book.id }.synchronized
        val added = store.insertNew { current ->
            require(current == expected.records) { "Die Kontakte wurden inzwischen geändert. Bitte erneut vergleichen." }
            listOf(CollectionRecord(CONTACT_TYPE, newCalendarRecordId(), cardPayload(book.id, card), enabled = enabled))
        }
        return ContactImportResult(added, 0, 0)
    }


    // CardDAV origins (`contact.carddav-origin`): which CardDAV collection a book (direct origin)
    // or a device contact source comes from, kept in the account's repository so every device of
    // the account sees them; enabled records travel to the cloud.

    /** The origins of books, with the flag of their book when it stands in this repository. */
    suspend fun directCardDavOrigins(): List<ContactCardDavOrigin> = store.snapshot().records.directCardDavOrigins()

    /** Records that the device source [sourceKey] of [deviceKey] comes from the collection at [url]. */
    suspend fun assignContactCardDavOrigin(deviceKey: String, sourceKey: String, label: String, url: String): ContactCardDavOrigin =
        saveCardDavOrigin(ContactCardDavOrigin(cardDavCollectionIdentity(url), label, deviceKey = deviceKey, sourceKey = sourceKey), true)

    /** Records the collection of the CardDAV book [book] (of this or another repository) as its direct origin. */
    suspend fun registerDirectCardDavOrigin(book: AddressBook, enabled: Boolean): ContactCardDavOrigin =
        saveCardDavOrigin(ContactCardDavOrigin(cardDavCollectionIdentity(requireNotNull(book.source).url), book.name, bookId = book.id), enabled)

    private suspend fun saveCardDavOrigin(origin: ContactCardDavOrigin, enabled: Boolean): ContactCardDavOrigin {
        // The origin's own id is the record id, so a second assignment for the same origin
        // overwrites the first.
        store.edit(CONTACT_CARDDAV_ORIGIN_TYPE, origin.id, origin.encode())
        store.enable(CONTACT_CARDDAV_ORIGIN_TYPE, setOf(origin.id), enabled)
        return origin
    }

    /**
     * Fails with [DuplicateContactSync] when a book other than [bookId] (here or on another device
     * of the account) already connects the collection of [source].
     */
    suspend fun checkCardDavConnection(source: AddressBookSource, bookId: String? = null) {
        val collection = cardDavCollectionIdentity(source.url)
        // With [bookId] null, every book that connects the collection counts as a duplicate.
        directCardDavOrigins().firstOrNull { it.collection == collection && it.bookId != bookId }
            ?.let { throw DuplicateContactSync(it.label) }
    }

    // Contact source settings (LocalContactSourceSettings): a source chosen for another book of this
    // repository carries its earlier link [previous] over, with its id and so its mappings.
    suspend fun createContactSourceLink(
        bookId: String, deviceKey: String, sourceKey: String, label: String, bidirectional: Boolean,
        previous: ContactSourceLink?,
    ): ContactSourceLink {
        // Without an earlier link this is a plain creation.
        if (previous == null) return createContactSourceLink(bookId, deviceKey, sourceKey, label, bidirectional)
        val book = books().single { it.id == bookId }
        check(book.source == null && book.writable) { "contacts.book_read_only" }
        // Only a link other than [previous] counts as a duplicate, because [previous] is the one
        // being moved.
        contactSourceLinks().firstOrNull { it.id != previous.id && it.deviceKey == deviceKey && it.sourceKey == sourceKey }?.let { other ->
            throw DuplicateContactSync(books().firstOrNull { it.id == other.bookId }?.name ?: other.label)
        }
        val record = sourceLinkRecords().singleOrNull { it.id == previous.id }
        // The earlier link must still be stored exactly as [previous].
        check(record != null && ContactSourceLink.decode(record.id, record.payload) == previous) { "contacts.migration_source_changed" }
        val link = ContactSourceLink(previous.id, bookId, deviceKey, sourceKey, label, bidirectional)
        // The id is kept, so the mappings of [previous] stay with the moved link.
        check(store.replacePayloadIfUnchanged(record, link.encode())) { "contacts.migration_source_changed" }
        // The synchronization flag follows the new book.
        store.enable(CONTACT_SOURCE_LINK_TYPE, setOf(link.id), book.synchronized)
        return link
    }

    companion object {
        const val LOCAL = "local"
        const val LOCAL_OWNER = LOCAL

        /** The fields of a payload, which must be exactly [count]. */
        fun fields(payload: String, count: Int): List<String> =
            CollectionFields.decode(payload).also { require(it.size == count) { "Ungültiger Adressbuchspeicher." } }

        /** Format tag and name of an address book record. */
        fun bookFields(payload: String): List<String> =
            fields(payload, 2).also { require(it[0] in setOf(BOOK_FORMAT, PUBLICATION_FORMAT, PAUSED_PUBLICATION_FORMAT)) { "Ungültiger Adressbuchspeicher." } }

        /** Format tag, book id and vCard of a contact record. */
        fun contactFields(payload: String): List<String> =
            fields(payload, 3).also { require(it[0] == CARD_FORMAT) { "Ungültiger Adressbuchspeicher." } }

        /** The book a record belongs to: its own id for a book, the book field for a contact. */
        fun childBookId(type: String, payload: String): String? = when (type) {
            // Every type but a contact gives null, address books included.
            CONTACT_TYPE -> contactFields(payload)[1]
            else -> null
        }

        internal fun bookPayload(name: String) = CollectionFields.encode(BOOK_FORMAT, name)

        internal fun cardPayload(bookId: String, card: VCardDocument) = CollectionFields.encode(CARD_FORMAT, bookId, card.raw)

        private fun resourcePayload(card: CardDavContact) = CollectionFields.encode(card.href, card.etag, card.vcard)

        /**
         * Eight fields in a fixed order that [decodeSource] reads by position; the token is last.
         */
        private fun sourcePayload(source: AddressBookSource, token: String) = CollectionFields.encode(
            SOURCE_FORMAT, source.url, source.username, source.password, source.writable.toString(),
            source.preferredVCardVersion.orEmpty(), source.syncIntervalMinutes.toString(), token,
        )

        private fun decodeSource(payload: String): Pair<AddressBookSource, String> {
            val fields = fields(payload, 8)
            require(fields[0] == SOURCE_FORMAT) { "Ungültiger Adressbuchspeicher." }
            // The writable flag must be exactly "true" or "false" and the interval an integer,
            // otherwise decoding throws. An empty preferred version becomes null.
            return AddressBookSource(
                fields[1], fields[2], fields[3], fields[4].toBooleanStrict(),
                fields[5].ifEmpty { null }, fields[6].toInt(),
            ) to fields[7]
        }
    }
}
