/*
 * Turns a confirmed calendar creation into claimed device mappings, using an administrative pull
 * that points back at that creation. davCalendarCreateClaimParent is the gate every path uses: it
 * checks that the pull, its parent PUSH_CREATE and both payloads agree, and it answers null
 * instead of throwing. The batch preparer and the observer both rebuild the expected mappings from
 * that parent. The preparer then writes canonical values onto the rows the creation left, while
 * the observer reads back what the device now holds. The class drives it all: it reuses or
 * enqueues a claim pull, runs or recovers it through the bridge, then rereads the binding to
 * decide completion.
 */
package de.teltedex.caldavmail.domain

/**
 * Scans every operation, decoding the payload only for confirmed pulls because && short-circuits.
 * A pull counts only if its parent still validates, so a confirmed pull whose chain has since
 * broken does not complete the claim.
 */
internal fun davCalendarCreateClaimCompleted(binding: DavDeviceBinding, createId: String): Boolean =
    binding.operations.any { operation ->
        operation.kind == DavDeviceOperationKind.PULL_UPSERT &&
            operation.state == DavDeviceOperationState.CONFIRMED &&
            DavDeviceCalendarWritePayload.decode(operation.payloadReference).createOperationId == createId &&
            davCalendarCreateClaimParent(binding, operation) != null
    }

/**
 * A claim pull that did not land (NOT_APPLIED or SUSPENDED) is settled when another pull for the
 * same creation has been confirmed. For example, a suspended attempt whose twin went through
 * answers true, while a failed attempt with no confirmed twin answers false.
 */
internal fun davCalendarCreateClaimSettled(
    binding: DavDeviceBinding,
    op: DavDeviceOperation,
): Boolean = when {
    op.kind != DavDeviceOperationKind.PULL_UPSERT -> false
    op.state !in setOf(
        DavDeviceOperationState.NOT_APPLIED,
        DavDeviceOperationState.SUSPENDED,
    ) -> false
    davCalendarCreateClaimParent(binding, op) == null -> false
    else -> davCalendarCreateClaimCompleted(
        binding,
        DavDeviceCalendarWritePayload.decode(op.payloadReference).createOperationId,
    )
}

/**
 * Every require, decode and single call runs inside runCatching, so any mismatch, a missing or
 * duplicated parent id, or an undecodable payload yields null. The parent may be a user change or
 * a reconnect creation, but it must be confirmed and share the pull's entity key.
 */
internal fun davCalendarCreateClaimParent(
    binding: DavDeviceBinding,
    op: DavDeviceOperation,
): DavDeviceCalendarCreatePayload? = runCatching {
    require(
        op.kind == DavDeviceOperationKind.PULL_UPSERT &&
            op.origin == DavDeviceOperationOrigin.ADMINISTRATION &&
            binding.source.kind == DavDeviceKind.CALENDAR,
    )
    val payload = DavDeviceCalendarWritePayload.decode(op.payloadReference)
    require(payload.createOperationId.isNotEmpty() && payload.source == binding.source)
    // single throws on zero or several matches; runCatching turns that into no parent.
    val parent = binding.operations.single { it.id == payload.createOperationId }
    require(
        parent.kind == DavDeviceOperationKind.PUSH_CREATE &&
            parent.state == DavDeviceOperationState.CONFIRMED &&
            (parent.origin == DavDeviceOperationOrigin.USER_CHANGE ||
                davCalendarReconnectCreateOperation(binding, parent)) &&
            parent.entityKey == op.entityKey,
    )
    val create = DavDeviceCalendarCreatePayload.decode(parent.payloadReference)
    // The pull must carry exactly what the creation produced: the same resource, result document
    // and participants. Remote versions are compared through calendarMailEtagIdentity rather than
    // as raw text.
    require(
        create.source == binding.source &&
            create.result != null &&
            create.result == payload.original &&
            create.resourceId == payload.resourceId &&
            create.participantAddresses == payload.participantAddresses &&
            calendarMailEtagIdentity(create.resultVersion) ==
                calendarMailEtagIdentity(op.expectedRemoteVersion),
    )
    create
}.getOrNull()

