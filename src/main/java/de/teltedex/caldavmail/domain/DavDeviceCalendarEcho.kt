/*
 * Runs and checks the provider-side write that follows a confirmed calendar push (the "echo").
 * `acknowledge` checks the push, then creates, reuses or recovers a PULL_UPSERT operation and runs
 * it through the bridge. `recover` resumes an existing echo operation. The top-level helpers
 * decide whether an operation is a valid echo of its push and whether it is settled or retained.
 * They also build the target mappings, plan the provider changes and verify the provider state
 * afterwards. State lives in the binding's operation list and mappings, which are re-read from
 * `bindings` after each bridge call, and the companion lock serializes all echo work across
 * instances.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class DavDeviceCalendarEcho(
    private val bindings: EncryptedDavDeviceBindings,
    private val deviceKey: String,
    private val source: DavDeviceCalendarSourceReader,
    private val originals: CalendarOriginalDocuments,
    private val contents: DavDeviceCalendarContents = defaultDavDeviceCalendarContents(),
    private val writer: DavDeviceCalendarWriter = defaultDavDeviceCalendarWriter(),
) {
    /**
     * Every enqueue, run and recover below goes through this bridge, which is built on the same
     * bindings store and device key as this class.
     */
    private val bridge = DavDeviceBridge(bindings, deviceKey)

    /**
     * Holds the shared lock, then works on Dispatchers.Default. Returns Complete when this push
     * already has a confirmed or retained echo, or when the echo run confirms; otherwise it
     * returns Blocked with an error key. A missing binding throws DavDeviceBindingChanged, and a
     * wrong device, kind, generation or phase fails a require.
     */
    suspend fun acknowledge(bindingId: String, generation: Long, pushOperationId: String): DavDeviceCalendarEchoResult = echoLock.withLock {
        withContext(Dispatchers.Default) {
            // This is a var because `bridge.enqueue` returns the updated binding, which replaces
            // this snapshot.
            var binding = bindings.get(bindingId) ?: throw DavDeviceBindingChanged()
            require(binding.source.deviceKey == deviceKey)
            require(binding.source.kind == DavDeviceKind.CALENDAR)
            require(binding.generation == generation)
            require(binding.phase == DavDevicePhase.ACTIVE)
            // `single` throws unless exactly one operation carries this id.
            val push = binding.operations.single { it.id == pushOperationId }
            require(push.kind == DavDeviceOperationKind.PUSH_UPSERT)
            require(push.state == DavDeviceOperationState.CONFIRMED)
            val parent = DavDeviceCalendarPushPayload.decode(push.payloadReference)
            // The echo copies `parent.result` as its original, so a push without a result cannot
            // be echoed.
            require(parent.source == binding.source && parent.result != null)
            // A pending reply handoff blocks even when a finished echo already exists, because
            // this check comes first.
            if (parent.reply?.handoffPending == true) {
                return@withContext DavDeviceCalendarEchoResult.Blocked("device.calendar.reply_handoff_pending")
            }
            // A nonexecuted echo that a keep request has retained counts as done for this push, so
            // nothing is run.
            if (binding.operations.any { davCalendarEchoRetained(binding, it) &&
                    DavDeviceCalendarWritePayload.decode(it.payloadReference).pushOperationId == pushOperationId
            }) {
                return@withContext DavDeviceCalendarEchoResult.Complete(binding)
            }
            if (parent.keepRequestId.isNotEmpty()) {
                return@withContext DavDeviceCalendarEchoResult.Blocked("device.calendar.kept_transfer_required")
            }
            if (parent.nativeFields == null) {
                return@withContext DavDeviceCalendarEchoResult.Blocked("device.calendar.echo_snapshot_metadata_missing")
            }
            // Collects every PULL_UPSERT whose payload names this push. List order decides which
            // attempt counts as latest.
            val existing = binding.operations.filter {
                it.kind == DavDeviceOperationKind.PULL_UPSERT &&
                    DavDeviceCalendarWritePayload.decode(it.payloadReference).pushOperationId == pushOperationId
            }
            val latest = existing.lastOrNull()
            if (latest?.state == DavDeviceOperationState.CONFIRMED) return@withContext outcome(bindingId, latest.id)
            // A rolled-back echo is not resumed; a fresh one is created instead.
            val pending = latest?.takeUnless {
                // Example: if the latest attempt is NOT_APPLIED with error key
                // "device.calendar.batch_rolled_back", `pending` becomes null and a new operation
                // is created. If it is NOT_APPLIED with any other key, it stays pending and is
                // blocked below.
                it.state == DavDeviceOperationState.NOT_APPLIED &&
                    binding.errorKey in setOf("device.calendar.version_changed", "device.calendar.batch_rolled_back")
            }
            // The checkpoint is fetched on every path, but only the new-operation branch calls it,
            // and only `bridge.run` receives it.
            val checkpoint = source.localCheckpoint(bindingId, generation)
            // A DISPATCHING attempt goes through `bridge.recover`, with an executor built without
            // the checkpoint, instead of being run again.
            if (pending?.state == DavDeviceOperationState.DISPATCHING) {
                bridge.recover(bindingId, pending.id, DavDeviceCalendarExecutor(originals, contents, writer))
                return@withContext outcome(bindingId, pending.id)
            }
            // Only PREPARED attempts are resumed automatically; any other non-confirmed state
            // needs an explicit retry.
            if (pending != null && pending.state != DavDeviceOperationState.PREPARED) {
                return@withContext DavDeviceCalendarEchoResult.Blocked("device.calendar.echo_explicit_retry")
            }
            val op = if (pending == null) {
                // No other operation may be confirmed, settled or a rolled-back echo of this push.
                require(binding.operations.none {
                    (it.state == DavDeviceOperationState.CONFIRMED || davCalendarOperationSettled(binding, it) ||
                        it.state == DavDeviceOperationState.NOT_APPLIED) && davCalendarEchoParent(binding, it) != null &&
                            DavDeviceCalendarWritePayload.decode(it.payloadReference).pushOperationId == pushOperationId
                })
                // The inventory is read before the checkpoint, and its revision is stored as the
                // operation's expectedProviderVersion.
                val before = contents.inventory(binding)
                checkpoint()
                // `davCalendarEchoParent` later requires the source, resource id, original and
                // participant addresses to equal the push's own values, so they are copied
                // unchanged.
                val payload = DavDeviceCalendarWritePayload(
                    source = binding.source,
                    resourceId = parent.resourceId,
                    original = parent.result,
                    participantAddresses = parent.participantAddresses,
                    pushOperationId = pushOperationId,
                    schemaVersion = parent.schemaVersion,
                )
                // `expectedRemoteVersion` holds the push's result version, which
                // `davCalendarEchoParent` compares through `calendarMailEtagIdentity`. The
                // enqueued binding replaces the local snapshot.
                DavDeviceOperation(
                    id = newCalendarRecordId(),
                    generation = generation,
                    kind = DavDeviceOperationKind.PULL_UPSERT,
                    origin = DavDeviceOperationOrigin.USER_CHANGE,
                    entityKey = davCalendarResourceKey(parent.resourceId),
                    payloadReference = payload.encode(),
                    expectedRemoteVersion = parent.resultVersion,
                    expectedProviderVersion = before.revision,
                ).also { created -> binding = bridge.enqueue(binding, created) }
            } else pending
            // The outcome re-reads the binding, because the run changes the stored operation
            // state.
            bridge.run(bindingId, op.id, DavDeviceCalendarExecutor(originals, contents, writer, checkpoint))
            outcome(bindingId, op.id)
        }
    }

    /**
     * Unlike `acknowledge`, this checks only the device key and that the operation is a valid
     * echo. Generation and phase are not checked.
     */
    suspend fun recover(bindingId: String, operationId: String): DavDeviceCalendarEchoResult = echoLock.withLock {
        withContext(Dispatchers.Default) {
            val binding = bindings.get(bindingId) ?: throw DavDeviceBindingChanged()
            require(binding.source.deviceKey == deviceKey)
            val op = binding.operations.single { it.id == operationId }
            require(davCalendarEchoParent(binding, op) != null)
            bridge.recover(bindingId, operationId, DavDeviceCalendarExecutor(originals, contents, writer))
            outcome(bindingId, operationId)
        }
    }

    /**
     * Re-reads the binding so the stored state after a run or recover is reported. Blocked carries
     * the binding-level error key, or "device.calendar.echo_unknown" when that key is empty.
     */
    private suspend fun outcome(id: String, operationId: String): DavDeviceCalendarEchoResult {
        val binding = bindings.get(id) ?: throw DavDeviceBindingChanged()
        val op = binding.operations.single { it.id == operationId }
        return if (op.state == DavDeviceOperationState.CONFIRMED) DavDeviceCalendarEchoResult.Complete(binding) else DavDeviceCalendarEchoResult.Blocked(binding.errorKey.ifEmpty { "device.calendar.echo_unknown" })
    }

    companion object {
        // Shared by all instances so echoes never run concurrently.
        private val echoLock = Mutex()
    }
}

