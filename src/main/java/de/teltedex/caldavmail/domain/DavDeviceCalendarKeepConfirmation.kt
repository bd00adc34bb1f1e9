/*
 * Confirms a calendar keep on the device. A dispatched keep request carries snapshot frames: these
 * are checked against the live native inventory and turned into a batch that stamps each kept row
 * with a keep marker and clears its dirty flag. The same rows can later be observed read-only to
 * show the marker stands. prepareDavDeviceCalendarKeepBatch runs proveKeptSource before building
 * any assertion or update, and the review and provenance helpers put the stored sync_data3 values
 * back over the marker. DavDeviceCalendarKeepConfirmation moves the stored request from PREPARED
 * or NOT_APPLIED through DISPATCHING to CONFIRMED or NOT_APPLIED, saving each step as a new
 * binding revision.
 */
package de.teltedex.caldavmail.domain

/**
 * Builds the sync_data3 marker from the request id plus the last completed transfer, if any. For
 * example, id "r1" with transfers [a, b] gives "keep:r1:b", and with no transfers it gives
 * "keep:r1".
 */
internal fun davCalendarKeepMarker(request: DavDeviceCalendarKeptRequest): String {
    // Only the last transfer counts, so two requests with the same id and the same final transfer
    // produce equal markers.
    return "keep:${request.id}${request.completedTransfers.lastOrNull()?.let { ":$it" } ?: ""}"
}

internal fun observeDavDeviceCalendarKeep(
    binding: DavDeviceBinding,
    request: DavDeviceCalendarKeptRequest,
    inventory: DavDeviceCalendarInventory,
): Boolean {
    // A request that is no longer stored on the binding, or that is still PREPARED or NOT_APPLIED,
    // is never reported as observed. Only DISPATCHING and CONFIRMED requests reach the metadata
    // check.
    val step = request.takeIf { it in binding.calendarKeeps }?.let {
        if (it.state in setOf(
                DavDeviceOperationState.DISPATCHING,
                DavDeviceOperationState.CONFIRMED,
            )
        ) {
            it
        } else {
            null
        }
    } ?: return false
    val snapshot = step.snapshot
    // Uses the native marker matcher instead of the default plain sync_data3 comparison.
    return observeDavCalendarKeptMetadata(binding, snapshot, davCalendarKeepMarker(step), inventory) { key, row ->
        davCalendarKeptNativeMarkerMatches(step, key, row)
    }
}

/**
 * Returns true only when the inventory shows the keep's metadata fully in place for the snapshot's
 * resource. It returns false on any mismatch rather than throwing, except for what
 * binding.validate raises.
 */
