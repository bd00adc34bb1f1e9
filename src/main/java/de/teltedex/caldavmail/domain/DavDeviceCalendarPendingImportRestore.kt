/*
 * Checks and carries out restores of calendar reconnect imports that were left dispatching on a
 * device. Each restore is an administration PULL_UPSERT whose payload names, through
 * pendingRestore.previousId, the operation it follows. davCalendarImportRestoreAncestors walks
 * those links back to the reconnect import, and the other predicates build on that walk to decide
 * whether a restore may start, supersedes, is settled, or explains device rows. The class must be
 * used in order: prepare snapshots the binding and rows, stage refuses to continue if either
 * changed, and run executes the queued restore.
 */
package de.teltedex.caldavmail.domain

/**
 * Follows the pending-restore chain of [operation] back to the reconnect import it restores,
 * returning every earlier operation in that chain, nearest first.
 */
fun davCalendarImportRestoreAncestors(
    binding: DavDeviceBinding,
    operation: DavDeviceOperation,
): List<DavDeviceOperation> {
    // Decoding comes first; a malformed payload throws here, which the runCatching callers turn
    // into false.
    val payload = DavDeviceCalendarWritePayload.decode(operation.payloadReference)
    require(
        operation.kind == DavDeviceOperationKind.PULL_UPSERT &&
            operation.origin == DavDeviceOperationOrigin.ADMINISTRATION &&
            payload.pendingRestore != null,
    )
    val result = mutableListOf<DavDeviceOperation>()
    var previousId = payload.pendingRestore!!.previousId
    // When the operation is not yet in the log, as for a candidate still being checked, the size
    // is used so that any logged operation may be its first ancestor.
    var nearerIndex = binding.operations.indexOfFirst { it.id == operation.id }
        .takeIf { it >= 0 } ?: binding.operations.size
    // The loop ends because nearerIndex strictly shrinks each round. For example, starting at
    // index 7 with previousId at 4, the next link must lie in 0..3, so a cycle or a forward link
    // fails the require.
    while (true) {
        val index = binding.operations.indexOfFirst { it.id == previousId }
        // Each link must point strictly backwards in the operation log.
        require(index in 0 until nearerIndex)
        val previous = binding.operations[index]
        val previousPayload = DavDeviceCalendarWritePayload.decode(previous.payloadReference)
        // Every link is compared with the starting operation, not with its neighbour, so the whole
        // chain shares one resource, original document, participants, schema, review parent and
        // etag identity.
        require(
            previous.kind == DavDeviceOperationKind.PULL_UPSERT &&
                previous.origin == DavDeviceOperationOrigin.ADMINISTRATION &&
                previous.generation <= operation.generation &&
                previous.entityKey == operation.entityKey &&
                previousPayload.source == payload.source &&
                previousPayload.resourceId == payload.resourceId &&
                previousPayload.original == payload.original &&
                previousPayload.participantAddresses ==
                payload.participantAddresses &&
                previousPayload.schemaVersion == payload.schemaVersion &&
                previousPayload.reviewParentId == payload.reviewParentId &&
                calendarMailEtagIdentity(previous.expectedRemoteVersion) ==
                calendarMailEtagIdentity(operation.expectedRemoteVersion),
        )
        result += previous
        // The chain ends at the first link without pendingRestore, which must be a reconnect
        // import. On success the result is never empty and its last element is that import.
        if (previousPayload.pendingRestore == null) {
            require(davCalendarReconnectImportOperation(binding, previous))
            return result
        }
        previousId = previousPayload.pendingRestore.previousId
        nearerIndex = index
    }
}

/**
 * True only if the whole chain walk succeeds; any failed require or bad decode yields false.
 */
fun davCalendarImportRestoreOperation(
    binding: DavDeviceBinding,
    operation: DavDeviceOperation,
): Boolean = runCatching {
    davCalendarImportRestoreAncestors(binding, operation).isNotEmpty()
}.getOrDefault(false)

/**
 * ancestors.first() is the operation this restore directly follows, and it must still be
 * DISPATCHING. The resource must not yet be mapped or kept, the binding must be switching or
 * stopping, and the generation must be current.
 */
