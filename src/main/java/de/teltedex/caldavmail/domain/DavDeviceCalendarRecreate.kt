/*
 * Decides whether an administration PUSH_CREATE is a valid recreation, which puts a kept device
 * event back on the server, and drives it from recipe to native write-back. Each recreation
 * payload points at a calendar connection review parent and at a confirmed keep request, and most
 * checks re-verify that chain together with the request's push version. Predicates that wrap their
 * checks in runCatching answer false on any failure, while the prepare and validate functions
 * throw instead. The recipe is built and validated before the server write, and the native step is
 * prepared only once a confirmed operation carries a result. The class at the end dispatches or
 * recovers the write through the bridge.
 */
package de.teltedex.caldavmail.domain

/**
 * Matches only lowercase hex in 8-4-4-4-12 groups, so an uppercase UUID does not match.
 */
internal val recreationUuid = Regex("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")

/**
 * The payload can be passed in so callers that already decoded it avoid a second decode. Any
 * failed require, decode error or failed single() lookup becomes false through getOrDefault.
 */
fun davCalendarRecreationOperation(
    binding: DavDeviceBinding,
    op: DavDeviceOperation,
    payload: DavDeviceCalendarCreatePayload? = null
): Boolean = runCatching {
    require(op.kind == DavDeviceOperationKind.PUSH_CREATE && op.origin == DavDeviceOperationOrigin.ADMINISTRATION)
    val p = payload ?: DavDeviceCalendarCreatePayload.decode(op.payloadReference)
    val recreation = requireNotNull(p.recreation)
    // single() throws when the parent is missing or appears twice, so both cases yield false.
    val parent = binding.operations.single { it.id == recreation.parentId }
    // The parent must be the connection review of the same generation, so a recreation left over
    // from an older generation is rejected.
    require(p.source == binding.source && parent.isCalendarConnectionReview() && parent.generation == op.generation)
    require(DavDeviceCalendarDirectionPayload.decode(parent.payloadReference).source == binding.source)
    true
}.getOrDefault(false)

fun davCalendarCreateMappingPermitted(
    binding: DavDeviceBinding,
    op: DavDeviceOperation,
    p: DavDeviceCalendarCreatePayload
): Boolean {
    // A payload with a review parent id must also pass the reconnect-create check before any other
    // rule applies.
    if (p.reviewParentId.isNotEmpty() && !davCalendarReconnectCreateOperation(binding, op)) return false
    // A plain create may not collide with any mapping, either by resource id or by a provider id
    // that appears among the payload's native frame keys.
    val recreation = p.recreation ?: return binding.mappings.none {
        it.resourceId == p.resourceId || p.nativeFrames.containsKey(it.providerId)
    }
    if (!davCalendarRecreationOperation(binding, op, p)) return false
    // singleOrNull also returns null when two keep requests share the id, so duplicates are
    // refused.
    val request = binding.calendarKeeps.singleOrNull { it.id == recreation.requestId } ?: return false
    if (
        request.state != DavDeviceOperationState.CONFIRMED ||
        request.snapshot.resourceId != p.resourceId ||
        request.snapshot.remoteOriginal.id != p.proposed.id
    ) return false
    // The opposite of a plain create: the resource must already be mapped, and no mapping of
    // another resource may own one of the native frames.
    return binding.mappings.any { it.resourceId == p.resourceId } &&
        binding.mappings.none {
            it.resourceId != p.resourceId && p.nativeFrames.containsKey(it.providerId)
        }
}

/**
 * Combines every gate that must hold right before the server write, and is true only if none of
 * them throws.
 */
fun davCalendarRecreationCanWrite(binding: DavDeviceBinding, op: DavDeviceOperation): Boolean = runCatching {
    val p = DavDeviceCalendarCreatePayload.decode(op.payloadReference)
    val recreation = requireNotNull(p.recreation)
    require(davCalendarCreateMappingPermitted(binding, op, p) && p.result == null)
    require(op.entityKey == davCalendarResourceKey(p.resourceId))
    require(binding.phase == DavDevicePhase.SWITCHING && binding.generation == op.generation)
    // The server copy is absent, so there is no remote version to expect, while the device
    // revision must be pinned.
    require(
        binding.calendarConnectionReview()?.id == recreation.parentId &&
            op.expectedRemoteVersion.isEmpty() &&
            op.expectedProviderVersion.isNotEmpty()
    )
    val request = binding.calendarKeeps.single { it.id == recreation.requestId }
    // The keep must still describe a device-only event with no native step in flight, at the push
    // version recorded when the recreation was created.
    require(
        request.snapshot.localPresent &&
            !request.snapshot.remotePresent &&
            request.nativeStep?.state != DavDeviceOperationState.DISPATCHING &&
            davCalendarKeepPushVersion(request) == recreation.requestVersion
    )
    // A frame without an "_id" adds null to the set, so the equality check below fails.
    val frameIds = request.snapshot.localFrames.values.map {
        decodeDavCalendarKeptFrame(it).values["_id"]
    }.toSet()
    require(frameIds == p.nativeFrames.keys)
    true
}.getOrDefault(false)

