/*
 * Plans, journals, writes and verifies the device-calendar rows that follow a kept calendar
 * request. confirm and acknowledgeRecreation start this work by planning a step against a fresh
 * device inventory, with planKeptNativeFrames comparing the sent frame, the target frame and the
 * live row for each key. They then journal the step as DISPATCHING through store, and
 * davCalendarKeptNativeTransition gates every journal write. recover either observes the step
 * already on the device, or rebuilds and checks the step, applies the batch and observes it again.
 * It then journals CONFIRMED or NOT_APPLIED. Step nativeVersion is compared with
 * inventory.revision to tell whether the device moved since planning.
 */
package de.teltedex.caldavmail.domain

/**
 * Digest of the request's encoding with its native step cleared, so adding or changing a native
 * step leaves this value unchanged. davCalendarKeptNativeTransition requires a new dispatching
 * step's requestVersion to equal this value, computed on the request the step is added to.
 */
fun davCalendarKeepPushVersion(request: DavDeviceCalendarKeptRequest): String =
    calendarOriginalDigest(request.copy(nativeStep = null).encode().encodeToByteArray())

/**
 * Any failed require or failed decode inside runCatching gives false instead of throwing. The
 * result is true only for a confirmed PUSH_UPSERT whose payload names this binding's source,
 * carries a result and a non-empty keepRequestId, and whose kept request lists this operation
 * among completedTransfers or has been deleted.
 */
fun davCalendarKeptPushCompleted(
    binding: DavDeviceBinding,
    operation: DavDeviceOperation,
): Boolean = runCatching {
    require(operation.kind == DavDeviceOperationKind.PUSH_UPSERT &&
        operation.state == DavDeviceOperationState.CONFIRMED)
    val payload = DavDeviceCalendarPushPayload.decode(operation.payloadReference)
    // A deleted kept request also counts as completed, so confirm returns true for such a push
    // without planning any step.
    require(payload.source == binding.source && payload.result != null && payload.keepRequestId.isNotEmpty() &&
        (binding.calendarKeeps.any { it.id == payload.keepRequestId && operation.id in it.completedTransfers } ||
            davCalendarKeptRequestDeleted(binding, payload.keepRequestId)))
    true
}.getOrDefault(false)

// Value stamped into sync_data3 of rows written by a native step.
internal fun nativeStepMarker(request: DavDeviceCalendarKeptRequest, pushId: String): String =
    "keep:${request.id}:$pushId"

// Marks every frame clean and stamps it with the given marker.
internal fun metadataAcceptanceTargets(frames: Map<String, String>, marker: String): Map<String, String> =
    frames.mapValues { (_, encoded) ->
        val frame = decodeDavCalendarKeptFrame(encoded)
        // Map addition lets the right-hand entries win, so an existing dirty or sync_data3 value
        // is overwritten. Attendees, reminders and properties pass through unchanged.
        encodeDavCalendarKeptFrame(DavDeviceCalendarKeptFrame(
            frame.values + mapOf("dirty" to "0", "sync_data3" to marker),
            frame.attendees,
            frame.reminders,
            frame.properties,
        ))
    }

/**
 * Plans the native step for the confirmed push pushId from the binding, the current device
 * inventory and the stored originals. single throws unless exactly one operation has that id, and
 * each require throws IllegalArgumentException when the binding or push does not admit a new step.
 */
suspend fun prepareDavDeviceCalendarKeptNative(
    binding: DavDeviceBinding,
    pushId: String,
    inventory: DavDeviceCalendarInventory,
    originals: CalendarOriginalDocuments,
): DavDeviceCalendarKeptNativeStep {
    binding.validate()
    val operation = binding.operations.single { it.id == pushId }
    val request = requireNotNull(davCalendarKeptPushRequest(binding, operation))
    val reconnectReview = davCalendarReconnectUpdateOperation(binding, operation)
    // A reconnect update is planned while the binding is switching or stopping, and may come from
    // an earlier generation. Any other push needs an active binding of exactly its own generation.
    // In both cases the request must not already hold a dispatching step, and the push must not
    // already be a completed transfer.
    require((if (reconnectReview)
        binding.phase in setOf(DavDevicePhase.SWITCHING, DavDevicePhase.STOPPING) &&
            binding.generation >= operation.generation
    else binding.phase == DavDevicePhase.ACTIVE && binding.generation == operation.generation) &&
        request.nativeStep?.state != DavDeviceOperationState.DISPATCHING &&
        operation.id !in request.completedTransfers)
    val payload = DavDeviceCalendarPushPayload.decode(operation.payloadReference)
    // A reply still waiting for its handoff blocks the step with the message
    // device.calendar.reply_handoff_pending.
    require(payload.reply == null || !payload.reply.handoffPending) {
        "device.calendar.reply_handoff_pending"
    }
    // A reconnect update skips observing the keep on the device. Every other push needs
    // observeDavDeviceCalendarKeep to accept the request against this inventory.
    require(operation.state == DavDeviceOperationState.CONFIRMED &&
        payload.result != null &&
        (reconnectReview ||
            observeDavDeviceCalendarKeep(binding, request, inventory)))
    // The resource is rebuilt from the payload's recorded id and version and from the stored
    // original text of its result, not from a fresh server read.
    val resourceId = payload.resourceId
    val remoteVersion = payload.resultVersion
    val remoteText = originals.load(payload.result).text
    val resource = CalDavResource(resourceId, remoteVersion, remoteText)
    val projection = prepareDavDeviceCalendarProjection(
        resource,
        originals,
        payload.result,
        payload.participantAddresses,
        payload.schemaVersion,
    )
    // Only a reconnect update may find the resource absent on the device. remoteOnly is false
    // here, unlike in the observed remote-only path.
    return prepareKeptNativeFrames(
        binding,
        request,
        pushId,
        payload.keepRequestVersion,
        payload.keptBefore,
        payload.keptTargets,
        payload.result,
        payload.resultVersion,
        inventory,
        remoteOnly = false,
        schemaVersion = payload.schemaVersion,
        creates = payload.keptCreates,
        projection = projection,
        allowAbsentResource = reconnectReview,
    )
}