private fun createClaimMappings(
    binding: DavDeviceBinding,
    operation: DavDeviceOperation,
    projection: DavDeviceCalendarProjection,
    calendar: DavDeviceCalendarRow,
): List<DavDeviceMapping> {
    val claim = requireNotNull(davCalendarCreateClaimParent(binding, operation))
    val write = davCalendarCreateComponentRows(
        binding,
        claim,
        projection.events,
        calendar,
    )
    val target = validateDavCalendarCapabilities(binding, calendar, projection).owner(binding)
    // The master is the one event without an originalStart; single throws if there are none or
    // several. Its written row id becomes original_id for every exception row.
    val masterId =
        write.getValue(
            projection.events.single { it.originalStart == null }.entityKey,
        ).event.id.toString()
    return projection.events.map { event ->
        val native = write.getValue(event.entityKey)
        val values = native.event.values +
            davCalendarWriteValues(binding, operation, projection, event, target)
        // lastSynced is fixed at "0" so the baseline matches the never-synced row state that the
        // claim checks require; hasAlarm and selfAttendeeStatus come from the projection event.
        val metadata = mapOf(
            "original_id" to
                if (event.originalStart == null) null else masterId,
            "lastSynced" to "0",
            "hasAlarm" to event.values["hasAlarm"],
            "selfAttendeeStatus" to
                event.values["selfAttendeeStatus"],
        )
        val row = DavDeviceCalendarRow.of(values + metadata)
        val baseline = DavDeviceCalendarNativeBaseline.of(
            row,
            native.attendees,
            native.reminders,
            native.properties,
        )
        // All events of the resource share the projection's resourceId, remoteVersion and
        // original; only the entity key, provider row and baseline differ per event.
        DavDeviceMapping(
            entityKey = event.entityKey,
            resourceId = projection.resourceId,
            providerId = row.id.toString(),
            remoteVersion = projection.remoteVersion,
            providerVersion = baseline.providerVersion,
            baselineProjection = baseline.encode(),
            original = projection.original,
        )
    }
}

internal fun prepareDavDeviceCalendarCreateClaimBatch(
    binding: DavDeviceBinding,
    op: DavDeviceOperation,
    projection: DavDeviceCalendarProjection,
    before: DavDeviceCalendarInventory,
): DavDeviceCalendarBatch {
    val claim = requireNotNull(davCalendarCreateClaimParent(binding, op))
    // The calendar must encode exactly as it did when the creation ran; otherwise this throws and
    // no batch is built.
    require(before.calendar.encode() == claim.calendarSignature)
    val target = createClaimMappings(binding, op, projection, before.calendar)
    // Refuses a second claim: no existing mapping may already hold this resource or any row id the
    // creation recorded.
    require(
        binding.mappings.none {
            it.resourceId == projection.resourceId || it.providerId in claim.nativeFrames
        },
    )
    // Only recorded rows still present are updated, but the presence assertions below are built
    // from every recorded id, not only the ones found.
    val rows = before.events.filter { it.id.toString() in claim.nativeFrames }
    val syncIds = projection.events.associate {
        it.entityKey to davCalendarSyncId(binding.id, projection.resourceId, it.entityKey)
    }
    val changes = davCalendarBatchAssertions(
        binding,
        projection.resourceId,
        before,
        rows,
        syncIds,
        0,
    ).toMutableList()
    changes += davCalendarNativeRowPresenceAssertions(
        before.calendar.id,
        claim.nativeFrames.keys,
        rows,
    )
    for (row in rows) {
        // sent is what the creation wrote for this row. Identity columns must still equal it, and
        // dirty, deleted and lastSynced must be in the states a never-synced row can have.
        val sent = DavDeviceCalendarNativeBaseline.decode(claim.nativeFrames.getValue(row.id.toString()))
        require(davCalendarNativeIdentityFields.all { row.get(it) == sent.event.get(it) })
        require(row.get("dirty") in setOf("0", "1"))
        require(
            row.get("deleted") in setOf("0", "1") &&
                row.get("lastSynced") == "0",
        )
        val mapping = target.single { it.providerId == row.id.toString() }
        val baseline = DavDeviceCalendarNativeBaseline.decode(mapping.baselineProjection)
        val event = projection.events.single { it.entityKey == mapping.entityKey }
        val extension = davCalendarWriteValues(binding, op, projection, event).keys
        // Only columns that actually change are written; row identity and sync bookkeeping stay untouched.
        val update = davCalendarCanonicalClaimValues(
            row,
            sent,
            baseline,
            extension,
            before,
        ).filter { (key, value) ->
            key !in setOf(
                "_id",
                "calendar_id",
                "hasAlarm",
                "selfAttendeeStatus",
                "lastSynced",
            ) && row.get(key) != value
        }
        // The calendar_id clause together with expectedCount 1 requires the update to hit exactly
        // this row in this calendar.
        changes += DavCalendarChange(
            table = DavCalendarTable.EVENTS,
            kind = DavCalendarChangeKind.UPDATE,
            selection = "_id=? AND calendar_id=?",
            arguments = listOf(row.id.toString(), before.calendar.id.toString()),
            values = update,
            expectedCount = 1,
        )
    }
    checkDavCalendarBatchSize(changes)
    return DavDeviceCalendarBatch(
        binding,
        op,
        projection,
        before,
        changes,
        syncIds,
    )
}

