/*
 * Synchronizes one hosted DAV address book with an encrypted private sync store and a local
 * contact repository. `synchronize` first finishes recovered operations and pulls the private
 * records, decrypting them and caching them with their sync revision, the contacts that departed,
 * and the local book record. It then reads the paged DAV resource state against that revision,
 * receives pending DAV resources or reports them as conflicts, and publishes local cards that
 * differ from their resource or baseline. Each DAV operation follows one order: build a pending
 * operation, make it durable with `begin`, send it, then call `recover` so `finishRecovered`
 * acknowledges it and pulls again. The resolve, discard and copy methods pull again and require
 * the reviewed conflict to still match before they act.
 */
package de.teltedex.caldavmail.domain

import androidx.compose.runtime.internal.StabilityInferred

/**
 * The constructor takes four callbacks. `begin` turns a pending operation into the durability
 * passed with each DAV call. `recover` is handed `finishRecovered` as its callback. `commit` wraps
 * every local store write. `guard` is called before and after each commit body and at the start of
 * each pull and publish.
 */
class MorgaHostedDavContacts(
    val collection: MorgaOwnedCollection,
    private val session: MorgaCloudSession,
    private val key: String,
    private val service: MorgaCloudService,
    private val resources: MorgaHostedDavResources,
    val repository: AddressBookRepository,
    private val begin: suspend (MorgaDavPendingOperation) -> MorgaHostedDavDurability,
    private val recover: suspend (suspend (MorgaDavPendingOperation, MorgaDavOperationReceipt) -> Unit) -> Unit,
    private val commit: suspend (suspend () -> Unit) -> Unit,
    private val guard: suspend () -> Unit
) {
    /**
     * Last pulled private records, keyed by type and id. `pullPrivate` rebuilds this map from the
     * previous entries plus the new pages, minus departed contacts, and swaps it in only after its
     * commit succeeds.
     */
    private val privateRows = linkedMapOf<Pair<String, String>, MorgaSyncRecord>()
    /**
     * Null until the first pull, which then starts after revision 0. `pending` and
     * `snapshotConflict` require it to be set, and `current` requires every DAV page to report
     * exactly this value.
     */
    private var syncRevision: Long? = null
    /**
     * Departures from the latest checkpoint, keyed by contact id and replaced on every pull.
     * `pullPrivate` refuses to continue if departures are known but the server stops tracking
     * relocation.
     */
    private val departures = linkedMapOf<String, CollectionDeparture>()
    /**
     * Local record of this collection's own address book, re-read after each pull. `copyMoved`
     * requires it to equal the book in its pre-pull snapshot.
     */
    private var copyBook: CollectionRecord? = null

    init {
        // Construction fails with IllegalArgumentException unless the collection is a live,
        // DAV-enabled address book of origin morga and the repository is scoped to the session
        // user.
        require(
            collection.kind == "addressbook" && collection.origin == "morga" &&
                collection.davEnabled && !collection.deleted
        )
        require(repository.scope == session.userId)
    }

    // Name of the linked copy book, unless that book is deleted or in conflict.
    private fun copyBookName(): String? =
        copyBook?.takeUnless { it.deleted || it.conflict != null }?.let {
            // Field 1 of the book payload is used as the book name. `copyMoved` returns the same
            // field as the copy target.
            AddressBookRepository.bookFields(it.payload)[1]
        }

    // Deleted cards with an empty payload no longer name their book and are treated as belonging to it.
    internal fun belongsToBook(row: CollectionRecord): Boolean =
        row.type == "contact.card" &&
            (row.payload.isEmpty() && row.deleted ||
                AddressBookRepository.childBookId(row.type, row.payload) == collection.id)


    /**
     * Runs four passes over one pull and one DAV state read: departed contacts, pending DAV
     * resources, departures still held locally, and local cards to publish. It returns the publish
     * and receive counts with the collected conflicts.
     */
    suspend fun synchronize(): MorgaDavContactSyncResult {
        // Operations left unfinished by an earlier run are acknowledged and pulled first, so the
        // caches read below already include them.
        recover { operation, receipt -> finishRecovered(operation, receipt) }
        pullPrivate()
        var states = current()
        val conflicts = mutableListOf<MorgaDavContactConflict>()
        var received = 0
        var published = 0
        // Resources bound to contacts that left this book: retire them once the local copy is gone,
        // otherwise report the move as a conflict.
        for (state in states.filter { value ->
            value.records.any { it.type == "contact.card" && departures.containsKey(it.id) }
        }) {
            // The filter only picks resources that bind a departed card. `single` throws if such a
            // resource binds more than one record.
            val id = state.records.single().id
            val local = repository.store.snapshot().records.singleOrNull { it.id == id && belongsToBook(it) }
            // Retiring needs three conditions: no pending DAV change, a confirmed departure, and
            // no copy left in this book. If the local card still exists, for example, the move
            // becomes a collection_moved conflict instead.
            if (!state.pending && state.hasConfirmedDeparture(departures) && local == null) {
                val pending = pending("publish", state.uri, state.revision, emptyList())
                val durable = begin(pending)
                resources.operations().retireMoved(
                    pending.id,
                    pending.uri,
                    pending.expectedDavRevision,
                    pending.expectedSyncRevision,
                    durable,
                )
                // `finishRecovered` handles this publish action with no sent records, so it only
                // pulls the private records again.
                recover { operation, receipt -> finishRecovered(operation, receipt) }
                // Retiring is counted as a publish, so the DAV state is re-read before the publish
                // loop.
                published += 1
            } else {
                conflicts += snapshotConflict(
                    state = state,
                    id = id,
                    local = local,
                    privateRow = null,
                    remote = rawCard(resources.resource(state.uri, state.revision)),
                    reason = "collection_moved",
                )
            }
        }
        // Only resources flagged pending are received here. `resolve` likewise requires the flag
        // before it receives.
        for (state in states.filter { it.pending }) {
            // Resources bound to departed contacts were already handled by the first loop.
            if (state.records.none { departures.containsKey(it.id) }) {
                val value = candidate(state, states)
                val conflict = conflict(value)
                if (conflict == null) {
                    // A null resolution makes `receive` take the remote card, or a deletion when
                    // the resource is deleted.
                    receive(value, null)
                    received += 1
                } else {
                    conflicts += conflict
                }
            }
        }
        // Writes above pulled again and moved `syncRevision`, and `current` would reject pages
        // read against an older revision.
        if (received > 0 || published > 0) states = current()
        // Departed contacts still present locally are reported unless already in conflict.
        for (departure in departures.values) {
            val local = repository.store.snapshot().records
                .singleOrNull { it.id == departure.id && belongsToBook(it) } ?: continue
            if (conflicts.none { it.contactId == departure.id }) {
                // No DAV resource is bound here, so the conflict uses a placeholder state at the
                // default URI, revision 0, with no records.
                conflicts += snapshotConflict(
                    state = MorgaDavResourceState(
                        uri = "${local.id}.vcf",
                        revision = 0,
                        deleted = false,
                        contentHash = null,
                        etag = null,
                        pending = false,
                        records = emptyList(),
                    ),
                    id = local.id,
                    local = local,
                    privateRow = null,
                    remote = null,
                    reason = "collection_moved",
                )
            }
        }
        // Contacts already in conflict are skipped by the publish loop below.
        val blocked = conflicts.map(MorgaDavContactConflict::contactId).toHashSet()
        // A remote UID involved in a collision blocks every live local card carrying that UID,
        // even under another id.
        val blockedUids = conflicts
            .filter { it.reason == "uid_collision" }
            .mapNotNull { it.remote?.uid }
            .toHashSet()
        val snapshot = repository.store.snapshot()
        val localContacts = snapshot.records.filter {
            belongsToBook(it)
        }
        // UIDs shared by two or more live local cards. Each such card is reported as uid_collision
        // and not published, so cards a and b with the same UID both get a conflict.
        val duplicateLocalUids = localContacts
            .filterNot { it.deleted }
            .groupBy { card(it.payload).uid }
            .filterValues { it.size > 1 }
            .keys
        for (local in localContacts) {
            // Cards holding an unresolved cloud conflict are never published.
            if (local.id in blocked || local.conflict != null) continue
            if (!local.deleted && card(local.payload).uid in blockedUids) continue
            val direct = states.filter { state ->
                state.records.any { it.type == "contact.card" && it.id == local.id }
            }
            // Several deleted resources may bind the same card, but at most one live one.
            require(direct.count { !it.deleted } <= 1) { "Mehrdeutige DAV-Kontaktbindung." }
            // The remote is picked in this order: the live binding, else the only (deleted)
            // binding, else an unbound, settled, deleted resource at "<id>.vcf". Card x with no
            // binding but a deleted x.vcf therefore publishes against that tombstone.
            val remote = direct.firstOrNull { !it.deleted }
                ?: direct.singleOrNull()
                ?: states.singleOrNull { state ->
                    state.uri == "${local.id}.vcf" && state.deleted && !state.pending && state.records.isEmpty()
                }
            // A pending DAV change must be received before the card can be published over it.
            if (remote?.pending == true) continue
            // A deleted card with no DAV resource has nothing to retire.
            if (local.deleted && remote == null) continue
            val localBase = privateRows["contact.card" to local.id]
            if (!local.deleted && card(local.payload).uid in duplicateLocalUids) {
                // A placeholder state lets the conflict be reported even when no resource exists.
                val placeholder = remote ?: MorgaDavResourceState(
                    uri = "${local.id}.vcf",
                    revision = 0,
                    deleted = false,
                    contentHash = null,
                    etag = null,
                    pending = false,
                    records = emptyList(),
                )
                conflicts += snapshotConflict(
                    state = placeholder,
                    id = local.id,
                    local = local,
                    privateRow = localBase,
                    remote = remote?.let { rawCard(resources.resource(it.uri, it.revision)) },
                    reason = "uid_collision",
                )
                continue
            }
            // A deleted card has no raw text, so the content check below depends only on the
            // deletion flags.
            val raw = if (local.deleted) null else card(local.payload).raw
            // Content matches when the remote exists, its deletion flag equals the local one, and
            // for live cards the remote hash equals the plaintext hash of the local raw text. A
            // deleted local card with a deleted remote therefore matches.
            val sameContent = remote != null &&
                remote.deleted == local.deleted &&
                (raw == null || remote.contentHash == service.plaintextHash(raw))
            // The bound revision must equal the private baseline revision. If both are absent they
            // count as equal, but sameContent is then false, so the card is still published.
            val baselineAligned = remote?.records?.singleOrNull()?.boundRevision == localBase?.revision
            // The card is skipped only when content, baseline and the dirty flag all show nothing
            // to send.
            if (sameContent && baselineAligned && !local.dirty) continue
            publish(local, localBase, remote)
            published += 1
        }
        return MorgaDavContactSyncResult(published, received, conflicts)
    }


    // Drops the local copy of a moved contact and takes the refreshed collection record instead.
    suspend fun discardMovedLocal(reviewed: MorgaDavContactConflict) {
        // Only conflicts flagged as locally discardable can be handled here.
        require(reviewed.canDiscardLocal)
        // The refreshed review must still find the local card, which is then handed to the store
        // as the expected record to discard.
        val expected = requireNotNull(refreshMovedReview(reviewed).second)
        commit {
            guard()
            // `getValue` throws if the departure vanished during the refresh pull. The departure
            // is applied with the discard mapped to the expected record.
            repository.store.receiveBatch(
                emptyList(),
                departures = listOf(departures.getValue(reviewed.contactId)),
                belongsToScope = ::belongsToBook,
                discardedDepartures = mapOf("contact.card" to reviewed.contactId to expected),
            )
            guard()
        }
    }

    // Retires the DAV copy of a moved contact once its departure is confirmed, then syncs again.
    suspend fun discardMovedDav(reviewed: MorgaDavContactConflict): MorgaDavContactSyncResult {
        // Only a current collection_moved conflict on this collection and key epoch, flagged as
        // DAV-discardable, is accepted.
        require(
            reviewed.collectionId == collection.id &&
                reviewed.epoch == collection.keyEpoch &&
                reviewed.reason == "collection_moved" &&
                reviewed.canDiscardDav
        )
        val state = refreshMovedReview(reviewed).first
        // The departure is checked again on the refreshed state, because the pull inside the
        // refresh may have replaced it.
        require(state.hasConfirmedDeparture(departures))
        // The retire uses the pending operation built from the refreshed state's URI and revision,
        // with no sent records.
        val operation = pending("publish", state.uri, state.revision, emptyList())
        val durable = begin(operation)
        resources.operations().retireMoved(
            operation.id,
            operation.uri,
            operation.expectedDavRevision,
            operation.expectedSyncRevision,
            durable,
            discardPending = true,
        )
        recover { operation, receipt -> finishRecovered(operation, receipt) }
        // A full sync follows, so the returned result reflects the state after the retire.
        return synchronize()
    }


    /**
     * Given a reviewed receive operation and its receipt, this pull also verifies the acknowledged
     * revisions and records the chosen bindings and departure acknowledgements.
     */
    private suspend fun pullPrivate(reviewedPull: MorgaDavPendingOperation? = null, acknowledgementResult: MorgaDavOperationReceipt? = null) {
        guard()
        val pulled = mutableListOf<MorgaSyncRecord>()
        // Pulls are incremental, starting after the last stored sync revision.
        var after = syncRevision ?: 0L
        // The first page fixes the sync revision, and later pages are requested against it so that
        // all pages describe one snapshot.
        var current: Long? = null
        var relocationTracking: Boolean? = null
        do {
            val page = resources.records(after = after, expectedSyncRevision = current)
            // The relocation-tracking flag must be the same on every page.
            require(relocationTracking == null || relocationTracking == page.relocationTracking)
            relocationTracking = page.relocationTracking
            current = page.syncRevision
            pulled += page.records
            // At most 100000 records are accepted, and no type and id pair may repeat across
            // pages.
            require(
                pulled.size <= 100000 &&
                    pulled.map { it.type to it.id }.distinct().size == pulled.size
            )
            after = page.nextAfter
        } while (page.hasMore)
        val records = pulled.map { record ->
            require(record.type in PRIVATE_TYPES && record.formatVersion == 1)
            // Tombstones must carry no cipher and are passed on with deleted = true.
            if (record.deleted) {
                require(record.cipher == null)
                return@map CollectionPageRecord(
                    record.type,
                    record.id,
                    CollectionRemote(
                        record.revision,
                        "",
                        deleted = true,
                        formatVersion = record.formatVersion
                    )
                )
            }
            val cipher = requireNotNull(record.cipher)
            // The vault id must equal the record id, so a cipher cannot be replayed under another
            // record.
            require(cipher.vaultId == record.id && cipher.formatVersion == 1)
            // The payload is decrypted with this collection's key, then checked by the repository.
            val plain = service.openVaultWithKey(
                MorgaRemoteVault(cipher, record.revision, "", emptyList()),
                key
            ).plaintext
            repository.validateRemote(record, plain)
            // The book record must be this collection in book format. Each card's field 1 must
            // name this collection.
            when (record.type) {
                "contact.addressbook" -> require(
                    record.id == collection.id && AddressBookRepository.bookFields(plain)[0] == "book-v1"
                )
                else -> require(AddressBookRepository.contactFields(plain)[1] == collection.id)
            }
            CollectionPageRecord(
                record.type,
                record.id,
                CollectionRemote(
                    record.revision,
                    plain,
                    deleted = false,
                    formatVersion = record.formatVersion
                )
            )
        }
        // Departures are read only at the final checkpoint, and only contact cards may depart.
        val moved = if (relocationTracking == true) {
            val checkpoint = requireNotNull(current)
            resources.departures(checkpoint).also { require(it.all { departure -> departure.type == "contact.card" }) }
        } else {
            require(departures.isEmpty()) {
                "Der Server unterstützt den Wegzugsnachweis nicht mehr."
            }
            emptyList()
        }
        val movedMap = moved.associateBy { it.id }

        // Pulled records override cached ones, and departed contacts are removed from the private
        // baseline.
        val nextPrivateRows = privateRows.toMutableMap().apply {
            pulled.forEach { put(it.type to it.id, it) }
            moved.forEach { remove(it.type to it.id) }
        }
        // Without a live own book record nothing is committed, and the caches stay unchanged.
        val nextOwnBook = nextPrivateRows["contact.addressbook" to collection.id]
        require(nextOwnBook != null && !nextOwnBook.deleted) {
            "Bitte zuerst das eigene Adressbuch regulär synchronisieren."
        }
        // Each applied record must be present at its applied revision or later, or must have
        // departed at a later revision. An entry applied at 5 passes if the latest row is at 6 or
        // it departed at 7.
        val receipt = acknowledgementResult
        if (receipt != null) {
            val latest = nextPrivateRows
            val checkpointLatest = movedMap
            val acknowledgedPush = receipt.sync.applied ?: emptyList()
            // Every applied record must be present at least at its applied revision or have moved away later.
            require(
                acknowledgedPush.all { acknowledged ->
                    latest[acknowledged.type to acknowledged.id]?.revision.let { it != null && it >= acknowledged.revision } ||
                        (checkpointLatest[acknowledged.id]?.revision ?: 0L) > acknowledged.revision
                }
            )
        }
        // Only for a REMOTE resolution is each reviewed record mapped to its local version and
        // acknowledged revision, passed as remote choices. `single` throws unless exactly one
        // applied entry matches.
        val localBinding = reviewedPull?.takeIf {
            it.resolution == MorgaDavConflictResolution.REMOTE && receipt != null
        }?.records.orEmpty().associate { local ->
            val acknowledged = requireNotNull(requireNotNull(acknowledgementResult).sync.applied)
                .single { it.type == local.type && it.id == local.id }
            (local.type to local.id) to (local.version to acknowledged.revision)
        }

        // The book's origin is checked inside the commit so the write does not proceed after the
        // book moved to another source.
        commit {
            guard()
            assertOwnBook()
            // Pushed records that have since departed at a later revision.
            val acknowledgements = reviewedPull?.let { reviewed ->
                val acknowledged = acknowledgementResult?.sync?.applied ?: emptyList()
                // A record counts only if it departed later than it was applied, for example
                // applied at 5 and departed at 8.
                reviewed.records.mapNotNull { local ->
                    val record = acknowledged.singleOrNull { record ->
                        record.type == local.type && record.id == local.id &&
                            (movedMap[record.id]?.revision ?: 0L) > record.revision
                    } ?: return@mapNotNull null
                    local.acknowledgement() to record.revision
                }
            }.orEmpty()
            // All decrypted values, chosen bindings, departures and acknowledgements are written
            // in one batch, scoped by `belongsToBook`.
            repository.store.receiveBatch(
                values = records,
                remoteChoices = localBinding,
                departures = moved,
                belongsToScope = ::belongsToBook,
                departureAcknowledgements = acknowledgements,
            )
            guard()
        }
        // The caches are replaced only after the commit returns. If it throws, the next pull
        // restarts from the old sync revision.
        privateRows.clear()
        privateRows += nextPrivateRows
        syncRevision = current
        departures.clear()
        departures += movedMap
        val snapshot = repository.store.snapshot()
        copyBook = snapshot.records.singleOrNull { it.type == "contact.addressbook" && it.id == collection.id }
    }

    companion object {
        private val PRIVATE_TYPES = setOf("contact.addressbook", "contact.card")
    }


    /**
     * Returns without error when the book is missing from the repository list. Otherwise the
     * book's derived origin must still be morga.
     */
    private suspend fun assertOwnBook() {
        val book = repository.books().singleOrNull { it.id == collection.id } ?: return
        require(
            addressBookInventoryOrigin(
                book.source != null,
                book.readOnlyPublication,
            ) == "morga"
        ) {
            "Dieses Adressbuch gehört inzwischen zu einer anderen Quelle."
        }
    }

    /**
     * Reads every DAV resource page for the current sync revision.
     */
    private suspend fun current(): List<MorgaDavResourceState> {
        val result = mutableListOf<MorgaDavResourceState>()
        var after = ""
        var snapshot: MorgaDavStatePage? = null
        // All pages are read against the first page's snapshot and must match the known sync revision.
        do {
            // The snapshot is null only for the first request, then the first page is passed back.
            val page = resources.current(
                after,
                snapshot = snapshot,
            )
            if (snapshot == null) {
                snapshot = page
            }
            require(page.syncRevision == syncRevision) {
                "Der Kontaktbestand wurde zwischenzeitlich geändert. Bitte erneut aktualisieren."
            }
            result += page.resources
            // At most 100000 resources are accepted, and each URI may appear once.
            require(result.size <= 100_000 && result.distinctBy { it.uri }.size == result.size)
            after = page.nextAfter
        } while (page.hasMore)
        return result
    }

    /**
     * Builds the data needed to receive or judge one pending resource: the target contact id, the
     * local row, the private baseline, the remote card and whether identity is ambiguous.
     */
    private suspend fun candidate(
        state: MorgaDavResourceState,
        states: List<MorgaDavResourceState>,
    ): Candidate {
        // A resource may bind at most one record, and only a contact card.
        require(state.records.size <= 1 && state.records.all { it.type == "contact.card" })
        val remote = rawCard(resources.resource(state.uri, state.revision))
        val local = repository.store.snapshot().records
        // Live local cards in this collection that share the remote UID. The list is empty when
        // the remote is deleted.
        val matching = if (remote == null) emptyList() else local.filter { row ->
            row.type == "contact.card" &&
                !row.deleted &&
                AddressBookRepository.childBookId(row.type, row.payload) == collection.id &&
                card(row.payload).uid == remote.uid
        }
        // Without a binding or a unique UID match, the id is derived from the collection and resource URI.
        val id = state.records.singleOrNull()?.id ?: matching.singleOrNull()?.id
        ?: importedVCardUid(CollectionFields.encode(
            "hosted-dav-contact-v1",
            collection.id,
            state.uri,
        )).removePrefix("urn:uuid:")
        val row = local.singleOrNull { it.type == "contact.card" && it.id == id }
        // An existing row under this id must be a tombstone without payload or belong to this
        // collection.
        require(
            row == null ||
                row.payload.isEmpty() ||
                AddressBookRepository.childBookId(row.type, row.payload) == collection.id
        )
        // Identity is ambiguous when several local cards share the UID, or when
        // `hasOtherHostedDavBinding` reports a binding on another URI for the matched ids.
        val ambiguous = matching.size > 1 || (
            matching.size <= 1 && hasOtherHostedDavBinding(
                states,
                state.uri,
                "contact.card",
                matching.mapTo(hashSetOf()) { it.id },
            )
        )
        return Candidate(
            state = state,
            id = id,
            local = row,
            privateRow = privateRows["contact.card" to id],
            remote = remote,
            identityCollision = ambiguous,
        )
    }

    /**
     * Returns null when the candidate can be received as is. Otherwise the first matching reason
     * in the `when` wins, so an identity collision hides every other reason.
     */
    private fun conflict(value: Candidate): MorgaDavContactConflict? {
        val local = value.local
        val reason = when {
            value.identityCollision -> "uid_collision"
            // The resource is bound, but no private baseline exists for the id.
            value.state.records.isNotEmpty() && value.privateRow == null -> "binding_missing"
            local?.conflict != null -> "cloud_conflict"
            // The resource was bound at a different private revision than the one now cached.
            value.privateRow != null &&
                value.state.records.singleOrNull()?.boundRevision != value.privateRow.revision ->
                "private_changed"
            local != null &&
                !local.deleted &&
                value.remote != null &&
                card(local.payload).uid != value.remote.uid -> "uid_changed"
            // A dirty local card conflicts when its deletion state differs from the remote, or
            // when its raw text differs from the remote's.
            local?.dirty == true &&
                (local.deleted != (value.remote == null) ||
                    (value.remote != null && card(local.payload).raw != value.remote.raw)) ->
                "local_changed"
            else -> return null
        }
        // The conflict records both sides, so a later review can be compared with `equals`.
        return snapshotConflict(
            state = value.state,
            id = value.id,
            local = local,
            privateRow = value.privateRow,
            remote = value.remote,
            reason = reason,
        )
    }


    // Captures both sides of a contact conflict, plus the targets offered when the card moved between books.
    private fun snapshotConflict(
        state: MorgaDavResourceState,
        id: String,
        local: CollectionRecord?,
        privateRow: MorgaSyncRecord?,
        remote: VCardDocument?,
        reason: String,
    ) = MorgaDavContactConflict(
        collection.id,
        collection.keyEpoch,
        state.uri,
        id,
        state.revision,
        privateRow?.revision ?: 0,
        local?.version ?: 0,
        local?.takeUnless(CollectionRecord::deleted)?.takeIf { it.payload.isNotEmpty() }
            ?.payload?.let(::card),
        remote,
        reason,
        requireNotNull(syncRevision),
        reason == "collection_moved" && state.hasConfirmedDeparture(departures),
        reason == "collection_moved" && local != null && belongsToBook(local) &&
            departures[id]?.let { local.canDiscardScopedDeparture(it) } == true,
        copyBookName()?.takeIf {
            // The book name is offered for the local side only when a live local card is still in
            // this book and its departure can be discarded.
            reason == "collection_moved" && local != null &&
                !local.deleted && belongsToBook(local) &&
                departures[id]?.let { local.canDiscardScopedDeparture(it) } == true
        },
        copyBookName()?.takeIf {
            // The book name is offered for the DAV side only when a remote card exists and the
            // departure is confirmed.
            reason == "collection_moved" && remote != null &&
                state.hasConfirmedDeparture(departures)
        },
    )

    // Resolves a conflict by sending the chosen card, or a deletion when there is none.
    private suspend fun receive(value: Candidate, choice: MorgaDavConflictResolution?) {
        val local = value.local
        // LOCAL takes the live local card, or a deletion if it is deleted. Any other choice,
        // including null, takes the remote card.
        val accepted = when (choice) {
            MorgaDavConflictResolution.LOCAL -> local?.takeUnless { it.deleted }
                ?.let { card(it.payload) }
            else -> value.remote
        }
        // The change expects the private baseline revision, or 0 when there is none. It is a
        // deletion when no card was accepted, otherwise the card is encrypted under the contact
        // id.
        val change = MorgaSyncChange(
            type = "contact.card",
            id = value.id,
            expectedRevision = value.privateRow?.revision ?: 0,
            deleted = accepted == null,
            cipher = accepted?.let {
                service.encryptVault(
                    value.id,
                    CollectionFields.encode("card-v1", collection.id, it.raw),
                    key,
                )
            },
            collectionId = collection.id,
        )
        // The sent record carries the local version, or 1 when no local row exists, so
        // `finishRecovered` can acknowledge it.
        val op = pending(
            "receive",
            value.state.uri,
            value.state.revision,
            listOf(
                MorgaDavSentRecord(
                    "contact.card",
                    value.id,
                    change.expectedRevision,
                    local?.version ?: 1,
                    1,
                ),
            ),
            choice,
        )
        // The operation is made durable before it is sent, and `recover` finishes it afterwards.
        val durable = begin(op)
        resources.operations().receive(
            op.id,
            op.uri,
            op.expectedDavRevision,
            op.expectedSyncRevision,
            listOf(change),
            resolution = choice,
            durability = durable,
        )
        // Recovery finishes the operation just begun with its receipt.
        recover { operation, receipt -> finishRecovered(operation, receipt) }
    }


    private suspend fun publish(
        local: CollectionRecord,
        privateRow: MorgaSyncRecord?,
        state: MorgaDavResourceState?
    ) {
        // `guard` and the book-origin check run before anything is encrypted or sent.
        guard()
        assertOwnBook()
        // A clean card sends no private change, only the DAV resource and its binding to the
        // existing baseline.
        val change = if (!local.dirty) null else MorgaSyncChange(
            type = "contact.card",
            id = local.id,
            expectedRevision = privateRow?.revision ?: 0,
            deleted = local.deleted,
            cipher = if (local.deleted) null else service.encryptVault(local.id, local.payload, key),
            collectionId = collection.id
        )
        // A clean card without a private baseline has nothing to bind, so publishing it is
        // refused.
        require(privateRow != null || change != null)
        val raw = if (local.deleted) null else card(local.payload).raw
        val stamps = if (change == null) emptyList() else listOf(
            MorgaDavSentRecord(local.type, local.id, change.expectedRevision, local.version, 1)
        )
        // A card without a resource is published at "<id>.vcf", expecting DAV revision 0.
        val uri = state?.uri ?: "${local.id}.vcf"
        val operation = pending("publish", uri, state?.revision ?: 0, stamps)
        val durable = begin(operation)
        // A deleted card sends no resource body. The binding always names the private revision, 0
        // when absent.
        resources.operations().publish(
            operation = operation.id,
            uri = operation.uri,
            expectedDavRevision = operation.expectedDavRevision,
            expectedSyncRevision = operation.expectedSyncRevision,
            resourceBase64 = raw?.encodeToByteArray()?.let(::calendarOriginalBase64),
            bindings = listOf(
                MorgaDavPublicationBinding(
                    "contact.card",
                    local.id,
                    privateRow?.revision ?: 0L
                )
            ),
            changes = change?.let { listOf(it) },
            durability = durable
        )
        // `recover` acknowledges the sent stamps and pulls again.
        recover { operation, receipt -> finishRecovered(operation, receipt) }
    }

    /**
     * Each call gets a fresh operation id and is pinned to the current sync revision, so it needs
     * a prior pull.
     */
    private fun pending(
        action: String,
        uri: String,
        revision: Long,
        records: List<MorgaDavSentRecord>,
        resolution: MorgaDavConflictResolution? = null
    ) = MorgaDavPendingOperation(
        id = newCalendarRecordId(),
        collectionId = collection.id,
        epoch = collection.keyEpoch,
        action = action,
        uri = uri,
        expectedDavRevision = revision,
        expectedSyncRevision = requireNotNull(syncRevision),
        records = records,
        resolution = resolution
    )

  // Reloads the local record and the remote card and requires that the reviewed conflict still matches them.
  private suspend fun refreshMovedReview(reviewed: MorgaDavContactConflict): Pair<MorgaDavResourceState, CollectionRecord?> {
    // The reviewed conflict must belong to this collection and key epoch, with reason
    // collection_moved.
    require(reviewed.collectionId == collection.id && reviewed.epoch == collection.keyEpoch && reviewed.reason == "collection_moved")
    recover { operation, receipt -> finishRecovered(operation, receipt) }
    pullPrivate()
    val local = repository.store.snapshot().records.singleOrNull { it.type == "contact.card" && it.id == reviewed.contactId && belongsToBook(it) }
    // When no resource binds the contact anymore, the same placeholder that `synchronize` builds
    // is used, so the rebuilt conflict stays comparable.
    val state = current().singleOrNull { it.uri == reviewed.uri && it.records.any { member -> member.type == "contact.card" && member.id == reviewed.contactId } } ?: MorgaDavResourceState(
      "${reviewed.contactId}.vcf", 0, false, null, null, false, emptyList()
    )
    // Revision 0 marks the placeholder, which has no remote card to fetch.
    val remote = state.takeIf { it.revision != 0L }?.let { rawCard(resources.resource(it.uri, it.revision)) }
    // Any change to either side since the review makes the rebuilt conflict unequal and aborts the
    // action.
    require(snapshotConflict(state, reviewed.contactId, local, null, remote, "collection_moved") == reviewed) { "Die Fassungen wurden inzwischen geändert. Bitte erneut vergleichen." }
    return state to local
  }

  suspend fun copyMoved(reviewed: MorgaDavContactConflict, source: MorgaDavCopySource): MorgaDavCopyResult {
    require(if (source == MorgaDavCopySource.LOCAL) reviewed.localCopyTarget != null else reviewed.davCopyTarget != null)
    // The snapshot is taken before the refresh pull. If the pull changed the book, `copyBook` no
    // longer equals this book and the copy is refused.
    val expected = repository.store.snapshot()
    val (_, _) = refreshMovedReview(reviewed)
    val book = expected.records.single { it.type == "contact.addressbook" && it.id == collection.id }
    require(book == copyBook)
    // The copy gets a new UID, so it cannot collide with the moved card's UID.
    val staged = requireNotNull(if (source == MorgaDavCopySource.LOCAL) reviewed.local else reviewed.remote)
      .withUid(newCalendarRecordId()).validate()
    var result: ContactImportResult? = null
    commit {
      guard()
      assertOwnBook()
      result = repository.copyHeldContact(expected, book, staged)
      guard()
    }
    // Exactly one contact must have been imported.
    require(result?.imported == 1)
    // The result reports the book name from field 1 of the book payload.
    return MorgaDavCopyResult(AddressBookRepository.bookFields(book.payload)[1], 1)
  }

    /**
     * Resolves one pending-resource conflict with the chosen side. Collisions and moves must be
     * cleaned up and re-reviewed first.
     */
    suspend fun resolve(
        reviewed: MorgaDavContactConflict,
        choice: MorgaDavConflictResolution
    ): MorgaDavContactSyncResult {
        require(reviewed.collectionId == collection.id && reviewed.epoch == collection.keyEpoch)
        require(reviewed.reason !in setOf("uid_collision", "collection_moved")) {
            "Bitte zuerst die Kontaktzuordnung bereinigen und den Vergleich aktualisieren."
        }
        recover { operation, receipt -> finishRecovered(operation, receipt) }
        pullPrivate()
        val states = current()
        // `single` throws if the reviewed URI is no longer in the DAV state.
        val state = states.single { it.uri == reviewed.uri }
        require(state.records.none { departures.containsKey(it.id) }) {
            "Der Kontakt wurde inzwischen in einen anderen Bestand verschoben."
        }
        val candidate = candidate(state, states)
        require(!candidate.identityCollision) {
            "Diese Kontakt-UID gehört bereits zu einer anderen DAV-Ressource."
        }
        // The DAV revision, contact id, local version and private revision must all still equal
        // the reviewed values, and no cloud conflict may have appeared.
        require(
            state.pending &&
                state.revision == reviewed.davRevision &&
                candidate.id == reviewed.contactId &&
                (candidate.local?.version ?: 0L) == reviewed.localVersion &&
                (candidate.privateRow?.revision ?: 0L) == reviewed.privateRevision &&
                candidate.local?.conflict == null
        ) { "Die Kontaktfassungen wurden inzwischen geändert. Bitte erneut vergleichen." }
        // `receive` writes the chosen side into the private store. Its recovery pull updates
        // `privateRows` before the lookup below.
        receive(candidate, choice)
        if (choice != MorgaDavConflictResolution.LOCAL) {
            return MorgaDavContactSyncResult(published = 0, received = 1, conflicts = emptyList())
        }
        // After a LOCAL receive, the DAV resource must still be published with the local card, so
        // its new state is read.
        val accepted = current().single { it.uri == reviewed.uri }
        val snapshot = repository.store.snapshot()
        val local = snapshot.records.single { it.type == "contact.card" && it.id == candidate.id }
        // A cloud conflict raised by the receive is reported instead of publishing.
        if (local.conflict != null) {
            return MorgaDavContactSyncResult(
                published = 0,
                received = 1,
                conflicts = listOf(
                    snapshotConflict(
                        accepted,
                        local.id,
                        local,
                        privateRows[local.type to local.id],
                        candidate.remote,
                        "cloud_conflict"
                    )
                )
            )
        }
        val privateRow = privateRows[local.type to local.id]
        publish(local, privateRow, accepted)
        // Only LOCAL reaches this line, so published is 1 here.
        return MorgaDavContactSyncResult(published = if (choice == MorgaDavConflictResolution.LOCAL) 1 else 0, received = 1, conflicts = emptyList())
    }

    /**
     * Called through `recover` for every finished operation of this collection and key epoch.
     */
    internal suspend fun finishRecovered(pending: MorgaDavPendingOperation, receipt: MorgaDavOperationReceipt) {
        require(pending.collectionId == collection.id && pending.epoch == collection.keyEpoch)
        // Receive operations are settled by a pull that checks the receipt and applies the chosen
        // bindings.
        if (pending.action == "receive") return pullPrivate(pending, receipt)
        commit {
            guard()
            // The receipt must confirm a revision for each sent record, and each record is then
            // acknowledged at that revision. `getValue` throws if one is missing.
            val revisions = receipt.sync.validatedRevisions(pending.records.map { it.acknowledgement() })
            pending.records.forEach {
                val record = it.acknowledgement()
                repository.store.acknowledge(record, revisions.getValue(it.type to it.id))
            }
            guard()
        }
        // Pulls again so the caches include the acknowledged revisions.
        pullPrivate()
    }

    /**
     * A card payload must name this collection in field 1. Field 2 holds the vCard text, which is
     * validated.
     */
    private fun card(payload: String): VCardDocument {
        val fields = AddressBookRepository.contactFields(payload).also { require(it[1] == collection.id) }
        return VCardDocument(fields[2]).validate()
    }

    /**
     * A deleted resource yields no card. Otherwise the body is decoded strictly, so invalid UTF-8
     * throws.
     */
    private fun rawCard(value: MorgaDavRawResource): VCardDocument? = when {
        value.deleted -> null
        else -> VCardDocument(calendarOriginalBytes(requireNotNull(value.resourceBase64)).decodeToString(throwOnInvalidSequence = true)).validate()
    }

    /**
     * Holds one pending resource together with its chosen contact id and both sides, for
     * `conflict`, `receive` and `resolve`.
     */
    private data class Candidate(
        val state: MorgaDavResourceState,
        val id: String,
        val local: CollectionRecord?,
        val privateRow: MorgaSyncRecord?,
        val remote: VCardDocument?,
        val identityCollision: Boolean
    )
}
