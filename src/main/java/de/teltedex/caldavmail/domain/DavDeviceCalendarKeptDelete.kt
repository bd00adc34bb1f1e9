/*
 * Checks and settles user deletions of calendar resources that are tied to a kept request in a
 * device binding. The two request functions decode a delete operation's payload and hand it to
 * keptDeletionPair, which returns the matching keep only when every recorded detail still agrees
 * with the binding. keptResourceState compares the keep's snapshot frames with a live calendar
 * inventory to decide whether the resource was deleted or left untouched.
 * davCalendarKeptDeleteCompletion accepts a before/after binding pair only if they differ exactly
 * by one finished deletion, and davCalendarKeptRequestDeleted looks for a confirmed delete that
 * names a keep id.
 */
package de.teltedex.caldavmail.domain

/**
 * runCatching turns any failed require, decode or single call into null. This push variant also
 * requires the snapshot's participants to match the payload and the ETag identities to agree with
 * the operation's expected remote version.
 */
fun davCalendarKeptDeleteRequest(binding: DavDeviceBinding, op: DavDeviceOperation): DavDeviceCalendarKeptRequest? = runCatching {
    require(op.kind == DavDeviceOperationKind.PUSH_DELETE && op.origin == DavDeviceOperationOrigin.USER_CHANGE)
    val payload = DavDeviceCalendarPushDeletePayload.decode(op.payloadReference)
    // The inner native payload supplies the resource details, while the keep id, keep version and
    // remote original come from the outer push payload.
    keptDeletionPair(binding, op, payload.native, payload.keepRequestId, payload.keepRequestVersion, payload.remoteOriginal).also { pair ->
        require(pair.snapshot.participants == payload.participants &&
            calendarMailEtagIdentity(pair.snapshot.remoteVersion) == calendarMailEtagIdentity(op.expectedRemoteVersion))
    }
}.getOrNull()

/**
 * The pull variant runs the shared checks only, with no participant or ETag comparison.
 */
fun davCalendarKeptPullDeleteRequest(binding: DavDeviceBinding, op: DavDeviceOperation): DavDeviceCalendarKeptRequest? = runCatching {
    require(op.kind == DavDeviceOperationKind.PULL_DELETE && op.origin == DavDeviceOperationOrigin.USER_CHANGE)
    val payload = DavDeviceCalendarDeletePayload.decode(op.payloadReference)
    keptDeletionPair(binding, op, payload, payload.keepRequestId, payload.keepRequestVersion, payload.remoteOriginal)
}.getOrNull()

private fun keptDeletionPair(binding: DavDeviceBinding, operation: DavDeviceOperation, payload: DavDeviceCalendarDeletePayload, requestId: String, requestVersion: String, remote: CalendarOriginalReference): DavDeviceCalendarKeptRequest {
    // An empty request id is rejected here, before any lookup.
    require(requestId.isNotEmpty() && payload.source == binding.source &&
        operation.entityKey == davCalendarResourceKey(payload.resourceId))
    // single throws when no keep or more than one keep has this id, so duplicates also end in
    // null.
    val request = binding.calendarKeeps.single { it.id == requestId }
    // Snapshots with presence metadata are rejected. The keep and any native step must be
    // CONFIRMED, and the keep's push version must equal the version recorded in the payload.
    require(!request.snapshot.hasPresenceMetadata &&
        request.state == DavDeviceOperationState.CONFIRMED &&
        (request.nativeStep == null || request.nativeStep.state == DavDeviceOperationState.CONFIRMED) &&
        request.snapshot.resourceId == payload.resourceId && davCalendarKeepPushVersion(request) == requestVersion)
    require(remote == request.snapshot.remoteOriginal)
    // The operation may not be newer than the binding and must have the same generation as the
    // snapshot.
    require(operation.generation <= binding.generation &&
        request.snapshot.generation == operation.generation &&
        request.snapshot.calendarSignature == payload.calendarSignature)
    val observed = binding.mappings.filter { it.resourceId == payload.resourceId }
    // List equality also compares order, so the binding's mappings for this resource must match
    // the payload's mappings in the same sequence.
    require(observed == payload.mappings)
    // Any exception thrown here turns into null through the caller's runCatching. Its return value
    // is not used.
    davCalendarKeptMembers(binding, request.snapshot)
    return request
}

fun davCalendarKeptResourceDeleted(binding: DavDeviceBinding, request: DavDeviceCalendarKeptRequest, inventory: DavDeviceCalendarInventory): Boolean =
    keptResourceState(binding, request, inventory, deletion = true)

fun davCalendarKeptResourceUnchanged(binding: DavDeviceBinding, request: DavDeviceCalendarKeptRequest, inventory: DavDeviceCalendarInventory): Boolean =
    keptResourceState(binding, request, inventory, deletion = false)