/**
 * Returns null unless the operation is a valid recreation, and otherwise the source recorded on
 * its review parent.
 */
fun davCalendarRecreationSource(binding: DavDeviceBinding, op: DavDeviceOperation): DavDeviceSource? =
    if (!davCalendarRecreationOperation(binding, op)) null
    else davCalendarReviewParentSource(
        binding,
        requireNotNull(DavDeviceCalendarCreatePayload.decode(op.payloadReference).recreation).parentId
    )

/**
 * Event ids are compared as strings. If ids is {"5","9"} and the inventory holds only event 5,
 * then rows.size is 1, not 2, and require throws.
 */
fun captureDavCalendarRecreationFrames(
    inventory: DavDeviceCalendarInventory,
    ids: Set<String>
): Map<String, String> {
    val rows = inventory.events.filter { ids.contains(it.id.toString()) }
    require(rows.size == ids.size)
    return rows.associate { it.id.toString() to DavDeviceCalendarNativeBaseline.capture(inventory, it).encode() }
}

/**
 * Returns the payload only for a confirmed, valid recreation that already carries a server result.
 */
fun davCalendarKnownRecreation(
    binding: DavDeviceBinding,
    operationId: String
): DavDeviceCalendarCreatePayload? {
    val operation = binding.operations.singleOrNull {
        it.id == operationId && it.state == DavDeviceOperationState.CONFIRMED
    } ?: return null
    if (!davCalendarRecreationOperation(binding, operation)) return null
    val payload = DavDeviceCalendarCreatePayload.decode(operation.payloadReference)
    return payload.takeIf { it.result != null }
}

/**
 * Treated as acknowledged once the keep request lists this operation as completed, or once the
 * keep request has been deleted.
 */
fun davCalendarRecreationAcknowledged(
    binding: DavDeviceBinding,
    operation: DavDeviceOperation
): Boolean {
    val payload = davCalendarKnownRecreation(binding, operation.id) ?: return false
    val requestId = requireNotNull(payload.recreation).requestId
    return binding.calendarKeeps.any {
        it.id == requestId && operation.id in it.completedTransfers
    } || davCalendarKeptRequestDeleted(binding, requestId)
}

fun davCalendarRecreationNativeResourceAbsent(
    binding: DavDeviceBinding,
    resourceId: String,
    frames: Map<String, String>,
    inventory: DavDeviceCalendarInventory
): Boolean {
    // Row ids come from the "_id" inside each kept frame, and sync ids come from the frame keys. A
    // frame without "_id" throws here instead of answering.
    val ids = frames.values.mapTo(HashSet()) {
        requireNotNull(decodeDavCalendarKeptFrame(it).values["_id"])
    }
    val syncIds = frames.keys.mapTo(HashSet()) { davCalendarSyncId(binding.id, resourceId, it) }
    // No event row and no child row may still refer to the recreated resource.
    return inventory.events.none {
        it.id.toString() in ids ||
            it.get("original_id") in ids ||
            it.get("_sync_id") in syncIds ||
            (it.get("sync_data1") == binding.id &&
                it.get("sync_data2") == davCalendarResourceKey(resourceId))
    } && (inventory.attendees + inventory.reminders + inventory.extendedProperties).none {
        it.get("event_id") in ids
    }
}

/**
 * Builds the native step that rewrites the device rows after the server create succeeded. It
 * requires a confirmed recreation with a result and a keep request that has not yet recorded this
 * transfer.
 */
suspend fun prepareDavCalendarRecreationNative(
    binding: DavDeviceBinding,
    request: DavDeviceCalendarKeptRequest,
    operationId: String,
    inventory: DavDeviceCalendarInventory,
    originals: CalendarOriginalDocuments
): DavDeviceCalendarKeptNativeStep {
    require(binding.phase in setOf(DavDevicePhase.SWITCHING, DavDevicePhase.STOPPING) &&
        request in binding.calendarKeeps)
    val p = requireNotNull(davCalendarKnownRecreation(binding, operationId))
    val recreation = requireNotNull(p.recreation)
    require(
        request.id == recreation.requestId &&
            request.state == DavDeviceOperationState.CONFIRMED &&
            davCalendarKeepPushVersion(request) == recreation.requestVersion &&
            operationId !in request.completedTransfers
    )
    // The native targets were computed against this calendar, so a changed calendar signature
    // stops preparation.
    require(inventory.calendar.encode() == p.calendarSignature)
    // The historical original has to be loadable before anything is prepared.
    originals.load(recreation.historical)
    val result = requireNotNull(p.result)
    // The device projection is built from the result document the server accepted, at the result
    // version.
    val projection = prepareDavDeviceCalendarProjection(
        CalDavResource(
            p.resourceId,
            p.resultVersion,
            originals.load(result).text
        ),
        originals,
        result,
        request.snapshot.participants,
        request.snapshot.schemaVersion
    )
    // Keeps the keys of the local frames but swaps each one for the stored target baseline of the
    // same "_id". getValue throws if a target is missing.
    val sent = request.snapshot.localFrames.mapValues { (_, frame) ->
        val id = requireNotNull(decodeDavCalendarKeptFrame(frame).values["_id"])
        val target = DavDeviceCalendarNativeBaseline.decode(p.nativeFrames.getValue(id))
        encodeDavCalendarKeptFrame(
            davCalendarKeptFrame(target)
        )
    }
    return prepareKeptNativeFrames(
        binding, request, operationId, recreation.requestVersion, sent,
        recreation.nativeTargets, result, p.resultVersion,
        inventory, true, request.snapshot.schemaVersion, emptyMap(), projection, true
    ).let {
        // The checkpoint is stamped with the current generation and the step names the recreation,
        // so its later writes can be told apart from foreign changes.
        it.copy(
            checkpoint = it.checkpoint.copy(generation = binding.generation),
            recreationOperationId = operationId
        )
    }
}