/**
 * Holds eighteen provider fields: eight named columns plus sync_data1 to sync_data10. The batch
 * planner requires these to be unchanged since the previous baseline and always resets them to the
 * target baseline. The observer rejects any difference in them.
 */
private val echoIdentityFields = setOf(
    "_id",
    "calendar_id",
    "_sync_id",
    "uid2445",
    "original_id",
    "original_sync_id",
    "originalInstanceTime",
    "originalAllDay",
) + (1..10).map { "sync_data$it" }

/**
 * Returns the push payload only when `op` is a user-change PULL_UPSERT that mirrors a confirmed
 * user-change PUSH_UPSERT for the same entity key. Any failed require, failed `single` or
 * exception during decoding becomes null through runCatching.
 */
fun davCalendarEchoParent(
    binding: DavDeviceBinding,
    op: DavDeviceOperation,
): DavDeviceCalendarPushPayload? = runCatching {
    require(
        binding.source.kind == DavDeviceKind.CALENDAR &&
            op.kind == DavDeviceOperationKind.PULL_UPSERT &&
            op.origin == DavDeviceOperationOrigin.USER_CHANGE
    )
    val echo = DavDeviceCalendarWritePayload.decode(op.payloadReference)
    require(echo.pushOperationId.isNotEmpty() && echo.source == binding.source)
    // If the push id is missing or appears twice, the result is null.
    val push = binding.operations.single { it.id == echo.pushOperationId }
    require(
        push.kind == DavDeviceOperationKind.PUSH_UPSERT &&
            push.origin == DavDeviceOperationOrigin.USER_CHANGE &&
            push.state == DavDeviceOperationState.CONFIRMED &&
            push.entityKey == op.entityKey
    )
    val parent = DavDeviceCalendarPushPayload.decode(push.payloadReference)
    // These are the same two conditions that make `acknowledge` return Blocked.
    require(parent.reply?.handoffPending != true && parent.keepRequestId.isEmpty())
    // Versions are compared through `calendarMailEtagIdentity` rather than directly.
    require(
        parent.source == binding.source &&
            parent.result == echo.original &&
            parent.resourceId == echo.resourceId &&
            parent.participantAddresses == echo.participantAddresses &&
            parent.result !== null && parent.nativeFields !== null &&
            calendarMailEtagIdentity(parent.resultVersion) ==
            calendarMailEtagIdentity(op.expectedRemoteVersion)
    )
    parent
}.getOrNull()

