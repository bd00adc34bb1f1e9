/*
 * Wraps a legacy collection transport and, when enabled and any eligible record needs a format
 * version above 1, replaces chunked uploads with one atomic calendar group. Call order is
 * withInventoryAnnotations, then pull until a batch has no more pages, then planUploads, then push
 * with exactly the planned group. planUploads checks that the event store is still at the pulled
 * revision and matches the planned snapshot, then stores that snapshot with the group in
 * publication. push checks the revision again, converts each record into a change and sends all
 * changes in a single call. Without a stored plan, every call goes to the legacy transport.
 */
package de.teltedex.caldavmail.domain

class CalendarOriginalUploadTransport(
    private val legacy: CollectionTransport,
    private val service: MorgaCloudService,
    private val session: MorgaCloudSession,
    private val key: String,
    private val events: EncryptedCalendarEventStore,
    private val enabled: Boolean = calendarOriginalsEnabled,
    private val requireCurrentAccount: suspend () -> Unit
) : CollectionTransport, CollectionUploadPlanner {
    // Anhangzugriffe prüfen das aktuelle Konto vor und nach jedem Aufruf.
    private val guardedService = object : MorgaCloudService by service {
        override suspend fun hasCalendarAttachment(
            session: MorgaCloudSession,
            id: String
        ): Boolean {
            requireCurrentAccount()
            val result = service.hasCalendarAttachment(session, id)
            // The second check runs after the suspended call, so an account switch during that
            // call is caught before the result is used.
            requireCurrentAccount()
            return result
        }

        override suspend fun getCalendarAttachment(
            session: MorgaCloudSession,
            id: String
        ): MorgaVaultCipher {
            requireCurrentAccount()
            val result = service.getCalendarAttachment(session, id)
            requireCurrentAccount()
            return result
        }

        override suspend fun putCalendarAttachment(
            session: MorgaCloudSession,
            id: String,
            cipher: MorgaVaultCipher
        ) {
            requireCurrentAccount()
            service.putCalendarAttachment(session, id, cipher)
            requireCurrentAccount()
        }
    }
    /**
     * When this is null, changes are pushed without annotations and nothing is acknowledged.
     */
    private var inventory: CollectionInventoryAnnotations? = null
    /**
     * Holds the revision of the last complete pull and stays null until one finishes, which makes
     * push fail and still allows withInventoryAnnotations.
     */
    private var downloadedCursor: Long? = null
    private var serverSupportsAtomicUpload = false
    /**
     * Holds the event store snapshot and the group from planning; when it is non-null, push takes
     * the atomic path.
     */
    private var publication: Pair<CalendarEventStoreSnapshot, List<CollectionRecord>>? = null

    fun withInventoryAnnotations(value: CollectionInventoryAnnotations): CalendarOriginalUploadTransport {
        check(downloadedCursor == null) { "Die Inventurzuordnung muss vor dem Abruf feststehen." }
        inventory = value
        return this
    }

    override suspend fun pull(since: Long): MorgaSyncBatch {
        // Clears any earlier plan, so a group planned before this pull cannot be pushed
        // afterwards.
        publication = null
        return legacy.pull(since).also {
            // Partial pages leave the cursor unchanged, so planning and pushing wait until paging
            // has finished.
            if (!it.hasMore) {
                downloadedCursor = it.currentRevision
                serverSupportsAtomicUpload = it.calendarAtomicUpload
            }
        }
    }

    override suspend fun planUploads(
        snapshot: List<CollectionRecord>,
        eligible: List<CollectionRecord>
    ): List<List<CollectionRecord>> {
        publication = null
        // For example, if every eligible record has minimumFormatVersion 1, the legacy batching
        // applies and no plan is stored.
        if (!enabled || eligible.none { it.minimumFormatVersion > 1 }) {
            return eligible.collectionPushBatches().toList()
        }
        requireCurrentAccount()
        check(serverSupportsAtomicUpload) {
            "Der Server unterstützt noch keinen atomaren Kalender-Upload."
        }
        val captured = events.snapshot()
        // Planning is refused if the store's revision differs from the revision of the last
        // complete pull.
        check(captured.syncRevision == downloadedCursor) {
            "Der Kalenderbestand wurde zwischenzeitlich synchronisiert."
        }
        // Der geplante Bestand muss bis auf den Aktivierungsstatus dem gespeicherten entsprechen.
        check(
            calendarCollectionSnapshot(captured, null).records.associateBy {
                // Rows are matched by type and id, and the stored row gets the planned enabled
                // flag before comparison. Equal sizes plus a match for each planned row mean no
                // row was added, removed or changed apart from activation.
                it.type to it.id
            }.let { current ->
                snapshot.size == current.size && snapshot.all { row ->
                    current[row.type to row.id]?.copy(enabled = row.enabled) == row
                }
            }
        ) { "Der Kalenderbestand wurde während der Uploadplanung geändert." }
        // Enabled version-2 sources always travel with the group, even when they are not eligible
        // themselves.
        val sources = snapshot.filter {
            it.type == "calendar.source" &&
                it.minimumFormatVersion > 1 &&
                it.enabled
        }
        // distinctBy keeps the first occurrence, so a source from the snapshot wins over its
        // eligible copy; three sources plus five eligible records that include one of them give
        // seven.
        val group = (sources + eligible).distinctBy { it.type to it.id }
        // The group must be non-empty, hold at most 10,000 records and have only versions 1 or 2.
        require(group.isNotEmpty() && group.size <= 10_000 && group.all {
            it.minimumFormatVersion in 1..2
        }) { "Die atomare Kalendergruppe überschreitet die unterstützten Grenzen." }
        // Ein ausstehender Termin kann nur mit seiner Originalquelle
        // rekonstruiert werden.
        val sourceIds = sources.map { it.id }.toSet()
        eligible.filter {
            it.type == "calendar.event" &&
                it.minimumFormatVersion == 2
        }.forEach { record ->
            val row = captured.records.single { it.recordId == record.id }
            // The event's sourceId is mapped with morgaCalendarRecordId before it is compared with
            // the ids of the group's sources.
            require(morgaCalendarRecordId(row.sourceId) in sourceIds) {
                "Die Originalquelle des ausstehenden Termins fehlt."
            }
        }
        publication = captured to group
        return listOf(group)
    }

    override suspend fun push(records: List<CollectionRecord>): MorgaSyncApplyResult {
        // Without a plan from planUploads, the push goes to the legacy transport.
        val publication = publication ?: return legacy.push(records)
        // List equality also requires the same order as the planned group.
        check(enabled && records == publication.second) {
            "Eine atomare Kalendergruppe darf nicht aufgeteilt werden."
        }
        requireCurrentAccount()
        val captured = events.snapshot()
        // The revision is checked again because a pull could have run between planning and
        // pushing.
        check(
            downloadedCursor != null &&
                captured.syncRevision == downloadedCursor
        ) { "Der Kalenderbestand wurde zwischenzeitlich synchronisiert." }
        val sourceSync = CalendarOriginalSourceSync(
            guardedService,
            session,
            key,
            events.originalDocuments
        )
        val recordSync = CalendarOriginalRecordSync(
            guardedService,
            session,
            key,
            events.originalDocuments
        )
        val changes = records.map { row ->
            requireCurrentAccount()
            when {
                // Events of any version go through the record sync.
                row.type == "calendar.event" -> recordSync.externalize(row)
                row.type == "calendar.source" &&
                    row.minimumFormatVersion == 2 ->
                    if (row.deleted) {
                        sourceSync.externalizeDeletion(row)
                    } else {
                        // Uses the snapshot captured at planning, which the check on the planned
                        // rows compared with the plan.
                        sourceSync.externalize(publication.first, row.id)
                    }
                // Sources with version 1 are encrypted directly, and deletions carry no cipher.
                row.type == "calendar.source" -> MorgaSyncChange(
                    type = row.type,
                    id = row.id,
                    expectedRevision = row.revision,
                    deleted = row.deleted,
                    cipher = if (row.deleted) null else {
                        service.encryptVault(row.id, row.payload, key)
                    },
                )
                else -> error("Unbekannter Kalenderdatensatz.")
            }
        }
        requireCurrentAccount()
        // All changes are sent in one call, with the pulled cursor as the base revision.
        val push = service.pushCalendarSyncRecords(
            session,
            requireNotNull(downloadedCursor),
            inventory?.annotate(records, changes) ?: changes
        )
        requireCurrentAccount()
        // Acknowledgement happens only after the push returned and the account check passed.
        inventory?.acknowledged(push)
        return push
    }

    /**
     * Validation, decoding and local commits always use the legacy transport.
     */
    override suspend fun validateRecord(record: MorgaSyncRecord) = legacy.validateRecord(record)

    override suspend fun decode(record: MorgaSyncRecord) = legacy.decode(record)

    override suspend fun <T> commitLocally(action: suspend () -> T): T = legacy.commitLocally(action)
}
