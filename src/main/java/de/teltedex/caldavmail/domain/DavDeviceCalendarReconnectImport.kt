/*
 * Decides whether an administration-origin PULL_UPSERT may import an unmapped server calendar
 * resource onto the device during a connection review, stages it, runs it, and checks afterwards
 * whether it landed. One check tests the operation against the binding and its review parent, and
 * a second adds binding-state and no-conflict rules. Staging runs the second check on the binding
 * with the new operation appended, then hands it to the bridge. After a write, device rows are
 * matched to the projection to rebuild the mappings. Both checks send payloads carrying a
 * pendingRestore to the restore rules instead.
 */
package de.teltedex.caldavmail.domain

internal fun davCalendarReconnectImportOperation(
    binding: DavDeviceBinding,
    operation: DavDeviceOperation,
): Boolean = runCatching {
    // Every require, decode and single call throws inside runCatching, so any failed rule,
    // including a review parent that is missing or duplicated, makes the result false rather than
    // an exception.
    require(operation.kind == DavDeviceOperationKind.PULL_UPSERT)
    require(operation.origin == DavDeviceOperationOrigin.ADMINISTRATION)
    val payload = DavDeviceCalendarWritePayload.decode(operation.payloadReference)
    // Restore payloads are judged only by the restore rules and skip the review-parent checks
    // below.
    if (payload.pendingRestore != null) return@runCatching davCalendarImportRestoreOperation(binding, operation)
    val parent = binding.operations.single { it.id == payload.reviewParentId }
    // The import must name the binding's source, its entity key must come from the payload's
    // resource id, and the parent must be a connection review of the same generation whose
    // direction payload names the same source.
    require(payload.source == binding.source &&
        operation.entityKey == davCalendarResourceKey(payload.resourceId) &&
        parent.isCalendarConnectionReview() && parent.generation == operation.generation &&
        DavDeviceCalendarDirectionPayload.decode(parent.payloadReference).source == binding.source)
    true
}.getOrDefault(false)

internal fun davCalendarReconnectImportCanStart(
    binding: DavDeviceBinding,
    operation: DavDeviceOperation,
): Boolean = runCatching {
    // The restore test comes first, so a restore payload never reaches the reconnect
    // preconditions.
    if (DavDeviceCalendarWritePayload.decode(operation.payloadReference).pendingRestore != null) {
        return@runCatching davCalendarImportRestoreCanStart(binding, operation)
    }
    require(davCalendarReconnectImportOperation(binding, operation))
    val payload = DavDeviceCalendarWritePayload.decode(operation.payloadReference)
    val review = binding.calendarConnectionReview()
    // The binding must be switching, in the operation's generation, with the payload's review
    // still current and its initial seed complete; the expected remote version must parse as an
    // etag identity and the provider version must not be blank.
    require(binding.phase == DavDevicePhase.SWITCHING &&
        binding.generation == operation.generation &&
        review?.id == payload.reviewParentId && binding.initialSeedComplete &&
        calendarMailEtagIdentity(operation.expectedRemoteVersion) != null &&
        operation.expectedProviderVersion.isNotBlank())
    // Identities are compared within the source collection, so a resource already mapped or kept
    // under this collection refuses the import.
    val resourceId = davDeviceCalendarMemberIdentity(binding.source.collectionId, payload.resourceId)
    require(binding.mappings.none {
        davDeviceCalendarMemberIdentity(binding.source.collectionId, it.resourceId) == resourceId
    } && binding.calendarKeeps.none {
        davDeviceCalendarMemberIdentity(binding.source.collectionId, it.snapshot.resourceId) ==
            resourceId
    })
    // The operation itself is excluded because stage appends it before checking; any other
    // prepared or dispatching operation on the same entity key blocks the start.
    require(binding.operations.none {
        it.id != operation.id && it.entityKey == operation.entityKey &&
            it.state in setOf(DavDeviceOperationState.PREPARED, DavDeviceOperationState.DISPATCHING)
    })
    true
}.getOrDefault(false)