internal fun observeDavCalendarKeptMetadata(
    binding: DavDeviceBinding,
    snapshot: DavDeviceCalendarKeptSnapshot,
    marker: String,
    inventory: DavDeviceCalendarInventory,
    markerMatches: (String, DavDeviceCalendarRow) -> Boolean = { _, row -> row["sync_data3"] == marker },
): Boolean {
    binding.validate()
    // The inventory must belong to this binding and to its provider calendar, and the calendar's
    // encoding must equal the signature captured in the snapshot. Otherwise the frames cannot be
    // compared.
    if (inventory.bindingId != binding.id || binding.provider?.calendarId != inventory.calendar.id ||
        inventory.calendar.encode() != snapshot.calendarSignature
    ) return false
    val frames = snapshot.localFrames.mapValues { decodeDavCalendarKeptFrame(it.value) }
    val ids = frames.values.map { it.values.getValue("_id") }.toSet()
    val syncIds = frames.keys.map { davCalendarSyncId(binding.id, snapshot.resourceId, it) }.toSet()
    // A failure to rebuild the members from the snapshot counts as "not observed" instead of
    // propagating.
    val members = runCatching { davCalendarKeptMembers(binding, snapshot) }.getOrNull() ?: return false
    // With no local frames, the keep is observed only when the snapshot has no local copy and no
    // event still points at the resource. That covers member provider ids, children of member
    // parents, member sync ids, and rows tagged with the binding id and resource key.
    if (frames.isEmpty()) {
        val providerIds = members.values.map { it.providerId }.toSet()
        val parentIds = members.values.mapNotNull { member ->
            member.common?.let {
                DavDeviceCalendarNativeBaseline.decode(it.baselineProjection).event
                    .takeIf { event -> event["original_id"].isNullOrEmpty() }?.get("_id")
            }
        }.toSet()
        val memberSyncIds = members.keys.map { davCalendarSyncId(binding.id, snapshot.resourceId, it) }.toSet()
        return !snapshot.localPresent && inventory.events.all {
            it.id.toString() !in providerIds &&
                it["original_id"] !in parentIds &&
                it["_sync_id"] !in memberSyncIds &&
                !(it["sync_data1"] == binding.id && it["sync_data2"] == davCalendarResourceKey(snapshot.resourceId))
        }
    }
    // Collects every row tied to the resource: rows matching a frame id, a frame sync id, or the
    // binding and resource tag, and children whose original_id names a frame with no original_id.
    val commonRows = inventory.events.filter {
        it.id.toString() in ids || it["_sync_id"] in syncIds ||
            (it["sync_data1"] == binding.id && it["sync_data2"] == davCalendarResourceKey(snapshot.resourceId)) ||
            it["original_id"] in frames.values.filter { frame ->
                frame.values["original_id"].isNullOrEmpty()
            }.map { frame -> frame.values["_id"] }
    }
    // The master is the single frame without original_id. Failing that, it is the decoded
    // historical master. If neither exists, the keep cannot be observed.
    val master = frames.values.singleOrNull { it.values["original_id"].isNullOrEmpty() }
        ?: snapshot.historicalMaster.takeIf { it.isNotEmpty() }?.let(::decodeDavCalendarKeptFrame)
        ?: return false
    // When the master exists only historically, its row must be gone from the calendar and at
    // least one framed row must already carry the marker. Otherwise the master row itself must
    // carry the marker.
    if (frames.values.singleOrNull { it.values["original_id"].isNullOrEmpty() } == null) {
        if (inventory.events.any { it.id.toString() == master.values["_id"] }) return false
        if (commonRows.none { it.id.toString() in ids && it["sync_data3"] == marker }) return false
    } else if (commonRows.none { it.id.toString() == master.values["_id"] && it["sync_data3"] == marker }) {
        return false
    }
    // Rows tied to the resource but outside the frames must be clean. Dirty and deleted must be
    // "0" or "1" and lastSynced must be "0". Rows with a member baseline must keep its identity
    // fields, and rows without one must still resolve to an occurrence of the master.
    if (commonRows.any {
            it.id.toString() !in ids &&
                ((it["dirty"] !in setOf("0", "1") || it["deleted"] !in setOf("0", "1") || it["lastSynced"] != "0") ||
                    if (members.values.singleOrNull { member -> member.providerId == it.id.toString() }?.common != null) {
                    val baseline = DavDeviceCalendarNativeBaseline.decode(
                        members.values.single { member -> member.providerId == it.id.toString() }.common!!.baselineProjection,
                    )
                    davCalendarNativeIdentityFields.any { field -> it[field] != baseline.event[field] }
                } else {
                    runCatching {
                        davCalendarNativeOccurrenceKey(DavDeviceCalendarRow.of(master.values), it)
                    }.isFailure
                })
        }
    ) return false
    // A frame whose row has vanished is tolerated. A present row must match the marker and the
    // frame's identity fields other than sync_data3.
    return frames.all { (key, frame) ->
        val row = commonRows.singleOrNull { it.id.toString() == frame.values["_id"] }
            ?: return@all true
        val projected = DavDeviceCalendarKeptFrame(
            frame.values + mapOf("dirty" to "0", "sync_data3" to marker),
            frame.attendees,
            frame.reminders,
            frame.properties,
        )
        // A row still marked dirty "1" passes without the full comparison. A clean row must encode
        // exactly like the frame with dirty "0" and the marker applied.
        markerMatches(key, row) && row["dirty"] in setOf("0", "1") &&
            row["deleted"] in setOf("0", "1") &&
            !(davCalendarNativeIdentityFields - "sync_data3").any { row[it] != frame.values[it] } &&
            (
                row["dirty"] != "0" ||
                    encodeDavCalendarKeptFrame(davCalendarKeptFrame(inventory, row)) ==
                    encodeDavCalendarKeptFrame(projected)
            )
    }
}