/**
 * Starts from the row's current values and replaces a canonical field with its baseline value only
 * when it is an identity field or the device still holds what was sent. A field edited since the
 * creation keeps the edit: a title sent as "A" and now "B" stays "B". dirty becomes "0" only when
 * the row, read as clean, has the same revision as the baseline; otherwise it is "1".
 */
internal fun davCalendarCanonicalClaimValues(
    current: DavDeviceCalendarRow,
    sent: DavDeviceCalendarNativeBaseline,
    baseline: DavDeviceCalendarNativeBaseline,
    canonicalFields: Set<String>,
    inventory: DavDeviceCalendarInventory,
): Map<String, String?> {
    require(davCalendarNativeIdentityFields.all { current.get(it) == sent.event.get(it) })
    require(
        current.get("dirty") in setOf("0", "1") &&
            current.get("deleted") in setOf("0", "1") &&
            current.get("lastSynced") == "0",
    )
    val values = current.values.toMutableMap()
    // dirty and deleted are never copied from the baseline; dirty is computed below and deleted
    // keeps the device value.
    for (key in canonicalFields - setOf("dirty", "deleted")) {
        if (key !in davCalendarNativeIdentityFields &&
            !davCalendarNativeValueEquivalent(key, current.get(key), sent.event.get(key))
        ) {
            continue
        }
        values[key] = baseline.event.get(key)
    }
    // original_id always comes from the baseline, which links exception rows to the master row id
    // chosen in createClaimMappings.
    values["original_id"] = baseline.event.get("original_id")
    val clean = DavDeviceCalendarRow.of(
        values + mapOf("dirty" to "0"),
    )
    values["dirty"] =
        if (davCalendarEventRevision(inventory, clean) == baseline.providerVersion) "0" else "1"
    return values
}

internal fun observeDavDeviceCalendarCreateClaim(
    binding: DavDeviceBinding,
    op: DavDeviceOperation,
    projection: DavDeviceCalendarProjection,
    inventory: DavDeviceCalendarInventory,
): DavDeviceCalendarWrittenResource? {
    // Built before the binding check, and createClaimMappings throws if the parent no longer
    // validates.
    val target = createClaimMappings(binding, op, projection, inventory.calendar)
    // An inventory read for another binding or another calendar cannot confirm this resource.
    if (inventory.bindingId != binding.id || binding.provider?.calendarId != inventory.calendar.id) {
        return null
    }
    val providers = target.map { it.providerId }.toSet()
    val syncIds = target.map {
        davCalendarSyncId(binding.id, projection.resourceId, it.entityKey)
    }.toSet()
    val resourceKey = davCalendarResourceKey(projection.resourceId)
    // Any other row already claiming this resource makes the observation ambiguous.
    if (inventory.events.any {
            it.id.toString() !in providers &&
                (it.get("sync_data1") == binding.id &&
                    it.get("sync_data2") == resourceKey ||
                    it.get("_sync_id") in syncIds)
        }
    ) {
        return null
    }
    // A mapping whose row is missing or dirty passes through unchanged. A clean row must sit at
    // the mapping's revision, and then its baseline is recaptured from the device.
    val observed = target.map { mapping ->
        val row = inventory.events.singleOrNull { it.id.toString() == mapping.providerId } ?:
            return@map mapping
        val expected = DavDeviceCalendarNativeBaseline.decode(mapping.baselineProjection)
        if (row.get("dirty") !in setOf("0", "1") ||
            row.get("deleted") !in setOf("0", "1") ||
            row.get("lastSynced") != "0" ||
            davCalendarNativeIdentityFields.any { row.get(it) != expected.event.get(it) }
        ) {
            // A row in an unexpected state, or with changed identity columns, makes the whole
            // observation null, not just this mapping.
            return null
        }
        if (row.get("dirty") != "0") {
            return@map mapping
        }
        if (davCalendarEventRevision(inventory, row) != mapping.providerVersion) return null
        val cleanState = DavDeviceCalendarNativeBaseline.capture(inventory, row)
        mapping.copy(
            providerVersion = cleanState.providerVersion,
            baselineProjection = cleanState.encode(),
        )
    }
    return DavDeviceCalendarWrittenResource(
        resourceId = projection.resourceId,
        mappings = observed,
        inventory = inventory,
    )
}

