/*
 * Confirms a DAV calendar resource whose device rows differ from their baseline only in tracking
 * state. It does this by queuing and running a tracking-only PULL_UPSERT operation that clears
 * each row's dirty flag and stamps it with the operation id. confirm reviews the resource, builds
 * the payload and operation, calls the batch preparation on a copy, checks the principal, then
 * enqueues and runs the operation through a DavDeviceBridge. resumePrepared reruns an operation
 * already in the PREPARED state. Both methods hold one mutex and re-read the binding to report the
 * outcome. The top-level functions validate a tracking request, build its update batch and later
 * judge whether the provider rows match.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class DavDeviceCalendarTracking(
    private val bindings: EncryptedDavDeviceBindings,
    private val deviceKey: String,
    private val source: DavDeviceCalendarSourceReader,
    private val originals: CalendarOriginalDocuments,
    private val contents: DavDeviceCalendarContents =
        defaultDavDeviceCalendarContents(),
    private val writer: DavDeviceCalendarWriter =
        defaultDavDeviceCalendarWriter(),
    private val principalReader: suspend (AccountDraft, CalendarCollection) ->
    CalendarPrincipalIdentity = ::readDefaultDavCalendarPrincipal
) {
    suspend fun confirm(
        id: String,
        generation: Long,
        resourceId: String
    ): DavDeviceCalendarEchoResult = lock.withLock {
        // Runs the binding reads, the review and the bridge run on the Default dispatcher while
        // the mutex stays held, so no second confirm or resume can interleave.
        withContext(Dispatchers.Default) {
            val binding = bindings.get(id) ?: throw DavDeviceBindingChanged()
            // The caller's generation must equal the stored one, so a binding rebound after the
            // caller read it fails here instead of producing an operation for a stale generation.
            require(binding.source.deviceKey == deviceKey &&
                    binding.source.kind == DavDeviceKind.CALENDAR &&
                    binding.phase == DavDevicePhase.ACTIVE &&
                    binding.generation == generation
            )
            val batch = contents.inventory(binding)
            val review = reviewDavDeviceCalendarLocalResource(
                binding,
                resourceId,
                batch,
                originals
            )
            // Any real local edit blocks confirmation, because a tracking-only write would stamp
            // rows whose content differs from the baseline.
            if (review.hasChanges) return@withContext DavDeviceCalendarEchoResult.Blocked(
                "device.calendar.local_changes_pending"
            )
            // Only events flagged trackingOnly need confirming; with none, the binding is reported
            // complete without writing anything.
            val echoes = review.events.filter { it.trackingOnly }
            if (echoes.isEmpty()) return@withContext DavDeviceCalendarEchoResult.Complete(
                binding
            )
            // The confirmed source supplies the original, participants and schema version stored
            // in the payload, and trackingOnly is forced to true.
            val baseline = requireNotNull(
                davCalendarConfirmedSource(
                    binding,
                    resourceId,
                    review.original,
                    review.expectedRemoteVersion
                )
            )
            val payload = DavDeviceCalendarWritePayload(
                source = binding.source,
                resourceId = resourceId,
                original = baseline.original,
                participantAddresses = baseline.participantAddresses,
                trackingOnly = true,
                schemaVersion = baseline.schemaVersion
            )
            val operation = DavDeviceOperation(
                id = newCalendarRecordId(),
                generation = generation,
                kind = DavDeviceOperationKind.PULL_UPSERT,
                origin = DavDeviceOperationOrigin.USER_CHANGE,
                entityKey = davCalendarResourceKey(resourceId),
                payloadReference = payload.encode(),
                expectedRemoteVersion = review.expectedRemoteVersion,
                expectedProviderVersion = batch.revision
            )
            val projection = loadDavDeviceCalendarWriteProjection(operation, originals)
            val dispatching = operation.copy(
                state = DavDeviceOperationState.DISPATCHING
            )
            // The batch is built against a copy holding the operation in DISPATCHING state and its
            // result is discarded, so any exception it throws stops confirm before anything is
            // enqueued.
            prepareDavDeviceCalendarBatch(
                binding.copy(
                    operations = binding.operations + dispatching
                ),
                dispatching,
                projection,
                batch
            )
            // A null checkpoint means the principal changed, and the result is Blocked before the
            // operation is enqueued.
            val checkpoint = checkpoint(binding, operation)
                ?: return@withContext DavDeviceCalendarEchoResult.Blocked(
                    "device.calendar.principal_changed"
                )
            val bridge = DavDeviceBridge(bindings, deviceKey)
            bridge.enqueue(binding, operation)
            val executor = DavDeviceCalendarExecutor(
                originals,
                contents,
                writer,
                checkpoint
            )
            // The executor receives the checkpoint so the identity and inventory can be
            // revalidated again during the run.
            bridge.run(id, operation.id, executor)
            // The result is read back from the stored binding rather than from the run itself.
            outcome(id, operation)
        }
    }

    suspend fun resumePrepared(
        id: String,
        operationId: String
    ): DavDeviceCalendarEchoResult = lock.withLock {
        withContext(Dispatchers.Default) {
            val binding = bindings.get(id) ?: throw DavDeviceBindingChanged()
            // single throws if the id is missing or duplicated, so an unknown operation fails
            // instead of being treated as blocked.
            val operation = binding.operations.single { item ->
                item.id == operationId
            }
            // Unlike confirm, this checks the stored operation against the full tracking-request
            // rules, because its payload was not built in this call.
            require(
                binding.source.deviceKey == deviceKey &&
                        binding.phase == DavDevicePhase.ACTIVE &&
                        operation.generation == binding.generation &&
                        operation.state == DavDeviceOperationState.PREPARED &&
                        davCalendarTrackingRequest(binding, operation)
            )
            val checkpoint = checkpoint(binding, operation) ?: return@withContext DavDeviceCalendarEchoResult.Blocked(
                "device.calendar.principal_changed"
            )
            val bridge = DavDeviceBridge(bindings, deviceKey)
            val executor = DavDeviceCalendarExecutor(
                originals,
                contents,
                writer,
                checkpoint
            )
            bridge.run(id, operation.id, executor)
            outcome(id, operation)
        }
    }

    // Returns null when the principal no longer permits DAV-to-device writes
    // or its mailbox addresses differ from the payload's participants.
    private suspend fun checkpoint(
        binding: DavDeviceBinding,
        operation: DavDeviceOperation
    ): (suspend () -> Unit)? {
        val payload = DavDeviceCalendarWritePayload.decode(
            operation.payloadReference
        )
        val identity = source.identity(
            binding.id,
            binding.generation,
            principalReader
        )
        if (!identity.permits(DavDeviceDirection.DAV_TO_DEVICE)) return null
        // Addresses are compared as lowercase sets, so ["A@x", "a@x"] equals ["a@x"] but a missing
        // or extra address returns null.
        if (identity.mailboxAddresses.map(String::lowercase).toSet() !=
            payload.participantAddresses.map(String::lowercase).toSet()
        ) return null
        val inventory = source.inventory(binding.id, binding.generation)
        // Both snapshots are revalidated once now, and the returned closure repeats the same two
        // checks each time the executor calls it.
        identity.revalidate()
        inventory.revalidate()
        return {
            identity.revalidate()
            inventory.revalidate()
        }
    }

    private suspend fun outcome(
        id: String,
        operation: DavDeviceOperation
    ): DavDeviceCalendarEchoResult {
        val refreshed = bindings.get(id) ?: throw DavDeviceBindingChanged()
        val current = refreshed.operations.single { item ->
            item.id == operation.id
        }
        // Only CONFIRMED counts as complete; any other state, including one still in progress, is
        // reported as Blocked.
        return if (current.state == DavDeviceOperationState.CONFIRMED)
            DavDeviceCalendarEchoResult.Complete(refreshed)
        else DavDeviceCalendarEchoResult.Blocked(
            refreshed.errorKey.ifEmpty { "device.calendar.unknown_outcome" }
        )
    }

    companion object {
        /**
         * In the companion object, so every instance shares this lock, whatever its deviceKey.
         */
        private val lock = Mutex()
    }
}