/**
 * Returns an inventory for reviewing the resource, in which a confirmed keep's rows show the
 * frame's own sync_data3 instead of the marker. The inventory is returned unchanged when there is
 * no single keep for the resource, or when the keep is neither dispatching nor confirmed.
 */
internal fun davCalendarKeepReviewInventory(
    binding: DavDeviceBinding,
    resourceId: String,
    inventory: DavDeviceCalendarInventory,
): DavDeviceCalendarInventory {
    val request = binding.calendarKeeps.singleOrNull { it.snapshot.resourceId == resourceId } ?: return inventory
    // A keep still being written, either itself or through its native step, must not be reviewed,
    // so this throws rather than return a half-written view.
    if (request.state == DavDeviceOperationState.DISPATCHING ||
        request.nativeStep?.state == DavDeviceOperationState.DISPATCHING
    ) {
        throw DavDeviceCalendarKeptChangesUnavailable("confirmation_pending")
    }
    if (request.state != DavDeviceOperationState.CONFIRMED) return inventory
    // A confirmed keep whose marker can no longer be observed also blocks the review.
    if (!observeDavDeviceCalendarKeep(binding, request, inventory)) {
        throw DavDeviceCalendarKeptChangesUnavailable("confirmation_unproven")
    }
    val frames = request.snapshot.localFrames.values.map { value -> decodeDavCalendarKeptFrame(value) }
        .associateBy { it.values["_id"] }
    return DavDeviceCalendarInventory.create(
        binding = binding,
        calendar = inventory.calendar,
        events = inventory.events.map { row ->
            frames[row.id.toString()]?.let { frame ->
                DavDeviceCalendarRow.of(row.values + ("sync_data3" to frame.values["sync_data3"]))
            } ?: row
        },
        attendees = inventory.attendees,
        reminders = inventory.reminders,
        extendedProperties = inventory.extendedProperties,
    )
}

/**
 * For a confirmed keep, this restores each marked row's sync_data3 to what it held before the
 * marker. It uses the resource mapping's baseline for that provider id when one exists, and the
 * frame's value otherwise.
 */
internal fun davCalendarKeptProvenanceInventory(
    binding: DavDeviceBinding,
    request: DavDeviceCalendarKeptRequest,
    inventory: DavDeviceCalendarInventory,
): DavDeviceCalendarInventory {
    require(request in binding.calendarKeeps && request.state == DavDeviceOperationState.CONFIRMED)
    val frames = request.snapshot.localFrames.values.map(::decodeDavCalendarKeptFrame)
        .associateBy { it.values["_id"] }
    val common = binding.mappings.filter { it.resourceId == request.snapshot.resourceId }.associateBy { it.providerId }
    return DavDeviceCalendarInventory.create(
        binding = binding,
        calendar = inventory.calendar,
        events = inventory.events.map { row ->
            val frame = frames[row.id.toString()] ?: return@map row
            // Rows without this request's marker, or whose identity fields have drifted from the
            // frame, are left as they are.
            if (row["sync_data3"] != davCalendarKeepMarker(request) ||
                (davCalendarNativeIdentityFields - "sync_data3").any { row[it] != frame.values[it] }
            ) {
                return@map row
            }
            DavDeviceCalendarRow.of(
                values = row.values + (
                    "sync_data3" to
                        (
                            common[row.id.toString()]?.let { mapping ->
                                DavDeviceCalendarNativeBaseline.decode(mapping.baselineProjection).event["sync_data3"]
                            } ?: frame.values["sync_data3"]
                            )
                    ),
            )
        },
        attendees = inventory.attendees,
        reminders = inventory.reminders,
        extendedProperties = inventory.extendedProperties,
    )
}