fun davCalendarImportRestoreCanStart(
    binding: DavDeviceBinding,
    operation: DavDeviceOperation,
): Boolean = runCatching {
    val ancestors = davCalendarImportRestoreAncestors(binding, operation)
    val payload = DavDeviceCalendarWritePayload.decode(operation.payloadReference)
    require(
        binding.source == payload.source &&
            binding.source.kind == DavDeviceKind.CALENDAR &&
            binding.phase in setOf(DavDevicePhase.SWITCHING, DavDevicePhase.STOPPING) &&
            operation.generation == binding.generation &&
            ancestors.first().state == DavDeviceOperationState.DISPATCHING &&
            operation.expectedProviderVersion.isNotBlank() &&
            calendarMailEtagIdentity(operation.expectedRemoteVersion) != null &&
            binding.mappings.none { it.resourceId == payload.resourceId } &&
            binding.calendarKeeps.none { it.snapshot.resourceId == payload.resourceId },
    )
    // The chain and the restore itself are excluded so they do not block each other.
    val relatedIds = ancestors.mapTo(hashSetOf()) { it.id } + operation.id
    // No other open operation may touch the same entity.
    require(
        binding.operations.none {
            // Besides the related ids, any other PREPARED or DISPATCHING operation on the same
            // entity makes this false.
            it.entityKey == operation.entityKey &&
                it.id !in relatedIds &&
                it.state in setOf(
                    DavDeviceOperationState.PREPARED,
                    DavDeviceOperationState.DISPATCHING,
                )
        },
    )
    true
}.getOrDefault(false)

/**
 * Groups of one always pass. In a larger group the last element is taken as the newest: it must be
 * a restore whose chain holds every earlier member, and each earlier member must be DISPATCHING.
 * For example, [import A, restore B→A] with A DISPATCHING is valid, but it fails if A is CONFIRMED
 * or if the order is reversed.
 */
fun davCalendarImportPendingGroupsValid(
    binding: DavDeviceBinding,
    pending: List<DavDeviceOperation>,
): Boolean = pending.groupBy { it.entityKey }.values.all { group ->
    group.size == 1 || runCatching {
        val operation = group.last()
        val related = davCalendarImportRestoreAncestors(binding, operation)
            .mapTo(hashSetOf()) { it.id }
        group.dropLast(1).all {
            it.state == DavDeviceOperationState.DISPATCHING &&
                it.id in related
        }
    }.getOrDefault(false)
}

fun davCalendarImportRestoreSupersedes(
    before: DavDeviceBinding,
    after: DavDeviceBinding,
    old: DavDeviceOperation,
): Boolean = runCatching {
    // old must have been DISPATCHING, and after must hold it exactly once, changed only to
    // SUSPENDED.
    require(old.state == DavDeviceOperationState.DISPATCHING)
    require(
        after.operations.single { it.id == old.id } ==
            old.copy(state = DavDeviceOperationState.SUSPENDED),
    )
    // Superseded means that some PULL_UPSERT went from DISPATCHING in before to CONFIRMED in
    // after, chains back to old, and left every mapping of its resource on the same original and
    // etag identity.
    after.operations.any { next ->
        if (
            next.kind != DavDeviceOperationKind.PULL_UPSERT ||
            next.state != DavDeviceOperationState.CONFIRMED ||
            before.operations.singleOrNull { it.id == next.id }?.state !=
            DavDeviceOperationState.DISPATCHING
        ) {
            // A candidate can match only if it existed as DISPATCHING in before and is CONFIRMED
            // now.
            return@any false
        }
        // The inner runCatching makes a candidate that is not a restore count as false, so
        // scanning continues instead of the outer catch ending the whole check.
        runCatching {
            // The chain is walked on before, where the candidate and old still have their earlier
            // states.
            val related = davCalendarImportRestoreAncestors(before, next)
            related.any { it.id == old.id } &&
                DavDeviceCalendarWritePayload.decode(next.payloadReference).let { payload ->
                    val mappings = after.mappings.filter { it.resourceId == payload.resourceId }
                    mappings.isNotEmpty() &&
                        mappings.all {
                            it.original == payload.original &&
                                calendarMailEtagIdentity(it.remoteVersion) ==
                                calendarMailEtagIdentity(next.expectedRemoteVersion)
                        }
                }
        }.getOrDefault(false)
    }
}.getOrDefault(false)

/**
 * && binds tighter than ||: this holds for a NOT_APPLIED or SUSPENDED restore, or for a SUSPENDED
 * operation that sits in the chain of some confirmed restore.
 */
fun davCalendarImportRestoreSettled(
    binding: DavDeviceBinding,
    operation: DavDeviceOperation,
): Boolean = operation.kind == DavDeviceOperationKind.PULL_UPSERT &&
    operation.origin == DavDeviceOperationOrigin.ADMINISTRATION &&
    (operation.state in setOf(
        DavDeviceOperationState.NOT_APPLIED,
        DavDeviceOperationState.SUSPENDED,
    ) &&
        davCalendarImportRestoreOperation(binding, operation) ||
        operation.state == DavDeviceOperationState.SUSPENDED &&
        binding.operations.any {
            // The chain of every confirmed operation is walked, so the cost grows with log length
            // times chain length.
            it.state == DavDeviceOperationState.CONFIRMED &&
                davCalendarImportRestoreOperation(binding, it) &&
                davCalendarImportRestoreAncestors(binding, it).any { ancestor ->
                    ancestor.id == operation.id
                }
        })