/**
 * Wraps the frame plan into a step that is already in DISPATCHING state. nativeVersion records
 * inventory.revision so that later code can tell whether the device changed since planning.
 */
fun prepareKeptNativeFrames(
    binding: DavDeviceBinding,
    request: DavDeviceCalendarKeptRequest,
    stepId: String,
    requestVersion: String,
    sentFrames: Map<String, String>,
    targetFrames: Map<String, String>,
    remoteOriginal: CalendarOriginalReference,
    remoteVersion: String,
    inventory: DavDeviceCalendarInventory,
    remoteOnly: Boolean,
    schemaVersion: Int,
    creates: Map<String, String>,
    projection: DavDeviceCalendarProjection,
    allowAbsentResource: Boolean = false,
): DavDeviceCalendarKeptNativeStep {
    val plan = planKeptNativeFrames(
        binding, request, stepId, sentFrames, targetFrames, inventory, creates, projection,
        allowAbsentResource)
    return DavDeviceCalendarKeptNativeStep(
        stepId = stepId,
        requestVersion = requestVersion,
        state = DavDeviceOperationState.DISPATCHING,
        nativeVersion = inventory.revision,
        before = plan.before,
        applied = plan.applied,
        checkpoint = request.snapshot.copy(
            localFrames = plan.checkpoint,
            remoteOriginal = remoteOriginal,
            remoteVersion = remoteVersion,
            localRevision = inventory.revision,
            schemaVersion = schemaVersion,
        ),
        remoteOnly = remoteOnly,
        creates = plan.creates,
        removes = plan.removes,
        absent = plan.absent,
        retired = plan.retired,
    )
}

/**
 * For each frame key, compares the frame last sent (sentFrames), the frame wanted afterwards
 * (targetFrames) and the row now on the device. Each key is then sorted into
 * before/applied/checkpoint, removes, absent and retired. Throws
 * DavDeviceCalendarKeptChangesUnavailable when device rows no longer fit the sent identity or
 * membership.
 */