/**
 * Throws unless the kept snapshot can be reproduced from the current binding, inventory and
 * originals. With acceptedRows, the frames are substituted for the matching inventory rows first.
 * Without acceptedRows, the frames captured afresh must equal the stored ones.
 */
internal suspend fun proveKeptSource(
    binding: DavDeviceBinding,
    request: DavDeviceCalendarKeptRequest,
    inventory: DavDeviceCalendarInventory,
    originals: CalendarOriginalDocuments,
    acceptedRows: Boolean,
    acceptedSnapshot: DavDeviceCalendarKeptSnapshot = request.snapshot,
    inactiveReviewProof: Boolean = false,
) {
    // The snapshot is re-stamped with the binding's current generation before any check uses it.
    val snapshot = acceptedSnapshot.copy(generation = binding.generation)
    // A snapshot without presence metadata, outside a connection review, is proven by restoring
    // its checkpoint against an ACTIVE copy of the binding. That copy has no pending direction or
    // stop action, and this request is reduced to its id, snapshot and retained echo ids.
    if (!snapshot.hasPresenceMetadata && binding.calendarConnectionReview() == null && !inactiveReviewProof) {
        val proofRequests = DavDeviceCalendarKeptRequest(
            id = request.id,
            snapshot = snapshot,
            retainedEchoIds = request.retainedEchoIds,
        )
        // Falls back to the snapshot's local revision when the binding has no inventory revision
        // yet.
        val sequence = binding.inventoryRevision.ifEmpty { snapshot.localRevision }
        val authorizedBinding = binding.copy(
            phase = DavDevicePhase.ACTIVE,
            pendingDirection = null,
            stopAction = null,
            inventoryRevision = sequence,
            calendarKeeps = binding.calendarKeeps.map { if (it.id == request.id) proofRequests else it },
        )
        DavDeviceCalendarKeptCheckpoint.restore(
            snapshot,
            authorizedBinding,
            DavDeviceCalendarInventory.create(
                binding = authorizedBinding,
                calendar = inventory.calendar,
                events = run {
                    val frames = snapshot.localFrames.values.map(::decodeDavCalendarKeptFrame)
                        .associateBy { it.values["_id"] }
                    if (!acceptedRows) inventory.events else inventory.events.map { row -> frames[row.id.toString()]?.let { DavDeviceCalendarRow.of(it.values) } ?: row }
                },
                attendees = inventory.attendees,
                reminders = inventory.reminders,
                extendedProperties = inventory.extendedProperties,
            ),
            originals,
        )
        return
    }
    val captured = run {
        val frames = snapshot.localFrames.values.map(::decodeDavCalendarKeptFrame)
            .associateBy { it.values["_id"] }
        DavDeviceCalendarInventory.create(
        binding = binding,
        calendar = inventory.calendar,
        events = if (!acceptedRows) {
            inventory.events
        } else {
            inventory.events.map { row -> frames[row.id.toString()]?.let { DavDeviceCalendarRow.of(it.values) } ?: row }
        },
        attendees = inventory.attendees,
        reminders = inventory.reminders,
        extendedProperties = inventory.extendedProperties,
    ) }
    // For a confirmed request, the marker is first swapped back out of sync_data3 so the review
    // sees the rows as they were captured.
    val preimage = if (request.state == DavDeviceOperationState.CONFIRMED) {
        davCalendarKeptProvenanceInventory(binding, request, captured)
    } else {
        captured
    }
    val review = reviewDavDeviceCalendarLocalResource(
        binding = binding,
        resourceId = snapshot.resourceId,
        inventory = preimage,
        originals = originals,
        retainedEchoIds = request.retainedEchoIds.toSet(),
    )
    // Both the mapping signature and the participants of the fresh review must match those in the
    // snapshot.
    require(snapshot.commonSignature == davCalendarKeptMappingSignature(binding, snapshot.resourceId) &&
        snapshot.participants == davCalendarKeptParticipants(binding, review)
    )
    // Rebuilds the members so that a failure here aborts the proof.
    davCalendarKeptMembers(binding, snapshot)
    if (!acceptedRows) {
        val frames = captureDavCalendarKeptFrames(binding, review, preimage, snapshot)
        require(frames.mapValues { encodeDavCalendarKeptFrame(it.value) } == snapshot.localFrames)
    }
    val document = loadDavCalendarKeptOriginal(binding, snapshot, originals)
    // Only a resource that is still present remotely has its original document projected and
    // checked against the calendar's capabilities.
    if (!snapshot.remotePresent) return
    prepareDavDeviceCalendarProjection(
        resource = CalDavResource(snapshot.resourceId, snapshot.remoteVersion, document.text),
        originals = originals,
        reference = document.reference,
        ownAddresses = snapshot.participants,
        schemaVersion = snapshot.schemaVersion,
    ).also { projection ->
        validateDavCalendarCapabilities(binding, inventory.calendar, projection)
    }
}

