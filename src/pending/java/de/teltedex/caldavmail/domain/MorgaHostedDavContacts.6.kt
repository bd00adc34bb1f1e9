package de.teltedex.caldavmail.domain

class MorgaHostedDavContacts(
    val collection: MorgaOwnedCollection,
    private val key: String,
    private val service: MorgaCloudService,
    private val resources: MorgaHostedDavResources,
    val repository: AddressBookRepository,
    private val commit: suspend (suspend () -> Unit) -> Unit,
    private val guard: suspend () -> Unit
) {
    private val privateRows = linkedMapOf<Pair<String, String>, MorgaSyncRecord>()
    private var syncRevision: Long? = null
    private val departures = linkedMapOf<String, CollectionDeparture>()
    private var copyBook: CollectionRecord? = null

    private suspend fun pullPrivate(reviewedPull: MorgaDavPendingOperation? = null, acknowledgementResult: MorgaDavOperationReceipt? = null) {
        guard()
        val pulled = mutableListOf<MorgaSyncRecord>()
        var after = syncRevision ?: 0L
        var current: Long? = null
        var relocationTracking: Boolean? = null
        do {
            // The first page is requested with no snapshot revision. Each later page passes the
            // revision reported by the page before it.
            val page = resources.records(after = after, snapshotRevision = current)
            // Every page of one pull must agree on whether relocation tracking is on.
            require(relocationTracking == null || relocationTracking == page.relocationTracking)
            relocationTracking = page.relocationTracking
            current = page.syncRevision
            pulled += page.records
            // This check runs on the running total, so it limits the whole pull to 100000 records
            // with no (type, id) repeated across pages.
            require(
                pulled.size <= 100000 &&
                    pulled.map { it.type to it.id }.distinct().size == pulled.size
            )
            after = page.nextAfter
        } while (page.hasMore)
        val records = pulled.map { record ->
            require(record.type in PRIVATE_TYPES && record.formatVersion == 1)
            if (record.deleted) {
                /**
                 * Deleted records carry no cipher and get empty plaintext.
                 */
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
            // The cipher must name this record's id, so its content cannot be served under another
            // id.
            require(cipher.vaultId == record.id && cipher.formatVersion == 1)
            val plain = service.openVaultWithKey(
                MorgaRemoteVault(cipher, record.revision, "", emptyList()),
                key
            ).plaintext
            repository.validateRemote(record, plain)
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
        val moved = if (relocationTracking == true) {
            val checkpoint = requireNotNull(current)
            resources.departures(checkpoint).also { require(it.all { departure -> departure.type == "contact.card" }) }
        } else {
            // If departures from the last pull are still held, losing relocation tracking would
            // drop them unseen, so the pull fails.
            require(departures.isEmpty()) {
                "Der Server unterstützt den Wegzugsnachweis nicht mehr."
            }
            emptyList()
        }
        val movedMap = moved.associateBy { it.id }

        // Changes are worked out on a copy. privateRows, syncRevision and departures are replaced
        // only after commit returns, so a pull that throws leaves the earlier state in place.
        val nextPrivateRows = privateRows.toMutableMap().apply {
            pulled.forEach { put(it.type to it.id, it) }
            moved.forEach { remove(it.type to it.id) }
        }
        // The merged state must still hold this collection's own address book, not deleted.
        val nextOwnBook = nextPrivateRows["contact.addressbook" to collection.id]
        require(nextOwnBook != null && !nextOwnBook.deleted) {
            "Bitte zuerst das eigene Adressbuch regulär synchronisieren."
        }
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
        // single throws unless exactly one applied entry matches each reviewed record. Bindings
        // exist only for a REMOTE resolution that has a receipt.
        val localBinding = reviewedPull?.takeIf {
            it.resolution == MorgaDavConflictResolution.REMOTE && receipt != null
        }?.records.orEmpty().associate { local ->
            val acknowledged = requireNotNull(requireNotNull(acknowledgementResult).sync.applied)
                .single { it.type == local.type && it.id == local.id }
            (local.type to local.id) to (local.version to acknowledged.revision)
        }

        commit {
            guard()
            assertOwnBook()
            // Pushed records that have since departed at a later revision.
            val acknowledgements = reviewedPull?.let { reviewed ->
                val acknowledged = acknowledgementResult?.sync?.applied ?: emptyList()
                // A pushed record is acknowledged here only if it later departed. For example, a
                // card applied at revision 5 that departed at 7 is included; one with no
                // departure, or a departure at 5, is not.
                reviewed.records.mapNotNull { local ->
                    val record = acknowledged.singleOrNull { record ->
                        record.type == local.type && record.id == local.id &&
                            (movedMap[record.id]?.revision ?: 0L) > record.revision
                    } ?: return@mapNotNull null
                    local.acknowledgement() to record.revision
                }
            }.orEmpty()
            repository.store.receiveBatch(
                records = records,
                localBindingRevisions = localBinding,
                departures = moved,
                privatePull = { guard() },
                acknowledgedPush = acknowledgements
            )
            guard()
        }
        privateRows.clear()
        privateRows += nextPrivateRows
        syncRevision = current
        departures.clear()
        departures += movedMap
        val snapshot = repository.store.snapshot()
        // Left null unless the store holds exactly one matching book row.
        copyBook = snapshot.records.singleOrNull { it.type == "contact.addressbook" && it.id == collection.id }
    }

    companion object {
        private val PRIVATE_TYPES = setOf("contact.addressbook", "contact.card")
    }
}