fun planKeptNativeFrames(
    binding: DavDeviceBinding,
    request: DavDeviceCalendarKeptRequest,
    stepId: String,
    sentFrames: Map<String, String>,
    targetFrames: Map<String, String>,
    inventory: DavDeviceCalendarInventory,
    creates: Map<String, String>,
    projection: DavDeviceCalendarProjection,
    allowAbsentResource: Boolean = false,
): DavCalendarKeptNativePlan {
    val members = davCalendarKeptBeforeMembers(binding, request, sentFrames)
    // Absence of the whole resource is considered only when the caller allows it and nothing is to
    // be created.
    val resourceAbsent = allowAbsentResource && creates.isEmpty() &&
        davCalendarRecreationNativeResourceAbsent(
            binding, request.snapshot.resourceId, sentFrames, inventory)
    // Both maps must cover the same keys, since each sent key is looked up in targetFrames with
    // getValue.
    require(targetFrames.keys == sentFrames.keys)
    // Linked maps keep the iteration order of sentFrames, which in turn sets the order of the
    // updates appended from applied.
    val before = linkedMapOf<String, String>()
    val applied = linkedMapOf<String, String>()
    val checkpoint = linkedMapOf<String, String>()
    val removes = linkedMapOf<String, String>()
    val absent = linkedMapOf<String, String>()
    val retired = linkedMapOf<String, String>()
    sentFrames.forEach { (key, sentEncoded) ->
        val sentFrame = decodeDavCalendarKeptFrame(sentEncoded)
        val targetFrame = decodeDavCalendarKeptFrame(targetFrames.getValue(key))
        val previous = request.snapshot.localFrames[key]?.let(::decodeDavCalendarKeptFrame)
        // When the snapshot's earlier frame for this key names a different row, that older row
        // must already be deleted and carry this request's marker. It must also keep its earlier
        // identity fields, with sync_data3 excepted. It is then recorded as retired so it gets
        // deleted. If the older row is missing or duplicated, nothing is retired.
        if (previous != null && previous.values["_id"] != sentFrame.values["_id"])
            inventory.events.singleOrNull { it.id.toString() == previous.values["_id"] }?.let { row ->
                if (row["deleted"] != "1" ||
                    !davCalendarKeptNativeMarkerMatches(request, key, row) ||
                    davCalendarNativeIdentityFields.any {
                        it != "sync_data3" && row[it] != previous.values[it]
                    })
                    throw DavDeviceCalendarKeptChangesUnavailable("native_identity")
                retired[key] = encodeDavCalendarKeptFrame(davCalendarKeptFrame(inventory, row))
            }
        // members.getValue throws if davCalendarKeptBeforeMembers has no entry for the key.
        // singleOrNull treats a duplicated row like a missing one.
        val row = inventory.events.singleOrNull { it.id == members.getValue(key).id }
        if (row == null) {
            // A missing row is tolerated only for an exception frame (non-empty original_id) or
            // when the whole resource is absent. A missing master otherwise aborts with
            // membership.
            if (
                sentFrame.values["original_id"].isNullOrEmpty() && !resourceAbsent
            ) throw DavDeviceCalendarKeptChangesUnavailable("membership")
            absent[key] = sentEncoded
            // A target marked deleted leaves no checkpoint entry for the key. Otherwise the
            // checkpoint takes the target values, with identity fields from the previous frame
            // when it names the same _id, else from the sent frame.
            if (targetFrame.values["deleted"] == "0") {
                val identity = previous?.takeIf {
                    it.values["_id"] == sentFrame.values["_id"]
                }?.values ?: sentFrame.values
                val rowValues = targetFrame.values.toMutableMap()
                // Identity fields missing from the chosen source are removed rather than taken
                // from the target, so the target never supplies identity values.
                davCalendarNativeIdentityFields.forEach { field ->
                    if (field in identity) rowValues[field] = identity.getValue(field)
                    else rowValues.remove(field)
                }
                checkpoint[key] = encodeDavCalendarKeptFrame(DavDeviceCalendarKeptFrame(
                    values = rowValues + mapOf("dirty" to "0", "lastSynced" to "0"),
                    attendees = targetFrame.attendees,
                    reminders = targetFrame.reminders,
                    properties = targetFrame.properties,
                ))
            }
        } else {
            // The live row must still carry exactly the identity fields that were sent. Any
            // difference aborts with native_identity.
            if (davCalendarNativeIdentityFields.any { row[it] != sentFrame.values[it] })
                throw DavDeviceCalendarKeptChangesUnavailable("native_identity")
            val current = davCalendarKeptFrame(inventory, row)
            before[key] = encodeDavCalendarKeptFrame(current)
            // This is the deletion shortcut: the push deletes a frame that was live when sent, and
            // the row is still live with no changed fields against the sent frame, so the row is
            // removed rather than updated. Example: sent deleted=0, target deleted=1, row
            // deleted=0 and nothing changed, giving removes. A row that differs from the sent
            // frame takes the merge path instead.
            if (sentFrame.values["deleted"] == "0" && targetFrame.values["deleted"] == "1" &&
                row["deleted"] == "0" &&
                davCalendarKeptChangedFields(current, sentFrame).isEmpty()) {
                removes[key] = before.getValue(key)
            } else {
                var merged = current
                val targetChanges = davCalendarKeptChangedFields(current, sentFrame)
                // When the push only flips the deleted flag, the row still has the sent flag and
                // shows no changes against the sent frame, the whole target frame is taken over.
                if (sentFrame.values["deleted"] != targetFrame.values["deleted"] &&
                    row["deleted"] == sentFrame.values["deleted"] && targetChanges.isEmpty()) {
                    merged = targetFrame
                } else if (row["deleted"] == "0") {
                    val units = davCalendarKeptChangedFields(sentFrame, targetFrame).map {
                        davCalendarKeptUnit(it)
                    }.distinct()
                    units.forEach { unit ->
                        val proposal =
                            davCalendarKeptUnitEquivalent(unit, current, sentFrame)
                        val target =
                            davCalendarKeptUnitEquivalent(unit, current, targetFrame)
                        if (!proposal && !target) return@forEach
                        merged =
                            overlayKeptUnit(merged, targetFrame, unit)
                    }
                }
                // The checkpoint frame is the target, with identity fields from the previous
                // snapshot frame when it names the same _id, else from the sent frame. It is
                // marked with dirty 0 and lastSynced 0.
                val previousUnit = previous?.takeIf {
                    it.values["_id"] == sentFrame.values["_id"]
                }
                val identity = previousUnit?.values ?: sentFrame.values
                val appliedValues = targetFrame.values.toMutableMap()
                davCalendarNativeIdentityFields.forEach { field ->
                    if (field in identity) appliedValues[field] = identity.getValue(field)
                    else appliedValues.remove(field)
                }
                val appliedFrame = DavDeviceCalendarKeptFrame(
                    appliedValues + mapOf("dirty" to "0", "lastSynced" to "0"),
                    targetFrame.attendees,
                    targetFrame.reminders,
                    targetFrame.properties,
                )
                checkpoint[key] = encodeDavCalendarKeptFrame(appliedFrame)
                // If the merged row still differs from that checkpoint frame, in the deleted flag
                // or in any changed field, the row is written with dirty=1, else with dirty=0. The
                // observer compares the full frame only for rows written with dirty=0.
                val completeReconciliation = merged.values["deleted"] != appliedFrame.values["deleted"] ||
                    davCalendarKeptChangedFields(merged, appliedFrame).isNotEmpty()
                // Applied rows carry this step's marker in sync_data3.
                // observeDavCalendarKeptNativeStep looks for this marker to recognise the step on
                // the device.
                applied[key] =
                    encodeDavCalendarKeptFrame(DavDeviceCalendarKeptFrame(
                        merged.values + mapOf(
                            "sync_data3" to nativeStepMarker(request, stepId),
                            "dirty" to if (completeReconciliation) "1" else "0",
                        ),
                        merged.attendees,
                        merged.reminders,
                        merged.properties,
                    ))
            }
        }
    }
    // Ids of rows this step deletes are passed to insertion planning. A removed or retired frame
    // without _id fails requireNotNull.
    val removedIds = (removes.values + retired.values).map {
        val frame = decodeDavCalendarKeptFrame(it)
        requireNotNull(frame.values["_id"])
    }.toHashSet()
    val insertions = davCalendarKeptInsertionTargets(
        binding, request, stepId, creates, projection, inventory, applied, removedIds)
    return DavCalendarKeptNativePlan(before, applied, checkpoint, insertions, removes,
        absent, retired)
}

/**
 * Plans a step for changes seen only on the server. transfer.outgoing must be null, so nothing is
 * left to push. resource.etag is used as the remote version, and the resource is never allowed to
 * be absent.
 */