internal fun davCalendarTrackingRequest(
    binding: DavDeviceBinding,
    op: DavDeviceOperation,
): Boolean = runCatching {
    require(binding.source.kind == DavDeviceKind.CALENDAR && op.kind == DavDeviceOperationKind.PULL_UPSERT &&
        op.origin == DavDeviceOperationOrigin.USER_CHANGE && op.expectedProviderVersion.isNotBlank() &&
        op.expectedRemoteVersion.isNotBlank() && op.expectedProviderVersion != "*" && op.expectedRemoteVersion != "*")
    val p = DavDeviceCalendarWritePayload.decode(op.payloadReference)
    // An empty pushOperationId keeps this request separate from push writes, and the entity key
    // must be derived from the payload's own resourceId.
    require(p.trackingOnly && p.source == binding.source && p.pushOperationId.isEmpty() &&
        op.entityKey == davCalendarResourceKey(p.resourceId))
    val mappings = binding.mappings.filter { it.resourceId == p.resourceId }
    // Every mapping of the resource must share the payload's original and the operation's etag
    // identity; a resource with no mappings is rejected.
    require(mappings.isNotEmpty() && mappings.all {
        it.original == p.original &&
            calendarMailEtagIdentity(it.remoteVersion) == calendarMailEtagIdentity(op.expectedRemoteVersion)
    })
    val previous = requireNotNull(davCalendarConfirmedSource(
        binding, p.resourceId, p.original, op.expectedRemoteVersion, op.id))
    // The participants fixed in the payload must still match those of the confirmed source.
    require(previous.participantAddresses == p.participantAddresses)
    true
}.getOrDefault(false)