fun davCalendarImportRestoreRows(
    binding: DavDeviceBinding,
    operation: DavDeviceOperation,
    projection: DavDeviceCalendarProjection,
    inventory: DavDeviceCalendarInventory,
): List<DavDeviceCalendarRow> {
    // The chain does not include operation itself, so only rows stamped by earlier links are
    // accepted below.
    val ancestors = davCalendarImportRestoreAncestors(binding, operation)
    val ancestorIds = ancestors.mapTo(hashSetOf()) { it.id }
    val resourceKey = davCalendarResourceKey(projection.resourceId)
    val eventsByKey = projection.events.associateBy { it.entityKey }
    val expectedSyncIds = eventsByKey.keys.mapTo(hashSetOf()) {
        davCalendarSyncId(binding.id, projection.resourceId, it)
    }
    // && binds before ||, so a row counts if it carries this binding and resource key, or if its
    // _sync_id is one the projection expects.
    val marked = inventory.events.filter {
        it["sync_data1"] == binding.id &&
            it["sync_data2"] == resourceKey ||
            it["_sync_id"] in expectedSyncIds
    }
    val owner = validateDavCalendarCapabilities(
        binding,
        inventory.calendar,
        projection,
    ).owner(binding)
    // _sync_id must be unique among marked rows; two rows without one also fail.
    require(marked.map { it["_sync_id"] }.distinct().size == marked.size)
    marked.forEach { row ->
        val event = requireNotNull(eventsByKey[row["sync_data4"]])
        val revision = requireNotNull(row["sync_data3"])
        // Expected values are built with the row's own marker, so rows from any ancestor compare
        // equal on the listed columns.
        val expected = davCalendarWriteValues(
            binding = binding,
            marker = revision,
            projection = projection,
            event = event,
            owner = owner,
        )
        // sync_data3 itself is not in the compared list; it is checked only against the ancestor
        // ids.
        require(
            revision in ancestorIds &&
                listOf("calendar_id", "_sync_id", "sync_data1", "sync_data2", "sync_data4", "sync_data5")
                    .all { row[it] == expected[it] } &&
                row["lastSynced"] == "0" &&
                row["dirty"] in setOf("0", "1") &&
                row["deleted"] in setOf("0", "1") &&
                if (event.originalStart == null) {
                    // A series row has no original_id, while an exception must point to a positive
                    // numeric id.
                    row["original_id"].isNullOrEmpty()
                } else row["original_id"]?.toLongOrNull()?.let { it > 0L } == true,
        )
    }
    val recurringRoots = marked
        .filter { it["original_id"].isNullOrEmpty() }
        .mapTo(hashSetOf()) { it.id.toString() }
    // Roots recorded in the kept frames of earlier restores still count as parents.
    val historicalRecurringRoots = ancestors
        .flatMap { ancestor ->
            (
                DavDeviceCalendarWritePayload.decode(ancestor.payloadReference)
                    .pendingRestore
                    ?.before
                    ?: emptyMap()
                ).values
        }
        .map(::decodeDavCalendarKeptFrame)
        .filter { it.values["original_id"].isNullOrEmpty() }
        .map { requireNotNull(it.values["_id"]) }
    // Parents are whatever marked exceptions point at, together with the current and the
    // historical roots.
    val recurringParents = marked.mapNotNullTo(hashSetOf()) { it["original_id"] } +
        recurringRoots +
        historicalRecurringRoots
    // Any existing row whose id is a parent must be a currently marked root. A historical root
    // that is still present but unmarked, or an exception pointing at an unmarked row, fails this
    // check.
    require(
        inventory.events.none {
            it.id.toString() in recurringParents && it.id.toString() !in recurringRoots
        },
    )
    // Unmarked exceptions attached to a parent are treated as native device additions and are
    // returned so that the restore covers them too.
    val native = inventory.events.filter {
        it !in marked && it["original_id"] in recurringParents
    }
    require(
        native.all {
            davCalendarNativeCreationUnmarked(it) &&
                it["lastSynced"] == "0" &&
                it["dirty"] in setOf("0", "1") &&
                it["deleted"] in setOf("0", "1")
        },
    )
    // Marked rows come first, then native ones.
    return marked + native
}

/**
 * Takes back a reconnect import whose native write never showed its outcome: [prepare] shows the
 * rows it left on the device next to the saved server document, [stage] queues a restoring
 * PULL_UPSERT chained to it and [run] writes that restore through the bridge.
 */