private suspend fun prepareKeptObservedStep(
    binding: DavDeviceBinding,
    requestId: String,
    inventory: DavDeviceCalendarInventory,
    resource: CalDavResource,
    reference: CalendarOriginalReference,
    originals: CalendarOriginalDocuments,
    stepId: String,
    schemaVersion: Int = 2,
): DavDeviceCalendarKeptNativeStep {
    binding.validate()
    val request = binding.calendarKeeps.single { it.id == requestId }
    // A missing native step counts as NOT_APPLIED, so only a DISPATCHING step blocks replanning.
    require(binding.phase == DavDevicePhase.ACTIVE &&
        binding.generation == request.snapshot.generation &&
        (request.nativeStep?.state ?: DavDeviceOperationState.NOT_APPLIED) !=
            DavDeviceOperationState.DISPATCHING && stepId !in request.completedTransfers &&
        observeDavDeviceCalendarKeep(binding, request, inventory))
    // The transfer supplies the request version and the sent, target and create frames. The
    // projection uses the snapshot's participants.
    val transfer = prepareDavDeviceCalendarKeptTransfer(binding, requestId, inventory,
        resource, reference, originals, schemaVersion = schemaVersion)
    val projection = prepareDavDeviceCalendarProjection(
        resource, originals, reference, request.snapshot.participants, schemaVersion)
    require(transfer.outgoing == null)
    return prepareKeptNativeFrames(binding, request, stepId, transfer.requestVersion,
        transfer.nativeBefore, transfer.nativeTargets, reference, resource.etag, inventory,
        remoteOnly = true, schemaVersion, transfer.nativeCreates, projection)
}

/**
 * True when the keep is observed and every snapshot frame has exactly one device row with its _id
 * whose current frame equals the snapshot frame with dirty=0 and the davCalendarKeepMarker stamp.
 * A missing or duplicated row gives false. An empty snapshot passes once the keep is observed.
 */
fun davCalendarKeptResourceSettled(
    binding: DavDeviceBinding,
    request: DavDeviceCalendarKeptRequest,
    inventory: DavDeviceCalendarInventory,
): Boolean {
    if (!observeDavDeviceCalendarKeep(binding, request, inventory)) return false
    return request.snapshot.localFrames.all { (key, encoded) ->
        val frame = decodeDavCalendarKeptFrame(encoded)
        val row = inventory.events.singleOrNull { it.id.toString() == frame.values["_id"] }
            ?: return@all false
        encodeDavCalendarKeptFrame(davCalendarKeptFrame(inventory, row)) ==
            encodeDavCalendarKeptFrame(DavDeviceCalendarKeptFrame(
                frame.values + mapOf("dirty" to "0",
                    "sync_data3" to davCalendarKeepMarker(request)),
                frame.attendees,
                frame.reminders,
                frame.properties,
            ))
    }
}

/**
 * A request without a journaled step gives false.
 */
fun observeDavDeviceCalendarKeptNative(
    binding: DavDeviceBinding,
    request: DavDeviceCalendarKeptRequest,
    inventory: DavDeviceCalendarInventory,
): Boolean = request.nativeStep?.let {
    observeDavCalendarKeptNativeStep(binding, request, it, inventory)
} ?: false

fun observeDavCalendarKeptNativeStep(
    binding: DavDeviceBinding,
    request: DavDeviceCalendarKeptRequest,
    step: DavDeviceCalendarKeptNativeStep,
    inventory: DavDeviceCalendarInventory,
): Boolean {
    // A review step is checked by three things: its insertions, the disappearance of every removed
    // row from events and child tables, and the metadata of its accepted snapshot under this
    // step's marker.
    if (step.reviewStep) {
        val created = observeDavCalendarKeptInsertions(step, inventory)
            ?: return false
        val removedIds = step.removes.values.map {
            decodeDavCalendarKeptFrame(it).values["_id"]
        }.toHashSet()
        if (inventory.events.any { it.id.toString() in removedIds } ||
            (inventory.attendees + inventory.reminders +
                inventory.extendedProperties).any { it["event_id"] in removedIds }) return false
        return observeDavCalendarKeptMetadata(
            binding, step.copy(created = created).acceptedSnapshot(),
            nativeStepMarker(request, step.stepId), inventory)
    }
    // Any other step must belong to this binding and be observed on the calendar whose encoding
    // the checkpoint recorded as its signature.
    if (inventory.bindingId != binding.id ||
        inventory.calendar.encode() != step.checkpoint.calendarSignature)
        return false
    // A source-absence step passes only when the resource is gone from the device. It also needs
    // either a known recreation or a confirmed reconnect update operation whose payload has a
    // result.
    if (step.sourceAbsenceAcknowledgement) {
        val recreation = davCalendarKnownRecreation(binding, step.stepId)
        if (recreation == null) {
            val operation = binding.operations.singleOrNull { it.id == step.stepId } ?: return false
            val recreationUpdate =
                operation.state == DavDeviceOperationState.CONFIRMED &&
                    davCalendarReconnectUpdateOperation(binding, operation) &&
                    DavDeviceCalendarPushPayload.decode(operation.payloadReference)
                        .result != null
            if (!recreationUpdate) return false
        }
        return davCalendarRecreationNativeResourceAbsent(
            binding, request.snapshot.resourceId, step.absent, inventory)
    }
    val created = observeDavCalendarKeptInsertions(step, inventory)
        ?: return false
    // Absent frames whose row has since reappeared must still carry the sent identity.
    val absentRows = step.absent.values.mapNotNull {
        val frame = decodeDavCalendarKeptFrame(it)
        val row = inventory.events.singleOrNull { event ->
            event.id.toString() == frame.values["_id"]
        } ?: return@mapNotNull null
        // The return false leaves the whole function, because mapNotNull is inline. A reappeared
        // row must have dirty=1, a deleted flag of 0 or 1, and unchanged identity. Rows still
        // missing are simply dropped.
        if (row["dirty"] != "1" || row["deleted"] !in setOf("0", "1") ||
            davCalendarNativeIdentityFields.any { row[it] != frame.values[it] })
            return false else row
    }
    val removedIds = (step.removes.values + step.retired.values).map {
        decodeDavCalendarKeptFrame(it).values["_id"]
    }.toHashSet()
    // Any surviving event or child row of a removed or retired id means the step has not fully
    // landed.
    if (inventory.events.any { it.id.toString() in removedIds } ||
        (inventory.attendees + inventory.reminders + inventory.extendedProperties)
            .any { it["event_id"] in removedIds }) return false
    // Expected rows are the applied and created frames plus the absent frames whose rows
    // reappeared.
    val expectedIds = (step.applied.values + created.values).map {
        decodeDavCalendarKeptFrame(it).values["_id"]
    }.toSet() + absentRows.map { it.id.toString() }
    val expectedSyncIds = (step.applied.keys + step.creates.keys).map {
        davCalendarSyncId(binding.id, request.snapshot.resourceId, it)
    }.toHashSet()
    // && binds tighter than ||, so a row belongs to the resource if it carries this binding and
    // resource key, has an expected id, or has an expected _sync_id. Any such row outside
    // expectedIds fails the check.
    val resourceRows = inventory.events.filter {
        it["sync_data1"] == binding.id && it["sync_data2"] ==
            davCalendarResourceKey(request.snapshot.resourceId) ||
            it.id.toString() in expectedIds || it["_sync_id"] in expectedSyncIds
    }
    if (resourceRows.any { it.id.toString() !in expectedIds }) return false
    // Exactly one applied frame must lack original_id. single throws otherwise, and nothing here
    // catches that. The master row must already carry this step's marker.
    val master = step.applied.values.map(::decodeDavCalendarKeptFrame).single {
        it.values["original_id"].isNullOrEmpty()
    }
    if (resourceRows.none {
            it.id.toString() == master.values["_id"] &&
                it["sync_data3"] == nativeStepMarker(request, step.stepId)
        }) return false
    // An applied frame whose row is not among the resource rows passes. A found row needs the
    // marker, flags of 0 or 1, lastSynced 0 and the frame's identity. A row with dirty=0 must also
    // match the applied frame exactly, while a row with dirty=1 is not compared field by field.
    return step.applied.all { (_, encoded) ->
        val frame = decodeDavCalendarKeptFrame(encoded)
        val row = resourceRows.singleOrNull {
            it.id.toString() == frame.values["_id"]
        } ?: return@all true
        if (row["sync_data3"] != nativeStepMarker(request, step.stepId) ||
            row["dirty"] !in setOf("0", "1") || row["deleted"] !in setOf("0", "1") ||
            row["lastSynced"] != "0" || davCalendarNativeIdentityFields.any {
                row[it] != frame.values[it] }) return false
        if (row["dirty"] == "0" &&
            encodeDavCalendarKeptFrame(davCalendarKeptFrame(inventory, row)) != encoded)
            return false
        true
    }
}