public suspend fun prepareDavDeviceCalendarKeepBatch(
    binding: DavDeviceBinding,
    request: DavDeviceCalendarKeptRequest,
    before: DavDeviceCalendarInventory,
    originals: CalendarOriginalDocuments,
): DavDeviceCalendarKeepBatch {
    // The request must still be stored and DISPATCHING, the binding must be active or under
    // connection review, and both the generation and the native revision must equal those recorded
    // on the request. This means the batch is only built against the state the dispatch was made
    // for.
    binding.validate(); require(request in binding.calendarKeeps &&
        request.state == DavDeviceOperationState.DISPATCHING &&
        (binding.phase == DavDevicePhase.ACTIVE || binding.calendarConnectionReview() != null) &&
        binding.generation == request.snapshot.generation &&
        request.nativeVersion == before.revision)
    val snapshot = request.snapshot
    val marker = davCalendarKeepMarker(request)
    return DavDeviceCalendarKeepBatch(
        binding,
        request,
        before,
        prepareDavCalendarKeepMetadataChanges(binding, request, snapshot, marker, before, originals),
    )
}

/**
 * Builds the change list for one keep in order: baseline decoding, source proof, an observation
 * check, row and presence assertions, closure assertions, and finally one update per kept row.
 */
internal suspend fun prepareDavCalendarKeepMetadataChanges(
    binding: DavDeviceBinding,
    request: DavDeviceCalendarKeptRequest,
    snapshot: DavDeviceCalendarKeptSnapshot,
    marker: String,
    before: DavDeviceCalendarInventory,
    originals: CalendarOriginalDocuments,
): List<DavCalendarChange> {
    // Decodes each baseline of the resource only so that a corrupt baseline fails before anything
    // is proven or written.
    binding.mappings
        .filter { it.resourceId == snapshot.resourceId }
        .forEach { DavDeviceCalendarNativeBaseline.decode(it.baselineProjection) }
    proveKeptSource(
        binding,
        request,
        before,
        originals,
        acceptedRows = false,
        acceptedSnapshot = snapshot,
    )
    val frames = snapshot.localFrames
    val byId = frames.values.associateBy { requireNotNull(decodeDavCalendarKeptFrame(it).values["_id"]) }
    val ids = byId.keys
    val rows = before.events.filter { it.id.toString() in ids }
    val provenance = if (request.state == DavDeviceOperationState.CONFIRMED) {
        davCalendarKeptProvenanceInventory(binding, request, before)
    } else {
        before
    }
    // Each kept row must exist exactly once and must still encode like its frame. The message
    // lambda throws, so a mismatch surfaces as observation_changed rather than as an
    // IllegalArgumentException.
    require(rows.size == frames.size && rows.all {
        byId[it.id.toString()] ==
            encodeDavCalendarKeptFrame(davCalendarKeptFrame(provenance, provenance.events.single { current -> current.id == it.id }))
    }) { throw DavDeviceCalendarKeptChangesUnavailable("observation_changed") }
    val syncIds = frames.keys.associateWith { davCalendarSyncId(binding.id, snapshot.resourceId, it) }
    val rowChange = davCalendarBatchAssertions(
        binding,
        snapshot.resourceId,
        before,
        rows,
        syncIds,
        rows.count {
            (it["sync_data1"] == binding.id && it["sync_data2"] == davCalendarResourceKey(snapshot.resourceId)) ||
                it["_sync_id"] in syncIds.values
        },
    ).toMutableList()
    val members = davCalendarKeptMembers(binding, snapshot)
    rowChange += davCalendarNativeRowPresenceAssertions(
        before.calendar.id,
        ids + members.values.map { it.providerId },
        rows,
    )
    // A historical master must still have its parent closure intact in the native tables.
    if (snapshot.historicalMaster.isNotEmpty()) {
        rowChange += davCalendarParentClosureAssertions(
            before,
            listOf(requireNotNull(decodeDavCalendarKeptFrame(snapshot.historicalMaster).values["_id"])),
        )
    }
    // With no frames, the resource's ids, its member provider ids and the provider ids of its
    // master mappings must have no children or side-table rows left.
    if (frames.isEmpty()) {
        rowChange += davCalendarAbsentNativeResourceAssertions(
            before.calendar.id,
            ids + members.values.map { it.providerId } +
                binding.mappings.filter { it.resourceId == snapshot.resourceId }.mapNotNull { mapping ->
                    mapping.providerId.takeIf {
                        DavDeviceCalendarNativeBaseline.decode(mapping.baselineProjection).event["original_id"]
                            .isNullOrEmpty()
                    }
                }.distinct(),
        )
    }
    // Each kept row gets exactly one update, scoped to this calendar, that clears dirty and writes
    // the marker. The expected count of 1 makes the batch fail if the row is gone.
    rows.forEach {
        rowChange += DavCalendarChange(
            table = DavCalendarTable.EVENTS,
            kind = DavCalendarChangeKind.UPDATE,
            selection = "_id=? AND calendar_id=?",
            arguments = listOf(it.id.toString(), before.calendar.id.toString()),
            values = mapOf("dirty" to "0", "sync_data3" to marker),
            expectedCount = 1,
        )
    }
    return rowChange.also(::checkDavCalendarBatchSize)
}