/**
 * True for a NOT_APPLIED or SUSPENDED valid echo that is retained itself, or whose push already
 * has another confirmed valid echo.
 */
fun davCalendarEchoSettled(binding: DavDeviceBinding, op: DavDeviceOperation): Boolean {
    val states = setOf(DavDeviceOperationState.NOT_APPLIED, DavDeviceOperationState.SUSPENDED)
    if (op.state !in states || davCalendarEchoParent(binding, op) === null) return false
    val pushId = DavDeviceCalendarWritePayload.decode(op.payloadReference).pushOperationId
    // Retention requires NOT_APPLIED, so a SUSPENDED echo can only be settled through the sibling
    // check below.
    if (davCalendarEchoRetained(binding, op)) return true
    return binding.operations.any {
        it.id != op.id && it.state == DavDeviceOperationState.CONFIRMED &&
            davCalendarEchoParent(binding, it) !== null &&
            DavDeviceCalendarWritePayload.decode(it.payloadReference).pushOperationId == pushId
    }
}

/**
 * Marks a valid echo whose operation is known not to have executed (state NOT_APPLIED).
 */
fun davCalendarEchoKnownNonexecution(binding: DavDeviceBinding, op: DavDeviceOperation): Boolean =
    op.state == DavDeviceOperationState.NOT_APPLIED &&
        davCalendarEchoParent(binding, op) !== null

/**
 * `retainedByRequestId` is set by `davCalendarKeepRetainedOperations`.
 */