private fun keptResourceState(binding: DavDeviceBinding, request: DavDeviceCalendarKeptRequest, inventory: DavDeviceCalendarInventory, deletion: Boolean): Boolean {
    val snapshot = request.snapshot
    // A snapshot with presence metadata can only report "unchanged", never "deleted".
    if (snapshot.hasPresenceMetadata) {
        return !deletion && davCalendarKeptResourceSettled(binding, request, inventory)
    }
    if (inventory.bindingId != binding.id || inventory.calendar.encode() != snapshot.calendarSignature) return false
    runCatching { davCalendarKeptMembers(binding, snapshot) }.getOrElse { return false }
    val frame = snapshot.localFrames.mapValues { (_, value) -> decodeDavCalendarKeptFrame(value) }
    val providerIds = frame.values.map { it.values["_id"] }.toSet()
    val mappingKeys = binding.mappings.filter { it.resourceId == snapshot.resourceId }
    val syncIds = frame.keys.map { davCalendarSyncId(binding.id, snapshot.resourceId, it) }.toSet() +
        mappingKeys.map { davCalendarSyncId(binding.id, snapshot.resourceId, it.entityKey) }.toSet()
    // A row outside the snapshot that is linked to this resource by sync id, mapped provider id,
    // sync_data1/2 or original_id means an event has appeared, so neither outcome holds.
    if (inventory.events.any { row ->
            val id = row.id.toString()
            id !in providerIds && (row["_sync_id"] in syncIds || mappingKeys.any { it.providerId == id } ||
                row["sync_data1"] == binding.id && row["sync_data2"] == davCalendarResourceKey(snapshot.resourceId) ||
                row["original_id"] in providerIds)
        }) return false
    // Collects the keys of frames that were live in the snapshot and are now missing or flagged
    // deleted, in frame order.
    val deleted = linkedSetOf<String>()
    for ((key, current) in frame) {
        // A row missing from the inventory counts as deleted only if the snapshot had it live.
        // Otherwise it is skipped.
        val row = inventory.events.singleOrNull { it.id.toString() == current.values["_id"] } ?: run {
            if (current.values["deleted"] == "0") deleted += key
            continue
        }
        // The row must keep its native marker, have flags of 0 or 1, have lastSynced "0", and keep
        // every identity field except sync_data3.
        if (!davCalendarKeptNativeMarkerMatches(request, key, row) ||
            row["dirty"] !in setOf("0", "1") || row["deleted"] !in setOf("0", "1") ||
            row["lastSynced"] != "0" ||
            (davCalendarNativeIdentityFields - "sync_data3").any { row[it] != current.values[it] }
        ) return false
        if (row["deleted"] == "1") {
            if (current.values["deleted"] == "0") deleted += key
            continue
        }
        // A row that was deleted in the snapshot and is live again counts as a change.
        if (current.values["deleted"] == "1") return false
        val currentFrame = davCalendarKeptFrame(inventory, row)
        if (davCalendarKeptChangedFields(current, currentFrame).isNotEmpty()) return false
    }
    // The master event is the single frame without an original_id.
    val masters = frame.filterValues { it.values["original_id"].isNullOrBlank() }
    // With zero masters or more than one, both checks fail.
    val master = masters.entries.singleOrNull() ?: return false
    // Example: master A is live in the snapshot and its row now has deleted "1", so deleted is
    // {A}. The deletion check returns true and the unchanged check returns false.
    return if (deletion) master.key in deleted else deleted.isEmpty()
}

fun davCalendarKeptDeleteCompletion(before: DavDeviceBinding, after: DavDeviceBinding): Boolean = runCatching {
    // Exactly one keep may disappear between before and after.
    val request = before.calendarKeeps.filter { oldRequest -> after.calendarKeeps.none { it.id == oldRequest.id } }.single()
    require(after.calendarKeeps == before.calendarKeeps.filterNot { it.id == request.id })
    // Exactly one DISPATCHING operation in before may resolve to the removed keep.
    val old = before.operations.single { op ->
        op.state == DavDeviceOperationState.DISPATCHING && (
            davCalendarKeptDeleteRequest(before, op)?.id == request.id ||
                davCalendarKeptPullDeleteRequest(before, op)?.id == request.id)
    }
    val next = after.operations.single { it.id == old.id }
    // A push delete must pass the transition check. For a pull delete, only the state may change.
    require(next.state == DavDeviceOperationState.CONFIRMED && if (old.kind == DavDeviceOperationKind.PUSH_DELETE) {
        davCalendarPushDeleteTransition(before, old, next)
    } else old.copy(state = next.state) == next)
    // After must equal before with exactly these changes: revision bumped by one, the resource's
    // mappings dropped, the matched operation replaced and the keep removed; any
    // other difference yields false.
    before.copy(revision = before.revision + 1L,
        mappings = before.mappings.filterNot { it.resourceId == request.snapshot.resourceId },
        operations = before.operations.map { if (it.id == old.id) next else it },
        calendarKeeps = after.calendarKeeps) == after
}.getOrDefault(false)

/**
 * An empty id is never matched. Only CONFIRMED user deletes are considered, and a payload that
 * fails to decode counts as no match.
 */
fun davCalendarKeptRequestDeleted(binding: DavDeviceBinding, requestId: String): Boolean =
    requestId.isNotEmpty() && binding.operations.any { op ->
        op.kind in setOf(DavDeviceOperationKind.PUSH_DELETE, DavDeviceOperationKind.PULL_DELETE) &&
            op.origin == DavDeviceOperationOrigin.USER_CHANGE && op.state == DavDeviceOperationState.CONFIRMED &&
            runCatching {
                if (op.kind == DavDeviceOperationKind.PULL_DELETE) {
                    DavDeviceCalendarDeletePayload.decode(op.payloadReference).let { payload ->
                        payload.source == binding.source && op.entityKey == davCalendarResourceKey(payload.resourceId) &&
                            payload.keepRequestId == requestId
                    }
                } else {
                    // A push delete also needs serverGone set and a CONFIRMED native state.
                    DavDeviceCalendarPushDeletePayload.decode(op.payloadReference).let { payload ->
                        payload.native.source == binding.source &&
                            op.entityKey == davCalendarResourceKey(payload.native.resourceId) &&
                            payload.keepRequestId == requestId && payload.serverGone &&
                            payload.nativeState == DavDeviceOperationState.CONFIRMED
                    }
                }
            }.getOrDefault(false)
    }
