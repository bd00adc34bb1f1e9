package de.teltedex.caldavmail.domain

class MorgaHostedDavCalendarPrivate(
    private val collection: MorgaOwnedCollection,
    internal val session: MorgaCloudSession,
    private val key: String,
    private val resources: MorgaHostedDavResources,
    fileService: MorgaCloudService,
    private val events: EncryptedCalendarEventStore,
    private val commit: suspend (suspend () -> Unit) -> Unit,
    internal val guard: suspend () -> Unit,
    private val preferLocalOriginals: Boolean = false,
    private val allowLocalInitialization: Boolean = false,
) {
    // Schlüssel: Pair(type, id).
    private var known: Map<Pair<String, String>, MorgaSyncRecord> = emptyMap()
    private var plaintext: Map<Pair<String, String>, CollectionRemote> = emptyMap()
    var syncRevision: Long? = null
        private set
    // Genau der beim letzten erfolgreichen Pull gelieferte Wegzugsnachweis.
    var departures: Map<String, CollectionDeparture> = emptyMap()
        private set
    var blockedRelocations: Set<String> = emptySet()
        private set

    val records: Map<Pair<String, String>, MorgaSyncRecord>
        get() = known.toMap()

    val baseline: Map<Pair<String, String>, CollectionRemote>
        get() = plaintext.toMap()

    // Cloud-Dateidienst, der vor jedem Zugriff die Schranke `guard` durchläuft: the file and vault calls
    // the original syncs make on this build's service. Another file service's version (openVault,
    // storeVault… with a collection key, which MorgaCloudService does not have) is kept below.
    private val guardedFiles = object : MorgaCloudService by fileService {
        // Opening a format-1 source always uses the collection key this object holds.
        override suspend fun openVaultWithKey(vault: MorgaRemoteVault, vaultKey: String) =
            guard().let { fileService.openVaultWithKey(vault, key) }
        override suspend fun getCalendarAttachment(session: MorgaCloudSession, id: String) =
            guard().let { fileService.getCalendarAttachment(session, id) }
        override suspend fun hasCalendarAttachment(session: MorgaCloudSession, id: String) =
            guard().let { fileService.hasCalendarAttachment(session, id) }
        override suspend fun putCalendarAttachment(session: MorgaCloudSession, id: String, cipher: MorgaVaultCipher) {
            guard()
            fileService.putCalendarAttachment(session, id, cipher)
        }
    }
//  // Cloud-Dateidienst, der vor jedem Zugriff die Schranke `guard` durchläuft.
//  private val guardedFiles = object : MorgaCloudService {
//      // openVault ignores the vault's own key and always uses the collection key this object
//      // holds.
//      override suspend fun openVault(vault: MorgaRemoteVault) =
//          guard().let { fileService.openVaultWithKey(vault, key) }
//      override suspend fun openVaultWithKey(
//          vault: MorgaRemoteVault, collectionKey: String
//      ) = guard().let { fileService.openVaultWithKey(vault, collectionKey) }
//      override suspend fun openVaultWithUserKey(
//          vault: MorgaRemoteVault, expectedKeyEpoch: Long, userId: String
//      ) = guard().let {
//          fileService.openVaultWithUserKey(vault, expectedKeyEpoch, userId)
//      }
//      override suspend fun storeVault(
//          previous: MorgaRemoteVault, plaintext: ByteArray,
//          objectVersionKey: String?
//      ) = guard().let {
//          fileService.storeVaultWithKey(
//              previous, plaintext, key, objectVersionKey
//          )
//      }
//      override suspend fun storeVaultWithKey(
//          previous: MorgaRemoteVault, plaintext: ByteArray, collectionKey: String,
//          objectVersionKey: String?
//      ) = guard().let {
//          fileService.storeVaultWithKey(previous, plaintext, collectionKey, objectVersionKey)
//      }
//      override suspend fun storeVaultWithUserKey(
//          previous: MorgaRemoteVault?, plaintext: ByteArray,
//          expectedKeyEpoch: Long, recipients: List<String>, objectVersionKey: String?
//      ) = guard().let {
//          fileService.storeVaultWithUserKey(
//              previous, plaintext, expectedKeyEpoch, recipients, objectVersionKey
//          )
//      }
//      // Unlike the other members, deleteVault returns Unit, so the guard is invoked as a plain
//      // statement rather than through let.
//      override suspend fun deleteVault(
//          vault: MorgaRemoteVault, expectedRevision: Long
//      ) {
//          guard.invoke()
//          fileService.deleteVault(vault, expectedRevision)
//      }
//  }

    /**
     * Only an active, DAV-enabled personal "morga" calendar is accepted; team calendars are
     * rejected.
     */
    init {
        require(
            collection.kind == "calendar" &&
                collection.origin == "morga" &&
                collection.davEnabled && !collection.deleted
        )
        require(collection.teamCalendarId == null) {
            "Teamkalender benötigen den zugehörigen Team-Rückweg."
        }
    }

    suspend fun discardLocal(
        expected: CalendarEventStoreSnapshot,
        ids: Set<String>
    ) {
        guard()
        val tombstones = plaintext.map {
            CollectionPageRecord(it.key.first, it.key.second, it.value)
        }
        commit {
            guard()
            // Fails until a pull has set syncRevision; every known plaintext entry is handed over
            // as a tombstone together with the last confirmed departures.
            val revision = requireNotNull(syncRevision)
            events.discardScopedLocal(
                collection.id, session.userId, tombstones, revision,
                departures.values.toList(),
                expected, ids
            )
            guard()
        }
    }

    // Lädt den Serverstand des eigenen Kalenders seitenweise, entschlüsselt ihn
    // und übernimmt ihn in den lokalen Speicher.
    suspend fun pull(
        reviewed: MorgaDavPendingOperation? = null,
        receipt: MorgaDavOperationReceipt? = null
    ) {
        // A review and its receipt come together or not at all; one without the other is rejected
        // before any network access.
        require((reviewed == null) == (receipt == null))
        reviewed?.let {
            require(
                it.collectionId == collection.id && it.epoch == collection.keyEpoch
            )
            it.validateReceipt(requireNotNull(receipt))
        }
        guard()
        // Lokale Termine müssen zum angemeldeten Cloud-Benutzer gehören.
        val sourceState = events.snapshot()
        require(
            sourceState.cloudUserId.isBlank() ||
                sourceState.cloudUserId == session.userId
        )
        val pages = mutableListOf<MorgaSyncRecord>()
        var cursor = 0L
        var pinned: Long? = null
        var relocationTrackingConfirmed: Boolean? = null
        // Every page after the first is requested at the sync revision the first page reported, so
        // the whole listing reflects one server state even if writes land between pages.
        while (true) {
            val page = resources.records(cursor, expectedSyncRevision = pinned)
            // Relocation tracking must not change between pages; a switch mid-listing means the
            // pages come from different server behaviour.
            require(
                relocationTrackingConfirmed == null ||
                    relocationTrackingConfirmed == page.relocationTracking
            )
            relocationTrackingConfirmed = page.relocationTracking
            pinned = page.syncRevision
            pages += page.records
            // Caps the listing at 100,000 records and rejects any (type, id) pair that appears
            // twice across pages, since duplicates would silently collapse in associateBy below.
            require(pages.size <= 100_000 &&
                pages.map { it.type to it.id }.distinct().size == pages.size)
            cursor = page.nextAfter
            if (!page.hasMore) break
        }
        val remoteKnown = pages.associateBy { it.type to it.id }
        val serverDepartures = if (relocationTrackingConfirmed == true) {
            resources.departures(requireNotNull(pinned)).onEach {
                require(it.type == "calendar.event")
            }
        } else {
            // Once departures were recorded, a server that stops tracking relocations cannot be
            // followed, because those departures could no longer be confirmed.
            require(departures.isEmpty()) {
                "Der Server unterstützt den Wegzugsnachweis nicht mehr."
            }
            emptyList()
        }
        val serverDepartureIds = serverDepartures.associateBy { it.id }
        // An empty server is accepted as a starting point only without a write receipt and only
        // when local initialization is allowed; otherwise the own calendar source must exist
        // remotely.
        if (remoteKnown.isEmpty() && receipt == null && allowLocalInitialization) {
            // Leerer Server ohne Schreibantwort: nur ein noch unveränderter lokaler
            // Kalender darf als leere Ausgangslage übernommen werden.
            val local = events.snapshot()
            val definition = local.calendars.singleOrNull { it.id == collection.id }
            val format = local.cloudSourceFormats[collection.id]
            // Both the local calendar definition and its source format must still be at revision 0
            // (a missing format counts as 0), so no local edits are dropped by adopting the empty
            // state.
            require(
                definition?.revision == 0L && (format?.revision ?: 0L) == 0L
            )
            known = emptyMap()
            plaintext = emptyMap()
            syncRevision = pinned
            departures = serverDepartureIds
            blockedRelocations = emptySet()
            return
        }
        require(remoteKnown["calendar.source" to collection.id]
            ?.let { !it.deleted } == true) {
            "Bitte zuerst den eigenen Kalender regulär synchronisieren."
        }
        receipt?.sync?.applied.orEmpty().forEach { accepted ->
            // Ein Termin gilt auch dann als bestätigt, wenn sein Wegzug neuer ist.
            val current = remoteKnown[accepted.type to accepted.id]
            // Each record the receipt reports as applied must be on the server at that revision or
            // newer; for example, an event applied at revision 5 also passes if its departure has
            // revision 7.
            require(
                (current != null && current.revision >= accepted.revision) ||
                    (accepted.type == "calendar.event" &&
                        (serverDepartureIds[accepted.id]?.revision ?: 0L) > accepted.revision)
            )
        }
        val allRecordsSync = CalendarOriginalSourceSync(
            guardedFiles, session, key, events.originalDocuments,
            preferLocalOriginals
        )
        val recordSync = CalendarOriginalRecordSync(
            guardedFiles, session, key, events.originalDocuments,
            preferLocalOriginals
        )
        val records = pages.map { record ->
            guard()
            val data = when (record.type) {
                "calendar.source" -> {
                    require(
                        record.id == collection.id &&
                            record.formatVersion in 1..2
                    )
                    // Format 2 sources are hydrated through the original-document sync, while
                    // format 1 carries an inline cipher that is opened with the collection key and
                    // must name this record's id as its vault.
                    if (record.formatVersion == 2) {
                        CollectionRemote(
                            record.revision, allRecordsSync.hydrate(record)
                                ?.encode().orEmpty(),
                            record.deleted,
                            2
                        )
                    } else {
                        val cipher = requireNotNull(record.cipher)
                        require(
                            !record.deleted && cipher.vaultId == record.id &&
                                cipher.formatVersion == 1
                        )
                        val vault = MorgaRemoteVault(
                            cipher, record.revision, "", emptyList()
                        )
                        val decrypted = guardedFiles.openVaultWithKey(
                            vault, key
                        )
                        val payload = decrypted.plaintext
                        // The decode result is discarded; the call only rejects a payload that is
                        // not a valid calendar definition before it is stored.
                        MorgaCalendarDefinition.decode(
                            record.id, payload, record.revision
                        )
                        CollectionRemote(record.revision, payload, false)
                    }
                }
                "calendar.event" -> recordSync.hydrate(record)
                else -> error("Unbekannter Kalenderdatensatz.")
            }
            guard()
            CollectionPageRecord(record.type, record.id, data)
        }
        // Vom Server bestätigte Revisionen der geprüften Datensätze.
        val completedRevisions = reviewed?.let {
            val pinnedReceipt = requireNotNull(receipt)
            // The reviewed records are matched against the receipt, and the revisions returned
            // here are later read with getValue, so every reviewed record must have one.
            pinnedReceipt.sync.validatedRevisions(it.records.map { record ->
                record.acknowledgement()
            })
        }.orEmpty()
        // Eigenes Echo: Veröffentlichung, leere Quelle oder lokal entschiedener Konflikt.
        val ownerPin = reviewed?.takeIf {
            // The pull counts as this owner's own echo for publish and empty-source actions, or
            // when a conflict was resolved in favour of the local side.
            it.action in setOf(
                "publish",
                "empty_source"
            ) ||
                it.resolution == MorgaDavConflictResolution.LOCAL
            } != null
        val localVersions = reviewed
            ?.takeIf { ownerPin || it.action == "receive" }
            ?.records.orEmpty()
            .associate {
                (it.type to it.id) to (it.version to completedRevisions.getValue(it.type to it.id))
            }
        // When any reviewed event has a departure newer than its confirmed revision, all reviewed
        // records are passed on as replaced; a record with no confirmed revision never qualifies.
        val replacedEvents = reviewed
            ?.takeIf { review ->
                review.records.any {
                    it.type == "calendar.event" &&
                        (serverDepartureIds[it.id]?.revision ?: 0L) >
                        (completedRevisions[it.type to it.id] ?: Long.MAX_VALUE)
                }
            }
            ?.records.orEmpty()
            .map { it.acknowledgement() to completedRevisions.getValue(it.type to it.id) }
        var parked = emptySet<String>()
        // Local storage is written inside the commit callback with a guard check on both sides,
        // and the in-memory state below changes only after that commit has returned.
        commit {
            guard()
            parked = events.receiveScopedCloud(
                collection.id, session.userId, records, requireNotNull(pinned),
                localVersions, ownerPin, serverDepartures,
                replacedEvents
            )
            guard()
        }
        // known, plaintext, syncRevision and departures are set together from the same pinned
        // listing, so later discardLocal calls rely on a consistent baseline.
        known = remoteKnown
        plaintext = records.associate { (it.type to it.id) to it.remote }
        syncRevision = pinned
        departures = serverDepartureIds
        blockedRelocations = parked
    }
}