fun davCalendarEchoRetained(binding: DavDeviceBinding, op: DavDeviceOperation): Boolean =
    davCalendarEchoKnownNonexecution(binding, op) &&
        DavDeviceCalendarWritePayload.decode(op.payloadReference).retainedByRequestId.isNotEmpty()

/**
 * Lists the ids of nonexecuted, unsettled echoes for one resource. These are exactly the
 * operations that `davCalendarKeepRetainedOperations` accepts.
 */
fun davCalendarEchoRetentionCandidates(binding: DavDeviceBinding, resourceId: String): List<String> =
    binding.operations.filter {
        it.entityKey == davCalendarResourceKey(resourceId) &&
            davCalendarEchoKnownNonexecution(binding, it) &&
            !davCalendarEchoSettled(binding, it)
    }.map { it.id }

/**
 * Returns the whole operation list in its original order, with only the listed echoes rewritten to
 * carry the request id. The caller must store the list for the change to take effect.
 */
fun davCalendarKeepRetainedOperations(
    binding: DavDeviceBinding,
    request: DavDeviceCalendarKeptRequest,
): List<DavDeviceOperation> {
    val ids = request.retainedEchoIds.toSet()
    // Duplicate ids throw. Example: ["a", "a"] gives a set of size 1 against a list of size 2.
    require(ids.size == request.retainedEchoIds.size)
    // Each id must exist exactly once and be a retention candidate for the request's resource.
    for (id in ids) binding.operations.single { it.id == id }.also {
        require(
            it.entityKey == davCalendarResourceKey(request.snapshot.resourceId) &&
                davCalendarEchoKnownNonexecution(binding, it) &&
                !davCalendarEchoSettled(binding, it)
        )
    }
    return binding.operations.map { operation ->
        if (operation.id !in ids) operation else operation.copy(
            payloadReference = DavDeviceCalendarWritePayload.decode(operation.payloadReference)
                .copy(retainedByRequestId = request.id).encode()
        )
    }
}

/**
 * The order of checks matters. A pending reply handoff needs an echo even if the kept transfer
 * completed, and a kept completion wins over a missing result.
 */
fun davCalendarPushNeedsEcho(binding: DavDeviceBinding, push: DavDeviceOperation): Boolean {
    require(push.kind == DavDeviceOperationKind.PUSH_UPSERT && push.state == DavDeviceOperationState.CONFIRMED)
    val parent = DavDeviceCalendarPushPayload.decode(push.payloadReference)
    require(parent.source == binding.source)
    if (parent.reply?.handoffPending == true) return true
    if (davCalendarKeptPushCompleted(binding, push)) return false
    if (parent.result === null) return true
    if (binding.operations.any {
            davCalendarEchoRetained(binding, it) &&
                DavDeviceCalendarWritePayload.decode(it.payloadReference).pushOperationId == push.id
        }
    ) return false
    if (binding.operations.any {
            it.state == DavDeviceOperationState.CONFIRMED &&
                davCalendarEchoParent(binding, it) !== null &&
                DavDeviceCalendarWritePayload.decode(it.payloadReference).pushOperationId == push.id
        }
    ) return false
    // The isNotEmpty guard is needed because `all` on an empty list is true. A resource with no
    // mappings therefore still needs an echo.
    val mappings = binding.mappings.filter { it.resourceId == parent.resourceId }
    if (mappings.isNotEmpty() && mappings.all {
            it.original == parent.result &&
                calendarMailEtagIdentity(it.remoteVersion) == calendarMailEtagIdentity(parent.resultVersion)
        }
    ) return false
    return true
}

/**
 * Builds one target mapping per projected event. Each mapping's confirmed baseline is the frame
 * sent by the push, overlaid with this echo's write values. The stored mappings must be fully in
 * the before-push state or the after-push state.
 */