/**
 * Builds the provider batch for a dispatching step. inventory.revision must still equal the step's
 * nativeVersion, so the batch targets the device state the step was planned on.
 */
suspend fun prepareDavDeviceCalendarKeptNativeChanges(
    binding: DavDeviceBinding,
    request: DavDeviceCalendarKeptRequest,
    inventory: DavDeviceCalendarInventory,
    originals: CalendarOriginalDocuments,
): List<DavCalendarChange> {
    val step = requireNotNull(request.nativeStep)
    require(step.state == DavDeviceOperationState.DISPATCHING &&
        inventory.revision == step.nativeVersion)
    // A review step needs an open connection review of the step's generation, and every before
    // frame must match its current row exactly. Without restoreRemote, only the metadata changes
    // are returned.
    if (step.reviewStep) {
        require(binding.calendarConnectionReview() != null &&
            step.checkpoint.generation == binding.generation)
        step.validate(request, binding)
        require(step.before.all { (_, encoded) ->
            val id = decodeDavCalendarKeptFrame(encoded).values["_id"]
            inventory.events.singleOrNull { it.id.toString() == id }
                ?.let { encodeDavCalendarKeptFrame(davCalendarKeptFrame(inventory, it)) } ==
                encoded
        })
        val reviewSnapshot = if (step.restoreRemote)
            davCalendarReviewObservedSnapshot(
                binding,
                request,
                step.checkpoint,
                inventory,
                step.before,
            ) else step.checkpoint
        val marker = nativeStepMarker(request, step.stepId)
        val metadata = prepareDavCalendarKeepMetadataChanges(
            binding,
            request,
            reviewSnapshot,
            marker,
            inventory,
            originals,
        )
        if (!step.restoreRemote) return metadata
        // With restoreRemote, the restore plan is computed again and must reproduce the journaled
        // checkpoint, removes, reparenting and creates. Only the ASSERT entries of the metadata
        // changes are kept, and the native mutations follow them.
        val plan = prepareDavCalendarRemoteRestorePlan(
            binding, reviewSnapshot, inventory, originals)
        require(step.checkpoint == plan.snapshot &&
            step.removes == step.before.filterKeys { it in plan.removes } &&
            step.reparented == plan.reparented)
        val removedIds = step.removes.values.map {
            requireNotNull(decodeDavCalendarKeptFrame(it).values["_id"])
        }.toHashSet()
        require(step.creates == davCalendarKeptInsertionTargets(
            binding, request, step.stepId, plan.creates, plan.projection, inventory,
            step.applied, removedIds, true, step.reparented))
        val changes = metadata.filter { it.kind == DavCalendarChangeKind.ASSERT }
            .toMutableList()
        appendDavCalendarKeptNativeMutations(changes, step, inventory)
        checkDavCalendarBatchSize(changes)
        return changes
    }
    // Rebuild the step from the binding as it was before the step was journaled.
    val sourceRequest = request.copy(nativeStep = null)
    val sourceBinding = binding.copy(calendarKeeps =
        binding.calendarKeeps.map { if (it.id == request.id) sourceRequest else it })
    // The planner is chosen by the kind of step: recreation when recreationOperationId is set,
    // then the remote-only observed path, otherwise the confirmed push.
    val expected = if (step.recreationOperationId.isNotEmpty())
        prepareDavCalendarRecreationNative(
            sourceBinding, sourceRequest, step.recreationOperationId, inventory, originals) else if (step.remoteOnly) {
        val reference = step.checkpoint.remoteOriginal
        val text = originals.load(reference).text
        val resource =
            CalDavResource(step.checkpoint.resourceId, step.checkpoint.remoteVersion, text)
        prepareKeptObservedStep(
            sourceBinding,
            request.id,
            inventory,
            resource,
            reference,
            originals,
            step.stepId,
            step.checkpoint.schemaVersion,
        )
    } else prepareDavDeviceCalendarKeptNative(
        sourceBinding, step.stepId, inventory, originals)
    // The journaled step must equal the fresh plan, so any change to the binding, inventory or
    // originals that alters the plan aborts the write.
    require(step == expected)
    // single throws when a before or retired row has vanished or is duplicated.
    val frames = (step.before.values + step.retired.values).map {
        val id = decodeDavCalendarKeptFrame(it).values["_id"]
        inventory.events.single { row -> row.id.toString() == id }
    }
    // Each key the step touches maps to its sync id, built from the binding id, the resource id
    // and the key.
    val syncIds = (step.before.keys + step.absent.keys + step.creates.keys).associateWith {
        davCalendarSyncId(binding.id, request.snapshot.resourceId, it)
    }
    // rowIdentities counts the fetched rows that already identify as this resource, by binding and
    // resource key or by sync id.
    val rowIdentities = frames.count {
        it["sync_data1"] == binding.id && it["sync_data2"] ==
            davCalendarResourceKey(request.snapshot.resourceId) ||
            it["_sync_id"] in syncIds.values
    }
    val changes = davCalendarBatchAssertions(binding, request.snapshot.resourceId,
        inventory, frames, syncIds, rowIdentities).toMutableList()
    // Presence assertions cover the rows read now, the provider ids of the current members and the
    // ids of the absent frames.
    val syncIdentityIds = frames.map { it.id.toString() }.toSet() +
        davCalendarKeptMembers(binding, request.snapshot).values.map { it.providerId } +
        step.absent.values.map {
            requireNotNull(decodeDavCalendarKeptFrame(it).values["_id"])
        }
    changes.addAll(davCalendarNativeRowPresenceAssertions(inventory.calendar.id,
        syncIdentityIds, frames))
    // Only a source-absence acknowledgement adds the absent-resource assertions. All assertions
    // come before the mutations in the list.
    if (step.sourceAbsenceAcknowledgement)
        changes.addAll(davCalendarAbsentNativeResourceAssertions(inventory.calendar.id, syncIdentityIds))
    appendDavCalendarKeptNativeMutations(changes, step, inventory)
    checkDavCalendarBatchSize(changes)
    return changes
}

