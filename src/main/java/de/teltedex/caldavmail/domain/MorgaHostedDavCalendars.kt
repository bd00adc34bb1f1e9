/*
 * synchronize first runs recovery and then private.pull, because current() requires every page's
 * sync revision to equal the one just pulled; it then takes in pending resources that have no
 * conflict, rereading the states after each, and publishes local families that are missing or
 * behind. reviewConflicts, resolve and the three moved-family actions repeat the same
 * recover-and-pull step and rebuild the conflict from current state, acting only while it still
 * equals the reviewed one. Each new operation records collection id, key epoch and the pulled sync
 * revision.
 */
package de.teltedex.caldavmail.domain

/**
 * The hosted DAV engine of one own MOrga calendar, the calendar counterpart of
 * [MorgaHostedDavContacts] (written from its callers: [MorgaHostedDavEngines.calendars], the
 * controller's hosted DAV members, the finish adapters and [ReaderFilesCloudService]). Each DAV
 * resource holds one UID family of the calendar's source; the calendar's private records come in
 * through [MorgaHostedDavCalendarPrivate], and every write travels as a publish or receive operation
 * that is made durable first and finished by pulling the private records again.
 */
class MorgaHostedDavCalendars(
    val collection: MorgaOwnedCollection,
    private val session: MorgaCloudSession,
    private val key: String,
    val service: MorgaCloudService,
    private val resources: MorgaHostedDavResources,
    private val events: EncryptedCalendarEventStore,
    private val begin: suspend (MorgaDavPendingOperation) -> MorgaHostedDavDurability,
    private val recover: suspend (suspend (MorgaDavPendingOperation, MorgaDavOperationReceipt) -> Unit) -> Unit,
    private val commit: suspend (suspend () -> Unit) -> Unit,
    private val guard: suspend () -> Unit,
) {
    /**
     * The event store's source id for this collection; every family lookup, row filter and copy in
     * this class is limited to it.
     */
    private val sourceId = morgaCalendarSourceId(collection.id)

    /** Files of this collection's DAV scope; readers fall back to the vault's files outside it. */
    val scopedFileService: MorgaCloudService? = resources.collectionFiles().serviceAdapter(service, session)

    /**
     * Gets this instance through ReaderFilesCloudService; it holds the syncRevision, records and
     * departures that current, candidate and publish read after each pull.
     */
    private val private = MorgaHostedDavCalendarPrivate(
        collection, session, key, resources, ReaderFilesCloudService(this), events, commit, guard,
    )

    /**
     * Only an undeleted, DAV-enabled own calendar without a team calendar id may get an engine;
     * any other collection throws at construction.
     */
    init {
        require(
            collection.kind == "calendar" && collection.origin == "morga" &&
                collection.davEnabled && !collection.deleted && collection.teamCalendarId == null
        )
    }

    suspend fun synchronize(): MorgaDavCalendarSyncResult {
        // Interrupted operations are finished before the private records and resources are read.
        recover(InitializeFinishRecovered(this))
        private.pull()
        var states = current()
        val conflicts = mutableListOf<MorgaDavCalendarConflict>()
        var received = 0
        // Non-deleted pending resources are taken in before deleted ones; sortedBy is stable, so
        // each group keeps the order current() returned.
        for (uri in states.filter { it.pending }.sortedBy { if (it.deleted) 1 else 0 }.map { it.uri }) {
            val state = states.single { it.uri == uri }
            val value = candidate(state, states)
            if (value.conflict != null) {
                conflicts += value.conflict
            } else {
                receive(value, null)
                received += 1
                // receive ends by finishing its operation, which pulls again, so the states are
                // reread against the new sync revision.
                states = current()
            }
        }
        // Families touched by a conflict are held back from publishing until it is resolved.
        val blocked = conflicts.flatMap { listOfNotNull(it.local, it.remote).flatMap { text -> uids(text, it.interpretationTimeZone) } }.toSet()
        // blocked holds every UID found in either version of any conflict; publishCurrent skips
        // those families.
        val published = publishCurrent(blocked)
        return MorgaDavCalendarSyncResult(published.published, received, conflicts, published.privateChangesPending)
    }

    suspend fun reviewConflicts(): List<MorgaDavCalendarConflict> {
        recover { operation, receipt -> finishRecovered(operation, receipt) }
        private.pull()
        val states = current()
        // Only resources still pending or whose records moved to another collection are checked;
        // settled resources yield no conflict here.
        return states.filter { it.pending || it.movedAway() }.mapNotNull { candidate(it, states).conflict }
    }

    suspend fun resolve(reviewed: MorgaDavCalendarConflict, choice: MorgaDavConflictResolution): MorgaDavCalendarSyncResult {
        require(reviewed.collectionId == collection.id && reviewed.epoch == collection.keyEpoch)
        // These reasons cannot be settled by picking a side: collection_moved goes through the
        // discard and copy methods, uid_collision needs the event assignment cleaned up first.
        require(reviewed.reason !in setOf("uid_collision", "collection_moved")) {
            "Bitte zuerst die Terminzuordnung bereinigen und den Vergleich aktualisieren."
        }
        recover { operation, receipt -> finishRecovered(operation, receipt) }
        private.pull()
        val states = current()
        val value = candidate(states.single { it.uri == reviewed.uri && it.pending }, states)
        // The conflict is built again from the current state; any change since the review rejects it.
        require(value.conflict == reviewed) { "Die Fassungen wurden inzwischen geändert. Bitte erneut vergleichen." }
        receive(value, choice)
        // A full synchronize after taking in the chosen side publishes the result and handles any
        // further pending resources.
        return synchronize()
    }

    // Drops the local events of a family that moved to another calendar.
    suspend fun discardMovedLocal(reviewed: MorgaDavCalendarConflict) {
        require(reviewed.collectionId == collection.id && reviewed.epoch == collection.keyEpoch &&
            reviewed.reason == "collection_moved" && reviewed.discardLocalIds.isNotEmpty())
        // refreshMovedReview throws unless the rebuilt conflict still equals the reviewed one, so
        // discardLocalIds cannot name rows that changed since the review.
        refreshMovedReview(reviewed)
        private.discardLocal(events.snapshot(), reviewed.discardLocalIds)
    }

    // Retires the DAV copy of a family whose move away from this calendar is confirmed.
    suspend fun discardMovedDav(reviewed: MorgaDavCalendarConflict): MorgaDavCalendarSyncResult {
        require(reviewed.collectionId == collection.id && reviewed.epoch == collection.keyEpoch &&
            reviewed.reason == "collection_moved" && reviewed.canDiscardDav)
        val state = refreshMovedReview(reviewed)
        // Retiring the DAV copy needs the departure confirmed in the freshly pulled departures,
        // not only in the reviewed conflict.
        require(state.hasConfirmedDeparture(private.departures))
        // The retirement travels as a publish operation with no sent records, expecting the
        // resource's current DAV revision.
        val operation = pending(newCalendarRecordId(), "publish", state.uri, state.revision, emptyList())
        val durable = begin(operation)
        resources.operations().retireMoved(
            operation.id, operation.uri, operation.expectedDavRevision, operation.expectedSyncRevision,
            durable, discardPending = true,
        )
        recover(DiscardMovedDavFinishRecovered(this))
        return synchronize()
    }

    // Copies the local or the DAV version of a moved family into this calendar as new events.
    suspend fun copyMoved(reviewed: MorgaDavCalendarConflict, source: MorgaDavCopySource): MorgaDavCopyResult {
        // The chosen side needs a copy target; candidate sets one only for a moved family whose
        // version on that side exists.
        require(if (source == MorgaDavCopySource.LOCAL) reviewed.localCopyTarget != null else reviewed.davCopyTarget != null)
        refreshMovedReview(reviewed)
        val raw = requireNotNull(if (source == MorgaDavCopySource.LOCAL) reviewed.local else reviewed.remote)
        val expected = events.snapshot()
        var result: MorgaDavCopyResult? = null
        // guard runs before and after the copy, which gets the snapshot read before commit as its
        // expected state; if the block never completes, result stays null and requireNotNull
        // throws.
        commit {
            guard()
            result = events.copyScopedFamily(expected, sourceId, raw, reviewed.interpretationTimeZone)
            guard()
        }
        return requireNotNull(result)
    }

    internal suspend fun finishRecovered(pending: MorgaDavPendingOperation, receipt: MorgaDavOperationReceipt) {
        // Receipts of another collection or key epoch throw before anything is pulled.
        require(pending.collectionId == collection.id && pending.epoch == collection.keyEpoch)
        // The pull adopts the records the operation wrote as this client's own echo.
        private.pull(pending, receipt)
    }

    // All resource states of the collection, read against one snapshot and the pulled sync revision.
    private suspend fun current(): List<MorgaDavResourceState> {
        val result = mutableListOf<MorgaDavResourceState>()
        var after = ""
        var snapshot: MorgaDavStatePage? = null
        do {
            // The first page is passed back as snapshot for every later page, and a sync revision
            // other than the pulled one throws, so a pull must precede every call.
            val page = resources.current(after, snapshot = snapshot)
            if (snapshot == null) snapshot = page
            require(page.syncRevision == private.syncRevision) {
                "Der Kalenderbestand wurde zwischenzeitlich geändert. Bitte erneut aktualisieren."
            }
            result += page.resources
            // Caps the listing at 100,000 states and rejects a URI seen twice, which also stops a
            // loop over repeating pages.
            require(result.size <= 100_000 && result.distinctBy { it.uri }.size == result.size)
            after = page.nextAfter
        } while (page.hasMore)
        return result
    }

    private fun MorgaDavResourceState.movedAway() = records.any { private.departures.containsKey(it.id) }

    /**
     * Builds the take-in plan for one resource: the old UID from the local family bound to its
     * records, the incoming UID from its text, and a conflict when a reason applies.
     */
    private suspend fun candidate(state: MorgaDavResourceState, states: List<MorgaDavResourceState>): Candidate {
        require(state.records.all { it.type == "calendar.event" })
        val snapshot = events.snapshot()
        val families = snapshot.calDavFamilies(sourceId)
        val bound = state.records.map { it.id }.toSet()
        val previous = families.filter { family -> family.recordIds.any { it in bound } }
        // Records of one resource belong to at most one UID family.
        require(previous.size <= 1)
        // A deleted resource has no text; otherwise the stored bytes must be valid UTF-8 or
        // decoding throws.
        val text = if (state.deleted) null else resources.resource(state.uri, state.revision).resourceBase64?.let {
            calendarOriginalBytes(it).decodeToString(throwOnInvalidSequence = true)
        }
        // An unbound resource takes its time zone from all of this source's families, which must
        // then agree on one zone; the text must hold exactly one UID.
        val context = contextFor(snapshot, bound.ifEmpty { families.flatMap { it.recordIds }.toSet() })
        val incoming = text?.let { uids(it, context).also { found -> require(found.size == 1) }.single() }
        val oldUid = previous.singleOrNull()?.uid
        // The family is found by the old UID when the resource was bound, else by the incoming
        // UID.
        val family = families.singleOrNull { it.uid == (oldUid ?: incoming) }
        val local = family?.let { events.originalDocuments.exportCalDavFamily(snapshot, sourceId, it).icalendar }
        val rows = snapshot.records.filter { it.sourceId == sourceId && family?.recordIds?.contains(it.recordId) == true }
        val moved = state.movedAway()
        val incomingIds = families.singleOrNull { it.uid == incoming }?.recordIds.orEmpty()
        // Reasons are tried in order, so a moved family reports collection_moved even with dirty
        // rows; example: bound UID A, text with UID B and nothing else wrong gives uid_changed.
        val reason = when {
            moved -> "collection_moved"
            // Collision: another live resource already binds records of the family the incoming
            // UID names.
            states.any { other -> other.uri != state.uri && !other.deleted && other.records.any { it.id in incomingIds } } -> "uid_collision"
            rows.any { it.dirty || it.conflict != null } -> "private_changed"
            // A bound record whose current private revision differs from its bound revision
            // changed after binding.
            state.records.any { it.boundRevision != it.currentRevision } -> "private_changed"
            oldUid != null && incoming != null && oldUid != incoming -> "uid_changed"
            else -> null
        }
        val copyTarget = calendarCopyTarget(snapshot, sourceId)
        // Only a moved family offers its undeleted local rows for discarding.
        val discardable = if (moved) rows.filterNot { it.deleted }.map { it.recordId }.toSet() else emptySet()
        val conflict = reason?.let {
            MorgaDavCalendarConflict(
                collectionId = collection.id,
                epoch = collection.keyEpoch,
                uri = state.uri,
                davRevision = state.revision,
                syncRevision = requireNotNull(private.syncRevision),
                sourceVersion = snapshot.calendars.singleOrNull { calendar -> calendar.id == collection.id }?.version ?: 0L,
                localVersions = rows.associate { row -> row.recordId to row.localVersion },
                local = local,
                remote = text,
                reason = it,
                interpretationTimeZone = context,
                canDiscardDav = moved && state.hasConfirmedDeparture(private.departures),
                discardLocalIds = discardable,
                localCopyTarget = copyTarget.takeIf { moved && local != null },
                davCopyTarget = copyTarget.takeIf { moved && text != null },
            )
        }
        // With no reason the conflict is null and synchronize may take the resource in directly.
        return Candidate(state, oldUid, incoming, text, context, conflict)
    }

    // Takes a DAV resource into the calendar: the replaced family's events travel as private changes.
    private suspend fun receive(value: Candidate, choice: MorgaDavConflictResolution?) {
        guard()
        val snapshot = events.snapshot()
        var proposed = snapshot
        // Keeping the local side leaves proposed equal to the snapshot; otherwise the DAV text
        // replaces the family.
        if (choice != MorgaDavConflictResolution.LOCAL) {
            // A changed UID first empties the old family, then the incoming one takes the resource.
            val old = value.oldUid?.takeIf { it != value.incomingUid }
            // Example: old UID A, incoming UID B: family A is replaced by nothing, then family B
            // by the text.
            if (old != null) proposed = replace(proposed, old, null, value.context)
            if (value.incomingUid != null) proposed = replace(proposed, value.incomingUid, value.remote, value.context)
        }
        val before = snapshot.records.associateBy { it.recordId }
        // Keeping the local version sends the local family as it stands; otherwise the replaced rows travel.
        val changed = if (choice == MorgaDavConflictResolution.LOCAL) {
            // With LOCAL every row of the family is sent, changed or not.
            snapshot.records.filter { it.sourceId == sourceId && calendarBaseUid(it.event) == (value.oldUid ?: value.incomingUid) }.map { it.recordId }.toSet()
        } else {
            // Otherwise only rows whose stored value differs after the replacement are sent.
            proposed.records.filter { it.sourceId == sourceId && before[it.recordId] != it }.map { it.recordId }.toSet()
        }
        // A deleted resource that binds no events has nothing to take in.
        if (changed.isEmpty() && value.state.deleted && value.state.records.isEmpty()) return
        // Any other empty change set means the store no longer differs from the resource as
        // reviewed.
        require(changed.isNotEmpty()) { "Die Fassungen wurden inzwischen geändert. Bitte erneut vergleichen." }
        val records = calendarCollectionSnapshot(proposed, null).records.filter { it.type == "calendar.event" && it.id in changed }
        val id = newCalendarRecordId()
        // Files are prepared under the new operation id before the records are externalized
        // through them.
        val files = resources.preparingFiles(id, value.state.uri, value.state.revision)
        val sync = CalendarOriginalRecordSync(GuardedMorgaCloudService(files.serviceAdapter(service, session), private), session, key, events.originalDocuments)
        val changes = records.map { sync.externalize(it).copy(collectionId = collection.id) }
        // Each sent record pairs the record's version with the expected revision and format
        // version externalize returned.
        val operation = pending(id, "receive", value.state.uri, value.state.revision,
            records.zip(changes) { record, change -> MorgaDavSentRecord(record.type, record.id, change.expectedRevision, record.version, change.formatVersion) },
            choice)
        // The operation is made durable before the server call, and the durability returned
        // travels with that call.
        val durable = begin(operation)
        resources.operations().receive(
            operation.id, operation.uri, operation.expectedDavRevision, operation.expectedSyncRevision,
            changes, files.fileIds, choice, durable,
        )
        // Finishing pulls the private records with the receipt, which moves syncRevision on for
        // the next current().
        recover { pendingOperation, receipt -> finishRecovered(pendingOperation, receipt) }
    }

    /**
     * Works on every row of this source with the given base UID; a null text is how receive
     * empties a family, and only the new snapshot is kept.
     */
    private suspend fun replace(
        snapshot: CalendarEventStoreSnapshot,
        uid: String,
        text: String?,
        context: String,
    ): CalendarEventStoreSnapshot = events.originalDocuments.prepareCalDavReplacement(
        snapshot, sourceId, uid,
        snapshot.records.filter { it.sourceId == sourceId && calendarBaseUid(it.event) == uid },
        text, true, session.userId, context,
    ).snapshot

    // Publishes every family whose resource is missing or behind, and empties resources whose events are gone.
    private suspend fun publishCurrent(blocked: Set<String>): MorgaDavCalendarPublishResult {
        var work = 0
        val pendingUris = mutableListOf<String>()
        // UIDs are listed once, but each family is looked up again in a fresh snapshot, since
        // every publish ends with a pull; a family gone by then is skipped.
        for (uid in events.snapshot().calDavFamilies(sourceId).map(CalendarDavFamily::uid)) {
            if (uid in blocked) continue
            val snapshot = events.snapshot()
            val family = snapshot.calDavFamilies(sourceId).singleOrNull { it.uid == uid } ?: continue
            // current() is reread per family because each publish moves the sync revision.
            val owners = current().filter { state -> state.records.any { it.id in family.recordIds } }
            // A family is bound by at most one resource.
            require(owners.size <= 1) { "Mehrdeutige DAV-Terminbindung." }
            val resource = owners.singleOrNull()
            // A pending resource is not overwritten; its URI is reported back instead.
            if (resource?.pending == true) {
                pendingUris += resource.uri
                continue
            }
            val rows = snapshot.records.filter { it.recordId in family.recordIds }
            if (rows.any { it.conflict != null }) continue
            val raw = events.originalDocuments.exportCalDavFamily(snapshot, sourceId, family).icalendar
            // Example: the resource hash equals the hash of the exported text, its record ids
            // match the family, all bindings are current and no row is dirty, so nothing is sent;
            // any failing condition republishes.
            val sameContent = resource != null && !resource.deleted && resource.contentHash == service.plaintextHash(raw)
            val aligned = resource != null && resource.records.map { it.id }.toSet() == family.recordIds &&
                resource.records.all { it.boundRevision == it.currentRevision }
            if (sameContent && aligned && rows.none { it.dirty }) continue
            // A family without a resource gets the URI of its UID plus .ics at revision 0.
            publish(resource?.uri ?: "$uid.ics", resource?.revision ?: 0L, raw, rows)
            work += 1
        }
        // A settled resource whose events all left the calendar is published empty, with their deletions.
        for (resource in current().filter { !it.pending && !it.deleted }) {
            // Second pass: a live resource with no live local record is published without text,
            // together with all its stored rows, unless its family moved away.
            val snapshot = events.snapshot()
            val live = snapshot.records.filter { row -> !row.deleted && resource.records.any { it.id == row.recordId } }
            if (live.isNotEmpty() || resource.movedAway()) continue
            publish(resource.uri, resource.revision, null, snapshot.records.filter { row -> resource.records.any { it.id == row.recordId } })
            work += 1
        }
        val pendingPrivate = events.snapshot().records.any { it.sourceId == sourceId && it.dirty }
        return MorgaDavCalendarPublishResult(work, pendingUris, pendingPrivate)
    }

    private suspend fun publish(uri: String, revision: Long, raw: String?, rows: List<StoredCalendarEvent>) {
        guard()
        val snapshot = events.snapshot()
        val ids = rows.map { it.recordId }.toSet()
        val records = calendarCollectionSnapshot(snapshot, null).records.filter { it.type == "calendar.event" && it.id in ids }
        val id = newCalendarRecordId()
        val files = resources.preparingFiles(id, uri, revision)
        val sync = CalendarOriginalRecordSync(GuardedMorgaCloudService(files.serviceAdapter(service, session), private), session, key, events.originalDocuments)
        // Only dirty events carry a change; the others are bound at their private revision.
        val dirty = records.filter { it.dirty }
        val changes = dirty.map { sync.externalize(it).copy(collectionId = collection.id) }
        val operation = pending(id, "publish", uri, revision,
            dirty.zip(changes) { record, change -> MorgaDavSentRecord(record.type, record.id, change.expectedRevision, record.version, change.formatVersion) })
        val durable = begin(operation)
        resources.operations().publish(
            operation = operation.id,
            uri = operation.uri,
            expectedDavRevision = operation.expectedDavRevision,
            expectedSyncRevision = operation.expectedSyncRevision,
            resourceBase64 = raw?.encodeToByteArray()?.let(::calendarOriginalBase64),
            bindings = records.filterNot { it.deleted }.map {
                // Each live record is bound at its pulled private revision, or 0 when the private
                // records do not hold it yet.
                MorgaDavPublicationBinding(it.type, it.id, private.records[it.type to it.id]?.revision ?: 0L)
            },
            changes = changes.takeIf { it.isNotEmpty() },
            files = files.fileIds,
            durability = durable,
        )
        recover { pendingOperation, receipt -> finishRecovered(pendingOperation, receipt) }
    }

    // Reloads the private records and requires that the reviewed move still stands as it was reviewed.
    private suspend fun refreshMovedReview(reviewed: MorgaDavCalendarConflict): MorgaDavResourceState {
        require(reviewed.collectionId == collection.id && reviewed.epoch == collection.keyEpoch && reviewed.reason == "collection_moved")
        recover { operation, receipt -> finishRecovered(operation, receipt) }
        private.pull()
        val states = current()
        val state = states.single { it.uri == reviewed.uri }
        // Rebuilding and comparing makes every moved-family action fail once anything in the
        // review changed.
        require(candidate(state, states).conflict == reviewed) { "Die Fassungen wurden inzwischen geändert. Bitte erneut vergleichen." }
        return state
    }

    /**
     * requireNotNull throws if no pull has set a sync revision yet.
     */
    private fun pending(
        id: String,
        action: String,
        uri: String,
        revision: Long,
        records: List<MorgaDavSentRecord>,
        resolution: MorgaDavConflictResolution? = null,
    ) = MorgaDavPendingOperation(
        id = id,
        collectionId = collection.id,
        epoch = collection.keyEpoch,
        action = action,
        uri = uri,
        expectedDavRevision = revision,
        expectedSyncRevision = requireNotNull(private.syncRevision),
        records = records,
        resolution = resolution,
    )

    // The interpretation time zone of the given events; they must agree on one.
    private fun contextFor(snapshot: CalendarEventStoreSnapshot, ids: Set<String>): String =
        snapshot.records.filter { it.recordId in ids }
            .mapNotNull { it.original?.document?.interpretationTimeZone }
            .distinct()
            .also { require(it.size <= 1) }
            .singleOrNull() ?: calendarOriginalDefaultTimeZone()

    /**
     * Lists the distinct base UIDs of the events in text read in the given zone; a blank UID
     * throws.
     */
    private fun uids(text: String, context: String): List<String> =
        readCalendarFileInContext(text, context).map(::calendarBaseUid).distinct().onEach { require(it.isNotBlank()) }

    private data class Candidate(
        val state: MorgaDavResourceState,
        val oldUid: String?,
        val incomingUid: String?,
        val remote: String?,
        val context: String,
        val conflict: MorgaDavCalendarConflict?,
    )
}