private fun echoBaselines(
    binding: DavDeviceBinding,
    op: DavDeviceOperation,
    projection: DavDeviceCalendarProjection,
    calendar: DavDeviceCalendarRow,
): List<DavDeviceMapping> {
    val parent = requireNotNull(davCalendarEchoParent(binding, op))
    val old = binding.mappings.filter { it.resourceId == projection.resourceId }
    val keys = projection.events.map(DavDeviceProjectedCalendarEvent::entityKey).toSet()
    val oldKeys = old.map(DavDeviceMapping::entityKey).toSet()
    // Mappings still describe the state before the push was applied.
    val beforeClaim = oldKeys == keys - parent.nativeAdditions + parent.nativeRemovals.keys &&
        old.all { it.original == parent.previous } &&
        parent.nativeRemovals.all { (key, value) ->
            old.singleOrNull { it.entityKey == key } == value.mapping
        }
    // Mappings already describe the pushed result.
    val afterClaim = oldKeys == keys && old.all { it.original == parent.result } &&
        parent.nativeAdditions.all { key ->
            old.single { it.entityKey == key }.providerId ==
                DavDeviceCalendarNativeBaseline.decode(parent.nativeFrames.getValue(key)).event.id.toString()
        }
    // Example: projected keys {m, o1}, native additions {o1} and native removals {o2}. A
    // before-push claim needs the old keys {m, o2}, while an after-push claim needs {m, o1}.
    require(old.isNotEmpty() && (beforeClaim || afterClaim))
    require(parent.nativeAdditions.all(keys::contains))
    // A removed key may appear in the projection only if the push also re-added it.
    require(parent.nativeRemovals.keys.none { it in keys && it !in parent.nativeAdditions })
    require(old.all { it.original == parent.previous || it.original == parent.result })
    // A null `nativeFields` fails here, because null never equals the key set.
    require(parent.nativeFields?.keys == keys)
    val owner = validateDavCalendarCapabilities(binding, calendar, projection).owner(binding)
    // There must be exactly one master event (one with no original start), and it must already be
    // mapped, because its provider id is taken from the old mappings.
    val master = projection.events.single { it.originalStart === null }
    val masterId = old.single { it.entityKey == master.entityKey }.providerId
    // In the before-push state, mappings of removed keys are ignored, so a removed and re-added
    // occurrence is handled as a created event.
    return projection.events.map { event ->
        val mapping = old.singleOrNull {
            it.entityKey == event.entityKey &&
                (afterClaim || it.entityKey !in parent.nativeRemovals)
        }
        // A stored baseline must agree with its mapping's provider version and provider id.
        val mappedBaseline = mapping?.let {
            DavDeviceCalendarNativeBaseline.decode(it.baselineProjection).also { baseline ->
                require(baseline.providerVersion == it.providerVersion && baseline.event.id.toString() == it.providerId)
            }
        }
        val created = parent.nativeAdditions.contains(event.entityKey)
        require(created || mapping !== null)
        // The frame sent by the push is preferred, and the mapped baseline is used when the push
        // sent no frame for this key.
        val sent = requireNotNull(
            parent.nativeFrames[event.entityKey]?.let(DavDeviceCalendarNativeBaseline::decode) ?: mappedBaseline,
        )
        val write = davCalendarWriteValues(binding, op, projection, event, owner)
        if (created) {
            // A created occurrence must derive its own entity key from the sent master and the
            // sent row.
            val sentMaster = DavDeviceCalendarNativeBaseline.decode(parent.nativeFrames.getValue(master.entityKey)).event
            require(davCalendarNativeOccurrenceKey(sentMaster, sent.event) == event.entityKey)
        } else {
            requireNotNull(mapping)
            requireNotNull(mappedBaseline)
            // In the after-push state, sync_data3 and sync_data5 are compared with the values this
            // echo writes rather than with the sent frame.
            require(
                sent.event.id == mappedBaseline.event.id &&
                    davCalendarNativeIdentityFields.all { field ->
                        val sentField = if (mapping.original == parent.result && field in setOf("sync_data3", "sync_data5")) write[field] else sent.event[field]
                        mappedBaseline.event[field] == sentField
                    }
            )
        }
        // Later maps override earlier ones, so the write values replace sent values and the
        // explicit fields replace both. Example: for an occurrence, original_id becomes masterId;
        // for the master it is null.
        val values = sent.event.values + write + mapOf(
            "original_id" to master.takeIf { event.originalStart !== null }?.let { masterId },
            "lastSynced" to "0",
            "original_sync_id" to master.takeIf { event.originalStart !== null }?.let { davCalendarSyncId(binding.id, projection.resourceId, it.entityKey) },
            "hasAlarm" to event.values["hasAlarm"],
            "selfAttendeeStatus" to event.values["selfAttendeeStatus"],
        )
        // A created event that is already mapped (after-push state) must keep the identity fields
        // of its mapped baseline.
        if (created && mapping !== null) {
            require(
                mapping.original == parent.result &&
                    mappedBaseline !== null &&
                    sent.event.id == mappedBaseline.event.id &&
                    davCalendarNativeIdentityFields.all { mappedBaseline.event[it] == values[it] }
            )
        }
        // When the push sent no native frames at all, the mapped baseline's reminders are kept.
        // Otherwise the sent and projected reminders are confirmed together.
        val reminders = parent.nativeFrames.takeIf(Map<String, *>::isEmpty)?.let {
            requireNotNull(mappedBaseline).reminders
        } ?: confirmedDavCalendarReminderRows(sent.reminders, event.reminders)
        // Attendee rows are adjusted only when the push carried a reply.
        val attendees = parent.reply?.let { reply ->
            confirmedDavCalendarParticipationRows(sent.attendees, event, reply.actor)
        } ?: sent.attendees
        val confirmed = DavDeviceCalendarNativeBaseline.of(
            DavDeviceCalendarRow.of(values),
            attendees,
            reminders,
            sent.properties,
        )
        // Each mapping takes the projection's remote version and original, and the provider
        // version of the confirmed baseline.
        DavDeviceMapping(
            event.entityKey,
            projection.resourceId,
            sent.event.id.toString(),
            projection.remoteVersion,
            confirmed.providerVersion,
            confirmed.encode(),
            projection.original,
        )
    }
}