class DavDeviceCalendarPendingImportRestore(
    private val bindings: EncryptedDavDeviceBindings,
    private val storageRealm: String,
    private val originals: CalendarOriginalDocuments,
    private val contents: DavDeviceCalendarContents = defaultDavDeviceCalendarContents(),
    private val writer: DavDeviceCalendarWriter = defaultDavDeviceCalendarWriter(),
) {
    /**
     * The bridge shares this store and realm, so operations enqueued here are the ones run later
     * dispatches.
     */
    private val bridge = DavDeviceBridge(bindings, storageRealm)

    suspend fun prepare(bindingId: String, operationId: String): DavCalendarPendingImportRestoreProposal {
        val binding = bindings.get(bindingId) ?: throw DavDeviceBindingChanged()
        // Only bindings that belong to this device's storage realm are handled.
        require(binding.source.deviceKey == storageRealm)
        // single throws if the id is missing or appears twice.
        val operation = binding.operations.single { it.id == operationId }
        require(operation.state == DavDeviceOperationState.DISPATCHING &&
            davCalendarReconnectImportOperation(binding, operation))
        val payload = DavDeviceCalendarWritePayload.decode(operation.payloadReference)
        val inventory = contents.inventory(binding)
        // The proposal keeps the exact binding snapshot, which stage later requires to be
        // unchanged.
        return DavCalendarPendingImportRestoreProposal(
            binding,
            operation,
            pendingImportRows(binding, operation, inventory).map { davCalendarKeptFrame(inventory, it) },
            originals.load(payload.original),
        )
    }

    suspend fun stage(proposal: DavCalendarPendingImportRestoreProposal): DavDeviceBinding {
        val binding = bindings.get(proposal.binding.id) ?: throw DavDeviceBindingChanged()
        // Any change to the binding since prepare, even an unrelated one, forces a new prepare.
        if (binding != proposal.binding) throw DavDeviceBindingChanged()
        val previous = proposal.operation
        val inventory = contents.inventory(binding)
        // The rows must still be the ones shown in the comparison.
        val before = pendingImportRows(binding, previous, inventory).associate {
            it.id.toString() to encodeDavCalendarKeptFrame(davCalendarKeptFrame(inventory, it))
        }
        if (before.values.toList() != proposal.local.map(::encodeDavCalendarKeptFrame)) {
            throw DavDeviceCalendarWritePreconditionChanged()
        }
        // The previous payload is copied so that the chain walk's equality checks hold. The before
        // frames saved here later supply the historical recurring roots.
        val payload = DavDeviceCalendarWritePayload.decode(previous.payloadReference).copy(
            pendingRestore = DavCalendarPendingImportRestore(previous.id, inventory.calendar.encode(), before),
        )
        // The provider revision is taken from the same inventory the rows were read from, and
        // canStart needs it to be non-blank.
        val operation = DavDeviceOperation(
            id = newCalendarRecordId(),
            generation = binding.generation,
            kind = DavDeviceOperationKind.PULL_UPSERT,
            origin = DavDeviceOperationOrigin.ADMINISTRATION,
            entityKey = previous.entityKey,
            payloadReference = payload.encode(),
            expectedRemoteVersion = previous.expectedRemoteVersion,
            expectedProviderVersion = inventory.revision,
        )
        // Checked on the binding as it will stand, so a refused import is never queued.
        require(davCalendarImportRestoreCanStart(binding.copy(operations = binding.operations + operation), operation))
        return bridge.enqueue(binding, operation)
    }

    /** True once the restore [operationId] is confirmed. */
    suspend fun run(id: String, operationId: String): Boolean =
        runDavCalendarImport(bridge, bindings, DavDeviceCalendarExecutor(originals, contents, writer), id, operationId)

    // Rows stamped for the import's resource, plus exceptions hanging off them.
    private suspend fun pendingImportRows(
        binding: DavDeviceBinding,
        operation: DavDeviceOperation,
        inventory: DavDeviceCalendarInventory,
    ): List<DavDeviceCalendarRow> {
        // This uses the same marking rule as davCalendarImportRestoreRows but validates nothing,
        // so prepare can still show rows that a later check would reject.
        val projection = loadDavDeviceCalendarWriteProjection(operation, originals)
        val resourceKey = davCalendarResourceKey(projection.resourceId)
        val syncIds = projection.events.map { davCalendarSyncId(binding.id, projection.resourceId, it.entityKey) }.toSet()
        val marked = inventory.events.filter {
            it["sync_data1"] == binding.id && it["sync_data2"] == resourceKey || it["_sync_id"] in syncIds
        }
        val ids = marked.map { it.id.toString() }.toSet()
        // Only direct exceptions are added, meaning unmarked rows whose original_id is the id of a
        // marked row.
        return marked + inventory.events.filter { it !in marked && it["original_id"] in ids }
    }
}