/**
 * Asserts that no event in the calendar has its original_id among the ids, and that no attendee,
 * reminder or property row references them. Ids are de-duplicated, sorted and split into chunks of
 * 400. For example, 950 ids give chunks of 400, 400 and 150, which yields 12 assertions.
 */
internal fun davCalendarAbsentNativeResourceAssertions(
    calendarId: Long,
    ids: Collection<String>,
): List<DavCalendarChange> {
    return ids.distinct().sorted().chunked(400).flatMap { chunk ->
        val markers = listOf(
            DavCalendarChange(
                table = DavCalendarTable.EVENTS,
                kind = DavCalendarChangeKind.ASSERT,
                selection = "calendar_id=? AND original_id IN (${chunk.joinToString(",") { "?" }})",
                arguments = listOf(calendarId.toString()) + chunk,
                expectedCount = 0,
            ),
        )
        (markers + listOf(
            DavCalendarTable.ATTENDEES,
            DavCalendarTable.REMINDERS,
            DavCalendarTable.PROPERTIES,
        ).map { table ->
            DavCalendarChange(
                table = table,
                kind = DavCalendarChangeKind.ASSERT,
                selection = "event_id IN (${chunk.joinToString(",") { "?" }})",
                arguments = chunk,
                expectedCount = 0,
            )
        })
    }
}

/**
 * Wires the keep writer to secure text storage for original documents and to the default native
 * transactions.
 */
public fun defaultDavDeviceCalendarKeepWriter(): DavDeviceCalendarKeepWriter =
    DavDeviceCalendarKeepWriterAdapter(
        CalendarOriginalDocuments(platformSecureTextStorage()),
        defaultDavDeviceCalendarNativeTransactions(),
    )