/**
 * True when the row is not "0"-deleted, when any field other than dirty or deleted differs in
 * presence or value, or when its child rows differ. Callers may pass planned attendees instead of
 * the inventory's attendees.
 */
private fun echoDifferent(
    current: DavDeviceCalendarRow,
    baseline: DavDeviceCalendarNativeBaseline,
    inventory: DavDeviceCalendarInventory,
    attendees: List<DavDeviceCalendarRow> = inventory.attendees,
): Boolean {
    // A missing "deleted" value also counts as different.
    if (current["deleted"] != "0") return true
    if ((current.values.keys + baseline.event.values.keys).any {
            it !in setOf("dirty", "deleted") && (
                it in current.values != it in baseline.event.values ||
                    !davCalendarNativeValueEquivalent(it, current[it], baseline.event[it])
                )
        }
    ) return true
    // Child rows of the current event, compared without their own row and event ids.
    fun List<DavDeviceCalendarRow>.children() = filter { it["event_id"] == current.id.toString() }
        .map { encodeDavCalendarValues(it.values - setOf("_id", "event_id")) }.sorted()
    // Child rows are encoded and sorted, so their order does not matter.
    return attendees.children() != baseline.attendees.children() ||
        inventory.reminders.children() != baseline.reminders.children() ||
        inventory.extendedProperties.children() != baseline.properties.children()
}

/**
 * Plans one provider batch: assertions on the current rows, deletion of the push's removed rows,
 * attendee status restores for a reply, and one guarded update per target event. Only the
 * projected events' sync ids go into the batch.
 */