fun appendDavCalendarKeptNativeMutations(
    changes: MutableList<DavCalendarChange>,
    step: DavDeviceCalendarKeptNativeStep,
    inventory: DavDeviceCalendarInventory,
) {
    // With no reparented keys, mutations are appended in a fixed order: updates and child-table
    // replacements first, then deletes, then inserts.
    if (step.reparented.isEmpty()) {
        appendDavCalendarKeptNativeMutations(
            changes, step.before, step.applied, step.removes, step.retired, step.creates, inventory)
        return
    }
    // Reparented exceptions point at the newly inserted master, so insert it first.
    val insertedIds =
        appendDavCalendarKeptInsertions(changes, step.creates)
    // requireNotNull fails when creates holds no master. The value insertedIds holds for the
    // master is passed to every reparented update for its original_id. creates is passed as empty
    // here because the inserts were already appended.
    val masterId = requireNotNull(davCalendarKeptInsertedMasterKey(step.creates))
    val masterOperation = insertedIds.getValue(masterId)
    appendDavCalendarKeptNativeMutations(changes, step.before, step.applied,
        step.removes, step.retired, emptyMap(), inventory, step.reparented, masterOperation)
}

/**
 * For each applied key, appends an UPDATE of the event limited to its _id and the calendar id. For
 * each child table that differs, it deletes all of that table's rows for the event and inserts the
 * new rows. Afterwards, removed and retired rows are deleted and creates are inserted.
 */
fun appendDavCalendarKeptNativeMutations(
    changes: MutableList<DavCalendarChange>,
    beforeFrames: Map<String, String>,
    appliedFrames: Map<String, String>,
    removes: Map<String, String>,
    retired: Map<String, String>,
    creates: Map<String, String>,
    inventory: DavDeviceCalendarInventory,
    reparented: Set<String> = emptySet(),
    insertedMasterOperation: Int? = null,
) {
    appliedFrames.forEach { (key, encoded) ->
        val before = decodeDavCalendarKeptFrame(beforeFrames.getValue(key))
        val after = decodeDavCalendarKeptFrame(encoded)
        // beforeFrames must hold every applied key. getValue throws for a before frame without
        // _id, and !! throws for a null one.
        val id = before.values.getValue("_id")!!
        // Only writable fields that changed or were missing before are sent. A field present in
        // before but missing in after is not included. For a reparented key, original_id is sent
        // as null and supplied through the inserted master instead.
        changes += DavCalendarChange(
            DavCalendarTable.EVENTS,
            DavCalendarChangeKind.UPDATE,
            "_id=? AND calendar_id=?",
            listOf(id, inventory.calendar.id.toString()),
            after.values.filter { (field, value) ->
                field !in davCalendarProviderReadOnlyEventFields && (
                    before.values[field] != value || field !in before.values)
            } + if (key in reparented) mapOf("original_id" to null) else emptyMap(),
            if (key in reparented)
                mapOf("original_id" to requireNotNull(insertedMasterOperation)) else emptyMap(),
            1)
        listOf(
            Triple(DavCalendarTable.ATTENDEES, before.attendees, after.attendees),
            Triple(DavCalendarTable.REMINDERS, before.reminders, after.reminders),
            Triple(DavCalendarTable.PROPERTIES, before.properties,
                after.properties),
        ).forEach { (table, oldRows, newRows) ->
            if (oldRows != newRows) {
                // appendDavCalendarOwnStatusReset runs before the attendee rows are replaced. It
                // gets the calendar's ownerAccount, or an empty value when none is set.
                if (table == DavCalendarTable.ATTENDEES)
                    appendDavCalendarOwnStatusReset(
                        changes,
                        inventory,
                        id,
                        inventory.calendar["ownerAccount"].orEmpty(),
                    )
                changes += DavCalendarChange(table, DavCalendarChangeKind.DELETE,
                    "event_id=?", listOf(id))
                newRows.forEach {
                    changes += DavCalendarChange(table, DavCalendarChangeKind.INSERT,
                        values = it + ("event_id" to id))
                }
            }
        }
    }
    // Removed and retired rows are deleted only if they are still in the inventory. A frame
    // without _id contributes null, which matches no row id.
    val obsolete = (removes.values + retired.values).map {
        val frame = decodeDavCalendarKeptFrame(it)
        frame.values["_id"]
    }.toHashSet()
    changes += davCalendarDeleteRows(
        inventory, inventory.events.filter { it.id.toString() in obsolete })
    appendDavCalendarKeptInsertions(changes, creates)
    checkDavCalendarBatchSize(changes)
}