/**
 * True when a device event outside ownIds, with ids compared as strings, carries the same uid2445
 * value; an empty event list gives false.
 */
internal fun davCalendarNativeUidConflict(
    inventory: DavDeviceCalendarInventory,
    uid: String,
    ownIds: Set<String>,
): Boolean = inventory.events.any { it.id.toString() !in ownIds && it["uid2445"] == uid }

internal fun observeDavCalendarReconnectImport(
    binding: DavDeviceBinding,
    operation: DavDeviceOperation,
    projection: DavDeviceCalendarProjection,
    inventory: DavDeviceCalendarInventory,
): DavDeviceCalendarWrittenResource? {
    if (!davCalendarReconnectImportOperation(binding, operation)) return null
    val setup = validateDavCalendarCapabilities(binding, inventory.calendar, projection)
    // Each projected event's entity key maps to the sync id derived from the binding, resource and
    // key; the exception rows point back to the master through these ids.
    val syncIdentities = projection.events.associate {
        it.entityKey to davCalendarSyncId(binding.id, projection.resourceId, it.entityKey)
    }
    val resourceKey = davCalendarResourceKey(projection.resourceId)
    // A row counts if it is tagged with this binding and resource key, or if it carries one of the
    // expected sync ids.
    val rows = inventory.events.filter {
        it["sync_data1"] == binding.id && it["sync_data2"] == resourceKey ||
            it["_sync_id"] in syncIdentities.values
    }
    // The counts must match exactly: with three projected events, four matching rows or two return
    // null.
    if (rows.size != projection.events.size) return null
    // The master is the one event without originalStart; single throws here, outside any
    // runCatching, if there are zero or several.
    val master = projection.events.single { it.originalStart == null }
    val masterRow = rows.singleOrNull { it["_sync_id"] == syncIdentities.getValue(master.entityKey) }
        ?: return null
    val normalized = LinkedHashMap<Any?, DavDeviceCalendarRow>()
    for (event in projection.events) {
        val row = rows.singleOrNull { it["_sync_id"] == syncIdentities.getValue(event.entityKey) }
            ?: return null
        // Expected values are the write values plus the row's own _id and, for exceptions only,
        // links to the master row and its sync id.
        val values = davCalendarWriteValues(binding, operation, projection, event,
            setup.owner(binding)) + mapOf(
            "_id" to row.id.toString(),
            "original_id" to if (event.originalStart == null) {
                null
            } else {
                masterRow.id.toString()
            },
            "original_sync_id" to if (event.originalStart == null) {
                null
            } else {
                syncIdentities.getValue(master.entityKey)
            },
        )
        // The row must carry this operation's marker, be unsynced and match the expected identity fields.
        val preparedRow = row["sync_data3"] == operation.id &&
            row["dirty"] in setOf("0", "1") && row["deleted"] in setOf("0", "1") &&
            row["lastSynced"] == "0" &&
            davCalendarNativeIdentityFields.filter(values::containsKey)
                .all { row[it] == values[it] }
        if (!preparedRow) return null
        // A clean row (dirty "0") must already hold every expected value; a dirty row may still
        // differ.
        if (row["dirty"] == "0" && values.any { (field, value) -> row[field] != value }) return null
        // Expected values override the row's stored ones in the merged row.
        normalized[row.id] = DavDeviceCalendarRow.of(row.values + values)
    }
    // Events keep their order, and rows not matched above pass through unchanged.
    val normalizedInventory = DavDeviceCalendarInventory.create(binding, inventory.calendar,
        inventory.events.map { normalized[it.id] ?: it }, inventory.attendees,
        inventory.reminders, inventory.extendedProperties)
    val observed = observeDavCalendarCanonicalBaseline(
        binding,
        operation.id,
        projection,
        normalizedInventory,
    ) ?: return null
    // The result carries the inventory as read, not the normalized one.
    return DavDeviceCalendarWrittenResource(observed.resourceId, observed.mappings, inventory)
}

/**
 * Joins an unmapped server resource to the device during a connection review: [stage] queues the
 * reviewed PULL_UPSERT, [run] writes it (or recovers an interrupted write) through the bridge.
 */