private fun trackingTarget(
    binding: DavDeviceBinding,
    op: DavDeviceOperation,
    projection: DavDeviceCalendarProjection,
    calendar: DavDeviceCalendarRow,
): DavDeviceCalendarWrittenResource {
    // Re-runs the request check at this point, so a payload altered after creation cannot reach
    // batch building or observation.
    if (!davCalendarTrackingRequest(binding, op)) throw DavDeviceCalendarProjectionUnsupported("tracking_source")
    val mappings = binding.mappings.filter { it.resourceId == projection.resourceId }
    // The mapped entities and the projected events must match exactly as sets; any extra or
    // missing event rejects the projection.
    require(mappings.map { it.entityKey }.toSet() == projection.events.map { it.entityKey }.toSet())
    val baselines = mappings.map { mapping ->
        DavDeviceCalendarNativeBaseline.decode(mapping.baselineProjection).also {
            // Each stored baseline must describe the same provider row and revision as its
            // mapping, so the expected inventory is built from current data.
            require(it.providerVersion == mapping.providerVersion && it.event.id.toString() == mapping.providerId)
        }
    }
    val expected = DavDeviceCalendarInventory.create(
        binding,
        calendar,
        baselines.map { DavDeviceCalendarRow.of(it.event.values + mapOf("dirty" to "0", "sync_data3" to op.id)) },
        baselines.flatMap { it.attendees },
        baselines.flatMap { it.reminders },
        baselines.flatMap { it.properties },
    )
    return observeDavDeviceCalendarCanonicalWrite(binding, op, projection, expected)
        ?: throw DavDeviceCalendarProjectionUnsupported("tracking_baseline")
}

/**
 * Builds a batch that clears the dirty flag of an unchanged provider slice and stamps it with the
 * operation id.
 */