/**
 * Accepts a journal write only if the revision advances by one and nothing but the kept requests
 * changes. The request count must stay the same, and exactly one request may differ. zip pairs
 * requests by position, so reordering shows up as changes. Any failed check gives false through
 * runCatching.
 */
fun davCalendarKeptNativeTransition(
    before: DavDeviceBinding,
    after: DavDeviceBinding,
): Boolean = runCatching {
    require(after == before.copy(
        revision = before.revision + 1,
        calendarKeeps = after.calendarKeeps) &&
        before.calendarKeeps.size == after.calendarKeeps.size)
    val changed = before.calendarKeeps.zip(after.calendarKeeps).filter { (old, new) -> old != new }
    val (old, new) = changed.single()
    val native = requireNotNull(new.nativeStep)
    when (native.state) {
        // To start a step, phase and generation must suit its kind. A recreation needs switching
        // or stopping, the same generation and a known recreation. A reconnect update needs
        // switching or stopping and a generation not above the binding's. An ordinary push needs
        // an active binding at the request's generation. A review needs an open review at the same
        // generation.
        DavDeviceOperationState.DISPATCHING -> {
            val current = old.nativeStep?.state ?: DavDeviceOperationState.NOT_APPLIED
            require(if (native.recreationOperationId.isNotEmpty())
                before.phase in setOf(DavDevicePhase.SWITCHING, DavDevicePhase.STOPPING) &&
                    native.checkpoint.generation == before.generation &&
                    davCalendarKnownRecreation(before, native.recreationOperationId) != null
            else if (!native.reviewStep) {
                val operation = before.operations.singleOrNull { it.id == native.stepId }
                if (operation != null && davCalendarReconnectUpdateOperation(before, operation))
                    before.phase in setOf(DavDevicePhase.SWITCHING, DavDevicePhase.STOPPING) &&
                        native.checkpoint.generation <= before.generation
                else before.phase == DavDevicePhase.ACTIVE &&
                    before.generation == old.snapshot.generation
            } else before.calendarConnectionReview() != null &&
                native.checkpoint.generation == before.generation)
            // No step may already be dispatching, and nothing but the step may change. The step
            // must be built on the request's current digest and must not name a completed
            // transfer.
            require(
                current != DavDeviceOperationState.DISPATCHING &&
                    new == old.copy(nativeStep = native))
            require(davCalendarKeepPushVersion(old) == native.requestVersion &&
                native.stepId !in old.completedTransfers)
        }
        // Rolling back may only flip a dispatching step's state to NOT_APPLIED.
        DavDeviceOperationState.NOT_APPLIED -> require(
            old.nativeStep?.state == DavDeviceOperationState.DISPATCHING &&
                new == old.copy(nativeStep = old.nativeStep.copy(
                    state = DavDeviceOperationState.NOT_APPLIED)))
        // Confirming may add only the created ids to the step. The request takes the accepted
        // snapshot, records the step as completed and stores a confirmedVersion of 64 lowercase
        // hex characters. recover passes inventory.revision as confirmedVersion, so a revision in
        // any other form makes store fail.
        DavDeviceOperationState.CONFIRMED -> {
            val started = requireNotNull(old.nativeStep)
            require(started.state == DavDeviceOperationState.DISPATCHING)
            require(native == started.copy(
                    state = DavDeviceOperationState.CONFIRMED,
                    created = native.created) && new.confirmedVersion.matches(Regex("[a-f0-9]{64}")))
            require(new == old.copy(
                snapshot = native.acceptedSnapshot(),
                nativeVersion = started.nativeVersion,
                confirmedVersion = new.confirmedVersion,
                completedTransfers = old.completedTransfers + started.stepId,
                nativeStep = native,
                nativeReminderIds = new.nativeReminderIds))
            validateDavCalendarReminderIdentities(
                native.acceptedSnapshot(), new.nativeReminderIds)
        }
        else -> error("Unjournaled native state")
    }
    // Each accepted transition is also checked by the step itself against the new request and
    // binding.
    native.validate(new, after)
    true
}.getOrDefault(false)

/**
 * Writes the native step of a kept request to the device calendar and settles it: confirmed once
 * its rows are seen, dropped back to not applied when the device refuses the batch, left
 * dispatching while the outcome is open.
 */