class DavDeviceCalendarReconnectImport(
    private val bindings: EncryptedDavDeviceBindings,
    private val device: String,
    private val source: DavDeviceCalendarSourceReader,
    private val originals: CalendarOriginalDocuments,
    private val contents: DavDeviceCalendarContents = defaultDavDeviceCalendarContents(),
    private val writer: DavDeviceCalendarWriter = defaultDavDeviceCalendarWriter(),
) {
    private val bridge = DavDeviceBridge(bindings, device)

    suspend fun stage(proposal: DavCalendarUnmappedRetentionProposal): DavDeviceBinding {
        proposal.revalidate()
        val payload = proposal.payload
        val original = requireNotNull(payload.original)
        // The binding must still exist and equal the proposal's snapshot, otherwise
        // DavDeviceBindingChanged.
        val binding = bindings.get(proposal.binding.id) ?: throw DavDeviceBindingChanged()
        if (binding != proposal.binding) throw DavDeviceBindingChanged()
        require(binding.source.deviceKey == device && binding.calendarConnectionReview()?.id == payload.reviewParentId)
        val inventory = contents.inventory(binding)
        // A native revision that moved since the proposal was made means the reviewed device state
        // is stale.
        if (inventory.revision != proposal.nativeRevision) throw DavDeviceCalendarWritePreconditionChanged()
        val projection = prepareDavDeviceCalendarProjection(
            CalDavResource(payload.resourceId, payload.remoteVersion, originals.load(original).text),
            originals,
            original,
            payload.participants,
        )
        validateDavCalendarCapabilities(binding, inventory.calendar, projection)
        // The current inventory revision is recorded as the expected provider version, which the
        // can-start rule requires to be non-blank.
        val operation = DavDeviceOperation(
            id = newCalendarRecordId(),
            generation = binding.generation,
            kind = DavDeviceOperationKind.PULL_UPSERT,
            origin = DavDeviceOperationOrigin.ADMINISTRATION,
            entityKey = davCalendarResourceKey(payload.resourceId),
            payloadReference = DavDeviceCalendarWritePayload.of(binding.source, projection)
                .copy(reviewParentId = payload.reviewParentId).encode(),
            expectedRemoteVersion = projection.remoteVersion,
            expectedProviderVersion = inventory.revision,
        )
        // Checked on the binding as it will stand, so a refused import is never queued.
        require(davCalendarReconnectImportCanStart(binding.copy(operations = binding.operations + operation), operation))
        return bridge.enqueue(binding, operation)
    }

    /** True once the import [operationId] is confirmed. */
    suspend fun run(id: String, operationId: String): Boolean {
        val binding = bindings.get(id) ?: throw DavDeviceBindingChanged()
        // The checkpoint is read for the binding's generation at call time.
        val checkpoint = source.localCheckpoint(id, binding.generation)
        return runDavCalendarImport(bridge, bindings, DavDeviceCalendarExecutor(originals, contents, writer, checkpoint), id, operationId)
    }
}

/** Runs a prepared import or recovers a dispatching one; true once the operation is confirmed. */
internal suspend fun runDavCalendarImport(
    bridge: DavDeviceBridge,
    bindings: EncryptedDavDeviceBindings,
    executor: DavDeviceExecutor,
    id: String,
    operationId: String,
): Boolean {
    // single throws if the operation is absent from the binding.
    val operation = (bindings.get(id) ?: throw DavDeviceBindingChanged()).operations.single { it.id == operationId }
    // Operations in any other state are left alone, and only the confirmation check below runs.
    when (operation.state) {
        DavDeviceOperationState.PREPARED -> bridge.run(id, operationId, executor)
        DavDeviceOperationState.DISPATCHING -> bridge.recover(id, operationId, executor)
        else -> Unit
    }
    // The binding is read again after the run; a missing binding or operation yields false.
    return bindings.get(id)?.operations?.singleOrNull { it.id == operationId }?.state ==
        DavDeviceOperationState.CONFIRMED
}