fun prepareDavDeviceCalendarEchoBatch(
    binding: DavDeviceBinding,
    op: DavDeviceOperation,
    projection: DavDeviceCalendarProjection,
    before: DavDeviceCalendarInventory,
): DavDeviceCalendarBatch {
    val target = echoBaselines(binding, op, projection, before.calendar)
    val parent = requireNotNull(davCalendarEchoParent(binding, op))
    val targetIds = target.map(DavDeviceMapping::providerId).toSet()
    val removedIds = parent.nativeRemovals.values.map { it.mapping.providerId }.toSet()
    // A row cannot be both a target and a removal.
    require(targetIds.intersect(removedIds).isEmpty())
    val allIds = targetIds + removedIds
    val rows = before.events.filter { it.id.toString() in allIds }
    val removedRows = rows.filter { it.id.toString() in removedIds }
    // Removed rows that are already gone pass this check. A removed row that is still present must
    // be deleted="1" and match its removal frame, or the write precondition has changed.
    for (removal in parent.nativeRemovals.values) {
        val row = removedRows.singleOrNull { it.id.toString() == removal.mapping.providerId }
        if (row !== null && (
                row["deleted"] != "1" ||
                    davCalendarOccurrenceRemovalFrame(before, row) != removal.nativeFrame
                )
        ) throw DavDeviceCalendarWritePreconditionChanged()
    }
    // No other row may be tagged with this binding and resource.
    require(before.events.none { row ->
        row["sync_data1"] == binding.id &&
            row["sync_data2"] == davCalendarResourceKey(projection.resourceId) &&
            row.id.toString() !in allIds
    })
    val syncIds = projection.events.associate { it.entityKey to davCalendarSyncId(binding.id, projection.resourceId, it.entityKey) }
    // The removed keys' sync ids are added only for the assertions and the duplicate check.
    val allSyncIds = syncIds + parent.nativeRemovals.keys.associateWith {
        davCalendarSyncId(binding.id, projection.resourceId, it)
    }
    // A row carrying one of these sync ids must be one of the selected rows.
    require(before.events.none { it["_sync_id"] in allSyncIds.values && it !in rows })
    val identified = rows.count {
        (it["sync_data1"] == binding.id && it["sync_data2"] == davCalendarResourceKey(projection.resourceId)) ||
            it["_sync_id"] in allSyncIds.values
    }
    val changes = davCalendarBatchAssertions(
        binding,
        projection.resourceId,
        before,
        rows,
        allSyncIds,
        identified,
    ).toMutableList()
    changes += davCalendarNativeRowPresenceAssertions(before.calendar.id, allIds, rows)
    changes += davCalendarDeleteRows(before, removedRows)
    // Tracks the attendee statuses this batch will write, so the dirty decision below sees them.
    val plannedAttendees = before.attendees.toMutableList()
    for (mapping in target) {
        // Targets without a provider row get no update.
        val current = rows.singleOrNull { it.id.toString() == mapping.providerId } ?: continue
        require(
            current["dirty"] in setOf("0", "1") &&
                current["deleted"] in setOf("0", "1") && current["lastSynced"] == "0"
        )
        // The previous state is the existing mapping with the same key and provider id. For newly
        // created events it falls back to the sent frame, and `getValue` throws if neither exists.
        val previous = (
            binding.mappings.singleOrNull {
                it.entityKey == mapping.entityKey && it.providerId == mapping.providerId
            }?.let { DavDeviceCalendarNativeBaseline.decode(it.baselineProjection) }
                ?: DavDeviceCalendarNativeBaseline.decode(parent.nativeFrames.getValue(mapping.entityKey))
            )
        // An identity field changed since the previous state stops the planning.
        require(echoIdentityFields.all { current[it] == previous.event[it] })
        val baseline = DavDeviceCalendarNativeBaseline.decode(mapping.baselineProjection)
        val event = projection.events.single { it.entityKey == mapping.entityKey }
        val sent = parent.nativeFrames[mapping.entityKey]?.let(DavDeviceCalendarNativeBaseline::decode)
        // For the replying actor (email matched case-insensitively), the target status is restored
        // only if the provider still shows the status that was sent or previous. A different
        // status is left untouched. The update repeats the old status in its filter and expects
        // exactly one row.
        parent.reply?.let { reply ->
            baseline.attendees.filter { it["attendeeEmail"].equals(reply.actor, true) }.forEach { target ->
                val actual = before.attendees.singleOrNull { it.id == target.id && it["event_id"] == current.id.toString() } ?: return@forEach
                val expected = sent?.attendees?.singleOrNull { it.id == target.id } ?: previous.attendees.single { it.id == target.id }
                if (actual["attendeeStatus"] != target["attendeeStatus"] && actual["attendeeStatus"] == expected["attendeeStatus"]) {
                    changes += DavCalendarChange(
                        DavCalendarTable.ATTENDEES,
                        DavCalendarChangeKind.UPDATE,
                        "_id=? AND event_id=? AND attendeeStatus=?",
                        listOf(actual.id.toString(), current.id.toString(), requireNotNull(actual["attendeeStatus"])),
                        mapOf("attendeeStatus" to target["attendeeStatus"]),
                        expectedCount = 1,
                    )
                    // `actual` came from `before.attendees`, so its index is always found.
                    val index = plannedAttendees.indexOfFirst { it.id == actual.id }
                    plannedAttendees[index] = DavDeviceCalendarRow.of(actual.values + ("attendeeStatus" to target["attendeeStatus"]))
                }
            }
        }
        val values = current.values.toMutableMap()
        val write = davCalendarWriteValues(binding, op, projection, event).keys
        val managed = write + setOf("original_id", "original_sync_id") +
            setOf("hasAlarm").takeIf { sent !== null }.orEmpty() +
            setOf("selfAttendeeStatus").takeIf { parent.reply !== null }.orEmpty()
        (managed - setOf("dirty", "deleted")).forEach { field ->
            val expected = if (sent !== null) sent.event[field] else run {
                // With no sent frame, a field the push touched for this key is expected at the
                // baseline value, and any other field at the previous value.
                val fields = parent.nativeFields!!
                if (field in fields.getValue(mapping.entityKey)) baseline.event[field] else previous.event[field]
            }
            // A field is reset to the baseline when it is an identity field or still equals the
            // expected or baseline value. A value that differs from both is kept as a device
            // change.
            if (field in echoIdentityFields ||
                davCalendarNativeValueEquivalent(field, current[field], expected) ||
                davCalendarNativeValueEquivalent(field, current[field], baseline.event[field])
            ) values[field] = baseline.event[field]
        }
        // Dirty becomes "1" only if differences from the target remain after the planned attendee
        // changes.
        values["dirty"] = if (echoDifferent(
                DavDeviceCalendarRow.of(values),
                baseline,
                before,
                plannedAttendees,
            )
        ) "1" else "0"
        // Read-only provider fields are dropped, and only new or changed fields are written.
        val update = values.filter { (field, value) ->
            field !in davCalendarProviderReadOnlyEventFields &&
                (field !in current.values || current[field] != value)
        }
        // Each update is limited to this row id within this calendar and expects exactly one row.
        if (update.isNotEmpty()) changes += DavCalendarChange(
            DavCalendarTable.EVENTS,
            DavCalendarChangeKind.UPDATE,
            "_id=? AND calendar_id=?",
            listOf(current.id.toString(), before.calendar.id.toString()),
            update,
            expectedCount = 1,
        )
    }
    checkDavCalendarBatchSize(changes)
    return DavDeviceCalendarBatch(binding, op, projection, before, changes, syncIds)
}