class DavDeviceCalendarKeptNative(
    private val bindings: EncryptedDavDeviceBindings,
    private val deviceKey: String,
    private val source: DavDeviceCalendarSourceReader,
    private val originals: CalendarOriginalDocuments,
    private val contents: DavDeviceCalendarContents = defaultDavDeviceCalendarContents(),
    private val nativeTransactions: DavDeviceCalendarNativeTransactions = defaultDavDeviceCalendarNativeTransactions(),
) {
    /** Writes the device rows of the confirmed kept push [pushId]; true once its native step is confirmed. */
    suspend fun confirm(id: String, pushId: String): Boolean {
        // current throws unless the binding exists and belongs to this device key.
        val binding = current(id)
        val operation = binding.operations.single { it.id == pushId }
        // A push already completed, or whose request was deleted, returns true without touching
        // the device.
        if (davCalendarKeptPushCompleted(binding, operation)) return true
        val request = requireNotNull(davCalendarKeptPushRequest(binding, operation))
        // A missing step, or any step not dispatching, is replanned against a fresh inventory and
        // journaled as DISPATCHING before any device write. A DISPATCHING step is resumed as is.
        if (request.nativeStep?.state != DavDeviceOperationState.DISPATCHING) {
            val step = prepareDavDeviceCalendarKeptNative(binding, pushId, nativeTransactions.inspect(binding), originals)
            store(binding, request, request.copy(nativeStep = step.copy(state = DavDeviceOperationState.DISPATCHING)))
        }
        // recover reloads the binding, so it sees the step just stored.
        return recover(id, request.id)
    }

    /** Writes the recreated rows for the confirmed creation [operationId]; returns the binding afterwards. */
    suspend fun acknowledgeRecreation(id: String, operationId: String): DavDeviceBinding {
        val binding = current(id)
        val operation = binding.operations.single { it.id == operationId }
        // An already acknowledged recreation returns the binding unchanged. requireNotNull fails
        // when the operation is not a known recreation carrying a request id.
        if (davCalendarRecreationAcknowledged(binding, operation)) return binding
        val requestId = requireNotNull(requireNotNull(davCalendarKnownRecreation(binding, operationId)).recreation).requestId
        val request = binding.calendarKeeps.single { it.id == requestId }
        if (request.nativeStep?.state != DavDeviceOperationState.DISPATCHING) {
            val step = prepareDavCalendarRecreationNative(
                binding,
                request,
                operationId,
                nativeTransactions.inspect(binding),
                originals,
            )
            store(binding, request, request.copy(nativeStep = step.copy(state = DavDeviceOperationState.DISPATCHING)))
        }
        // The result of recover is not used here. Callers read the outcome from the binding
        // returned next.
        recover(id, requestId)
        return current(id)
    }

    /** True once the native step of the kept request [requestId] is confirmed. */
    suspend fun recover(id: String, requestId: String): Boolean {
        val binding = current(id)
        val request = binding.calendarKeeps.single { it.id == requestId }
        val step = request.nativeStep ?: return false
        // A settled step reports whether it was confirmed. NOT_APPLIED gives false until confirm
        // or acknowledgeRecreation plans the step again.
        if (step.state != DavDeviceOperationState.DISPATCHING) return step.state == DavDeviceOperationState.CONFIRMED
        var inventory = nativeTransactions.inspect(binding)
        // A step that was already applied before an interruption is only observed again.
        if (!observeDavDeviceCalendarKeptNative(binding, request, inventory)) {
            // Rows that moved since the plan without showing the step leave the outcome open.
            if (inventory.revision != step.nativeVersion) return false
            // prepareDavDeviceCalendarKeptNativeChanges plans the step again and requires it to
            // match the journaled one before the batch is applied. The inventory returned by apply
            // is the one observed next.
            inventory = try {
                nativeTransactions.apply(
                    binding,
                    inventory,
                    prepareDavDeviceCalendarKeptNativeChanges(binding, request, inventory, originals),
                )
            } catch (_: DavDeviceCalendarWritePreconditionChanged) {
                store(binding, request, request.copy(nativeStep = step.copy(state = DavDeviceOperationState.NOT_APPLIED)))
                return false
            } catch (_: DavDeviceCalendarWriteRolledBack) {
                store(binding, request, request.copy(nativeStep = step.copy(state = DavDeviceOperationState.NOT_APPLIED)))
                return false
            }
            // Even after a successful apply, the step must be observed, or it stays DISPATCHING.
            if (!observeDavDeviceCalendarKeptNative(binding, request, inventory)) return false
        }
        // A null here means the created rows could not be matched yet, so nothing is journaled.
        val created = observeDavCalendarKeptInsertions(step, inventory) ?: return false
        val confirmed = step.copy(state = DavDeviceOperationState.CONFIRMED, created = created)
        // The confirmed request takes the accepted snapshot, the inventory revision as
        // confirmedVersion and the step id as a completed transfer. This is the shape that
        // davCalendarKeptNativeTransition checks.
        store(
            binding,
            request,
            request.copy(
                snapshot = confirmed.acceptedSnapshot(),
                nativeVersion = step.nativeVersion,
                confirmedVersion = inventory.revision,
                completedTransfers = request.completedTransfers + step.stepId,
                nativeStep = confirmed,
                nativeReminderIds = confirmedDavCalendarKeptReminderIdentities(binding, confirmed, inventory),
            ),
        )
        return true
    }

    // Every journal write passes davCalendarKeptNativeTransition first. A rejected change throws
    // before bindings.replace is reached. replace receives the binding read earlier together with
    // the new one.
    private suspend fun store(
        binding: DavDeviceBinding,
        old: DavDeviceCalendarKeptRequest,
        new: DavDeviceCalendarKeptRequest,
    ) {
        val after = binding.copy(
            revision = binding.revision + 1,
            calendarKeeps = binding.calendarKeeps.map { if (it.id == old.id) new else it },
        )
        require(davCalendarKeptNativeTransition(binding, after))
        bindings.replace(binding, after)
    }

    // Loads the binding by id and rejects one that is missing or belongs to another device key.
    private suspend fun current(id: String): DavDeviceBinding {
        val binding = requireNotNull(bindings.get(id))
        require(binding.source.deviceKey == deviceKey)
        return binding
    }
}