/**
 * Recomputes the recipe and requires that it reproduce the proposed document text and native
 * targets exactly, with no native creates. A changed push version or historical original throws
 * the precondition exception, and any other mismatch throws IllegalArgumentException.
 */
suspend fun validateDavCalendarRecreationRecipe(
    binding: DavDeviceBinding,
    operation: DavDeviceOperation,
    p: DavDeviceCalendarCreatePayload,
    inventory: DavDeviceCalendarInventory,
    originals: CalendarOriginalDocuments
) {
    val recreation = requireNotNull(p.recreation)
    val request = binding.calendarKeeps.single { it.id == recreation.requestId }
    if (
        davCalendarKeepPushVersion(request) != recreation.requestVersion ||
        request.snapshot.remoteOriginal != recreation.historical
    ) throw DavDeviceCalendarWritePreconditionChanged()
    val recipe = prepareDavCalendarRecreationRecipe(
        binding, request, inventory, originals, recreation.revisionEpochMillis, operation
    )
    require(
        originals.load(p.proposed).text == recipe.text &&
            recipe.nativeTargets == recreation.nativeTargets &&
            recipe.nativeCreates.isEmpty()
    )
}

suspend fun prepareDavCalendarRecreationRecipe(
    binding: DavDeviceBinding,
    request: DavDeviceCalendarKeptRequest,
    inventory: DavDeviceCalendarInventory,
    originals: CalendarOriginalDocuments,
    revisionEpochMillis: Long,
    ownRecreation: DavDeviceOperation? = null
): DavCalendarKeptDocumentRecipe {
    // When validating an existing recreation, the device revision must still be the one the
    // operation expected.
    ownRecreation?.let { require(it.expectedProviderVersion == inventory.revision) }
    require(
        binding.calendarConnectionReview() != null &&
            request in binding.calendarKeeps &&
            request.state == DavDeviceOperationState.CONFIRMED &&
            request.snapshot.localPresent &&
            !request.snapshot.remotePresent &&
            request.nativeStep?.state != DavDeviceOperationState.DISPATCHING
    )
    // An unsettled resource is reported as a changed precondition and not as an argument error, so
    // callers can tell it apart.
    if (!davCalendarKeptResourceSettled(binding, request, inventory)) {
        throw DavDeviceCalendarWritePreconditionChanged()
    }
    val before = loadDavCalendarKeptOriginal(binding, request.snapshot, originals)
    return prepareDavCalendarLocalChoiceRecipe(
        binding, request, inventory, before, originals, revisionEpochMillis, ownRecreation
    )
}

/**
 * Sends a recreation (the PUSH_CREATE that puts a kept device event back on the server) through the
 * bridge, or recovers one left dispatching, and returns the binding afterwards.
 */
class DavDeviceCalendarRecreate(
    private val bindings: EncryptedDavDeviceBindings,
    private val device: String,
    private val source: DavDeviceCalendarSourceReader,
    private val originals: CalendarOriginalDocuments,
    private val contents: DavDeviceCalendarContents = defaultDavDeviceCalendarContents(),
) {
    /**
     * The bridge owns dispatch state, and the executor below performs the actual create.
     */
    private val bridge = DavDeviceBridge(bindings, device)
    /**
     * The executor reads the remote side through the source reader, per binding id and operation.
     */
    private val executor = DavDeviceCalendarCreateExecutor(originals, contents) { binding, operation ->
        source.remote(binding.id, operation)
    }

    /**
     * Runs one recreation on the server and returns the binding as re-read after the attempt.
     */
    suspend fun runServer(id: String, operationId: String): DavDeviceBinding {
        val binding = bindings.get(id) ?: throw DavDeviceBindingChanged()
        require(binding.source.deviceKey == device)
        val operation = binding.operations.single { it.id == operationId }
        require(davCalendarRecreationOperation(binding, operation))
        // PREPARED is dispatched, DISPATCHING is recovered, and any other state is left alone, so
        // repeated calls do not resend.
        when (operation.state) {
            DavDeviceOperationState.PREPARED -> bridge.run(id, operationId, executor)
            DavDeviceOperationState.DISPATCHING -> bridge.recover(id, operationId, executor)
            else -> Unit
        }
        // Re-reads the binding because the bridge stored changes, and throws if it has disappeared
        // meanwhile.
        return bindings.get(id) ?: throw DavDeviceBindingChanged()
    }
}