fun prepareDavDeviceCalendarTrackingBatch(
    binding: DavDeviceBinding,
    op: DavDeviceOperation,
    projection: DavDeviceCalendarProjection,
    before: DavDeviceCalendarInventory,
): DavDeviceCalendarBatch {
    val target = trackingTarget(binding, op, projection, before.calendar)
    val resourceKey = davCalendarResourceKey(projection.resourceId)
    // Collects the provider rows tagged with this binding id in sync_data1 and this resource key
    // in sync_data2.
    val existing = before.events.filter {
        it["sync_data1"] == binding.id && it["sync_data2"] == resourceKey
    }
    val mappings = binding.mappings.filter { it.resourceId == projection.resourceId }
    // The provider row ids must equal the mapped providerIds exactly; a row added or removed on
    // the device stops the batch.
    if (existing.map(DavDeviceCalendarRow::id).map(Long::toString).toSet() !=
        mappings.map(DavDeviceMapping::providerId).toSet()
    ) throw DavDeviceCalendarProjectionUnsupported("tracking_membership")

    existing.forEach { row ->
        val mapping = mappings.single { it.providerId == row.id.toString() }
        // The revision is computed with dirty forced to "0". A row with dirty "1" but unchanged
        // content still matches its mapping's providerVersion, while any edited field fails.
        val clean = DavDeviceCalendarRow.of(row.values + ("dirty" to "0"))
        if (row["dirty"] !in setOf("0", "1") || row["deleted"] != "0" ||
            davCalendarEventRevision(before, clean) != mapping.providerVersion
        ) throw DavDeviceCalendarProjectionUnsupported("tracking_changed")
    }
    val providerIds = target.mappings.associate {
        it.entityKey to davCalendarSyncId(binding.id, projection.resourceId, it.entityKey)
    }
    // Starts from the shared batch assertions, so the update runs only if the provider still looks
    // as checked above.
    val changes = davCalendarBatchAssertions(
        binding,
        projection.resourceId,
        before,
        existing,
        providerIds,
    ).toMutableList()
    // Each update matches one row by _id and calendar_id and expects exactly one affected row.
    existing.forEach { row ->
        changes += DavCalendarChange(
            table = DavCalendarTable.EVENTS,
            kind = DavCalendarChangeKind.UPDATE,
            selection = "_id=? AND calendar_id=?",
            arguments = listOf(row.id.toString(), before.calendar.id.toString()),
            values = mapOf("dirty" to "0", "sync_data3" to op.id),
            expectedCount = 1,
        )
    }
    checkDavCalendarBatchSize(changes)
    return DavDeviceCalendarBatch(binding, op, projection, before, changes, providerIds)
}

/** All target rows must still be logically identical and must now contain only 0/1 dirty state. */
fun observeDavDeviceCalendarTracking(
    binding: DavDeviceBinding,
    op: DavDeviceOperation,
    projection: DavDeviceCalendarProjection,
    inventory: DavDeviceCalendarInventory,
): DavDeviceCalendarWrittenResource? {
    if (inventory.bindingId != binding.id) return null
    // A binding with no provider calendar, or an inventory from another binding or calendar, means
    // nothing observable was written.
    val calendarId = binding.provider?.calendarId ?: return null
    if (inventory.calendar.id != calendarId) return null
    val target = trackingTarget(binding, op, projection, inventory.calendar)
    val rows = inventory.events.filter {
        it["sync_data1"] == binding.id && it["sync_data2"] == davCalendarResourceKey(projection.resourceId)
    }
    // The tagged rows must match the target's providerIds exactly as sets; any difference returns
    // null.
    if (rows.map(DavDeviceCalendarRow::id).map(Long::toString).toSet() !=
        target.mappings.map(DavDeviceMapping::providerId).toSet()
    ) return null
    // Row identity, instance linkage and all ten sync_data columns must equal the baseline, so the
    // sync_data3 stamp must already be present.
    val field = setOf(
        "_id", "calendar_id", "_sync_id", "uid2445", "original_id", "original_sync_id",
        "originalInstanceTime", "originalAllDay",
    ) + (1..10).map { "sync_data$it" }
    target.mappings.forEach { mapping ->
        val row = rows.single { it.id.toString() == mapping.providerId }
        val expected = DavDeviceCalendarNativeBaseline.decode(mapping.baselineProjection).event
        if (row["dirty"] !in setOf("0", "1") || row["deleted"] !in setOf("0", "1") ||
            row["lastSynced"] != "0" || field.any { row[it] != expected[it] }
        ) return null
        // A dirty "1" row is accepted with its field checks alone, while a clean row must also
        // keep the revision recorded in its mapping.
        if (row["dirty"] == "0" && davCalendarEventRevision(inventory, row) != mapping.providerVersion) return null
    }
    return DavDeviceCalendarWrittenResource(projection.resourceId, target.mappings, inventory)
}