/**
 * Confirms a dispatched keep request on the device: the keep's metadata is written once through
 * the keep writer, or only observed when it already stands there.
 */
class DavDeviceCalendarKeepConfirmation(
    private val bindings: EncryptedDavDeviceBindings,
    private val deviceKey: String,
    private val source: DavDeviceCalendarSourceReader,
    private val originals: CalendarOriginalDocuments,
    private val contents: DavDeviceCalendarContents = defaultDavDeviceCalendarContents(),
    private val writer: DavDeviceCalendarKeepWriter =
        DavDeviceCalendarKeepWriterAdapter(originals, defaultDavDeviceCalendarNativeTransactions()),
) {
    /**
     * Starts the prepared (or not applied) keep request [requestId] against the current native
     * revision and writes it through [recover]; true once it is confirmed.
     */
    suspend fun confirm(id: String, requestId: String): Boolean {
        // Both the binding lookup and the device-key check throw instead of returning false.
        val binding = requireNotNull(bindings.get(id))
        require(binding.source.deviceKey == deviceKey)
        val request = binding.calendarKeeps.single { it.id == requestId }
        // Only PREPARED or NOT_APPLIED requests are moved to DISPATCHING. That move records the
        // current native revision and clears any earlier error, and recover then reloads the
        // binding to see it.
        if (request.state in setOf(DavDeviceOperationState.PREPARED, DavDeviceOperationState.NOT_APPLIED)) {
            store(
                binding,
                request.copy(
                    state = DavDeviceOperationState.DISPATCHING,
                    nativeVersion = contents.inventory(binding).revision,
                    errorKey = "",
                ),
                binding.operations,
            )
        }
        return recover(id, requestId)
    }

    /** True once the keep request [requestId] is confirmed. */
    suspend fun recover(id: String, requestId: String): Boolean {
        val binding = requireNotNull(bindings.get(id))
        require(binding.source.deviceKey == deviceKey)
        val request = binding.calendarKeeps.single { it.id == requestId }
        // A request that is not dispatching is not written again. Its result is simply whether it
        // is already confirmed.
        if (request.state != DavDeviceOperationState.DISPATCHING) return request.state == DavDeviceOperationState.CONFIRMED
        // When inspect finds the keep already applied, its result is used directly. Otherwise the
        // batch is prepared against the current inventory and applied.
        val after = writer.inspect(binding, request) ?: try {
            writer.apply(prepareDavDeviceCalendarKeepBatch(binding, request, contents.inventory(binding), originals))
        } catch (_: DavDeviceCalendarWritePreconditionChanged) {
            return notApplied(binding, request, "device.calendar.version_changed")
        } catch (_: DavDeviceCalendarWriteRolledBack) {
            return notApplied(binding, request, "device.calendar.native_rollback")
        }
        // Marks the request CONFIRMED at the revision the write produced and keeps only the
        // operations davCalendarKeepRetainedOperations retains.
        store(
            binding,
            request.copy(state = DavDeviceOperationState.CONFIRMED, confirmedVersion = after.revision),
            davCalendarKeepRetainedOperations(binding, request),
        )
        return true
    }

    private suspend fun notApplied(binding: DavDeviceBinding, request: DavDeviceCalendarKeptRequest, key: String): Boolean {
        store(binding, request.copy(state = DavDeviceOperationState.NOT_APPLIED, errorKey = key), binding.operations)
        return false
    }

    // Saves the binding with its revision increased by one and this request replaced by id. The
    // transition must pass davCalendarKeepStateTransition before it is handed to bindings.replace
    // with the binding it was read as.
    private suspend fun store(
        binding: DavDeviceBinding,
        request: DavDeviceCalendarKeptRequest,
        operations: List<DavDeviceOperation>,
    ) {
        val after = binding.copy(
            revision = binding.revision + 1,
            operations = operations,
            calendarKeeps = binding.calendarKeeps.map { if (it.id == request.id) request else it },
        )
        require(davCalendarKeepStateTransition(binding, after))
        bindings.replace(binding, after)
    }
}