/**
 * Claims the device rows a confirmed creation wrote: a pull of the created resource that carries
 * the creation's id, run through the calendar executor like every other pull.
 */
class DavDeviceCalendarCreateClaim(
    private val bindings: EncryptedDavDeviceBindings,
    private val device: String,
    private val originals: CalendarOriginalDocuments,
    private val contents: DavDeviceCalendarContents,
    private val nativeWriter: DavDeviceCalendarWriter,
) {
    private val bridge = DavDeviceBridge(bindings, device)

    /** True once the creation [createId] is claimed by a confirmed pull. */
    suspend fun acknowledge(id: String, createId: String): Boolean {
        // Reads the binding fresh from storage and fails if it is absent or belongs to another
        // device.
        var binding = requireNotNull(bindings.get(id))
        require(binding.source.deviceKey == device)
        // Already claimed, so nothing runs and repeated calls return true.
        if (davCalendarCreateClaimCompleted(binding, createId)) return true
        val create = binding.operations.single { it.id == createId }
        require(
            create.kind == DavDeviceOperationKind.PUSH_CREATE &&
                create.state == DavDeviceOperationState.CONFIRMED,
        )
        val parent = DavDeviceCalendarCreatePayload.decode(create.payloadReference)
        val executor = DavDeviceCalendarExecutor(originals, contents, nativeWriter)
        // Picks the latest unfinished claim pull for this creation if there are several.
        val pending = binding.operations.lastOrNull {
            it.kind == DavDeviceOperationKind.PULL_UPSERT &&
                it.state in setOf(DavDeviceOperationState.PREPARED, DavDeviceOperationState.DISPATCHING) &&
                DavDeviceCalendarWritePayload.decode(it.payloadReference).createOperationId == createId
        }
        // A claim left mid-dispatch is recovered, not started again.
        if (pending?.state == DavDeviceOperationState.DISPATCHING) {
            bridge.recover(id, pending.id, executor)
        } else {
            // A PREPARED claim is run again as it stands. Otherwise a new administrative pull is
            // built from the creation's result and version, taking the device revision now as its
            // expected provider version, and enqueued before running.
            val claim = pending ?: DavDeviceOperation(
                id = newCalendarRecordId(),
                generation = binding.generation,
                kind = DavDeviceOperationKind.PULL_UPSERT,
                origin = DavDeviceOperationOrigin.ADMINISTRATION,
                entityKey = create.entityKey,
                payloadReference = DavDeviceCalendarWritePayload(
                    source = binding.source,
                    resourceId = parent.resourceId,
                    original = requireNotNull(parent.result),
                    participantAddresses = parent.participantAddresses,
                    createOperationId = createId,
                ).encode(),
                expectedRemoteVersion = parent.resultVersion,
                expectedProviderVersion = contents.inventory(binding).revision,
            ).also { binding = bridge.enqueue(binding, it) }
            bridge.run(id, claim.id, executor)
        }
        // Completion is judged on the binding reread after the run, so a run that leaves no
        // confirmed, valid claim answers false.
        return davCalendarCreateClaimCompleted(requireNotNull(bindings.get(id)), createId)
    }
}