/**
 * Verifies the provider state after the write. It returns null when the inventory belongs to
 * another binding or calendar, when removed rows or their children remain, when an untargeted row
 * is tagged with this resource, or when a target row is in an unexpected state.
 */
fun observeDavDeviceCalendarEcho(
    binding: DavDeviceBinding,
    op: DavDeviceOperation,
    projection: DavDeviceCalendarProjection,
    inventory: DavDeviceCalendarInventory,
): DavDeviceCalendarWrittenResource? {
    if (inventory.bindingId != binding.id || inventory.calendar.id != binding.provider?.calendarId) return null
    val target = echoBaselines(binding, op, projection, inventory.calendar)
    val parent = requireNotNull(davCalendarEchoParent(binding, op))
    val removedIds = parent.nativeRemovals.values.map { it.mapping.providerId }.toSet()
    if (inventory.events.any { it.id.toString() in removedIds } ||
        (inventory.attendees + inventory.reminders + inventory.extendedProperties).any {
            it["event_id"] in removedIds
        }
    ) return null
    val ids = target.map { it.providerId }.toSet()
    val syncIds = (target.map { it.entityKey } + parent.nativeRemovals.keys).map {
        davCalendarSyncId(binding.id, projection.resourceId, it)
    }.toSet()
    if (inventory.events.any {
            it.id.toString() !in ids && (
                (it["sync_data1"] == binding.id && it["sync_data2"] == davCalendarResourceKey(projection.resourceId)) ||
                    it["_sync_id"] in syncIds
                )
        }
    ) return null
    // Because `map` is inline, the `return null` inside this lambda exits the whole function.
    val observed = target.map { mapping ->
        val current = inventory.events.singleOrNull { it.id.toString() == mapping.providerId }
            ?: return@map mapping
        val baseline = DavDeviceCalendarNativeBaseline.decode(mapping.baselineProjection)
        if (current["dirty"] !in setOf("0", "1") || current["deleted"] !in setOf("0", "1") ||
            current["lastSynced"] != "0" ||
            echoIdentityFields.any { current[it] != baseline.event[it] } ||
            (current["dirty"] == "0" && echoDifferent(current, baseline, inventory))
        ) return null
        // Dirty rows are accepted with the planned mapping unchanged.
        if (current["dirty"] == "1") return@map mapping
        // A clean matching row is captured again, so the mapping holds the provider's actual
        // version and baseline.
        val actual = DavDeviceCalendarNativeBaseline.capture(inventory, current)
        mapping.copy(providerVersion = actual.providerVersion, baselineProjection = actual.encode())
    }
    return DavDeviceCalendarWrittenResource(projection.resourceId, observed, inventory)
}
