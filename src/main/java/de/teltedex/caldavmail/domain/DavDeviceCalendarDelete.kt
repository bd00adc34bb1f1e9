package de.teltedex.caldavmail.domain

/**
 * Returns true only for a user-change PULL_DELETE still in NOT_APPLIED whose payload names this
 * binding's source; a payload that fails to decode yields false instead of throwing.
 */
fun davCalendarDeleteSettled(binding: DavDeviceBinding, op: DavDeviceOperation): Boolean {
    if (op.kind != DavDeviceOperationKind.PULL_DELETE || op.origin != DavDeviceOperationOrigin.USER_CHANGE || op.state != DavDeviceOperationState.NOT_APPLIED) return false
    return runCatching { DavDeviceCalendarDeletePayload.decode(op.payloadReference).source == binding.source }.getOrDefault(false)
}

internal fun DavDeviceBinding.deletePayload(op: DavDeviceOperation): DavDeviceCalendarDeletePayload {
    // The operation may come from an older generation of the binding but never a newer one; any
    // failed check throws IllegalArgumentException.
    require(source.kind == DavDeviceKind.CALENDAR && op.kind == DavDeviceOperationKind.PULL_DELETE && op.origin == DavDeviceOperationOrigin.USER_CHANGE && op.generation <= generation)
    val p = DavDeviceCalendarDeletePayload.decode(op.payloadReference)
    // List equality is used, so the payload's mappings must match the binding's mappings for this
    // resource exactly, including their order.
    require(p.source == source && op.entityKey == davCalendarResourceKey(p.resourceId) && mappings.filter { it.resourceId == p.resourceId } == p.mappings)
    // An empty keepRequestId means the resource must not be kept; a non-empty one means a matching
    // kept pull-delete request must still exist.
    require(if (p.keepRequestId.isEmpty()) !keepsCalendarResource(p.resourceId) else davCalendarKeptPullDeleteRequest(this, op) != null)
    // The expected provider version must be 64 lowercase hex characters, the same form compared
    // against the inventory revision in prepareDavDeviceCalendarDelete.
    require(op.expectedProviderVersion.matches(Regex("[a-f0-9]{64}")) && op.expectedRemoteVersion.isNotBlank())
    return p
}

suspend fun prepareDavDeviceCalendarDelete(binding: DavDeviceBinding, op: DavDeviceOperation, before: DavDeviceCalendarInventory, originals: CalendarOriginalDocuments): List<DavCalendarChange> {
    val p = binding.deletePayload(op)
    // Deleting is allowed only on an ACTIVE binding of the same generation, with the operation in
    // DISPATCHING and a direction other than DEVICE_TO_DAV.
    require(binding.phase == DavDevicePhase.ACTIVE && binding.generation == op.generation && binding.direction != DavDeviceDirection.DEVICE_TO_DAV && op.state == DavDeviceOperationState.DISPATCHING)
    // If the provider revision or the encoded calendar has moved since the operation was planned,
    // the write is refused so it is not applied to a different state.
    if (before.revision != op.expectedProviderVersion || before.calendar.encode() != p.calendarSignature) throw DavDeviceCalendarWritePreconditionChanged()
    // For kept resources the rows come from the kept snapshot rather than a local review.
    davCalendarKeptPullDeleteRequest(binding, op)?.let { request ->
        originals.load(p.original); originals.load(p.remoteOriginal)
        // Any local edit to the kept resource since the snapshot blocks the delete.
        if (!davCalendarKeptResourceUnchanged(binding, request, before)) throw DavDeviceCalendarBaselineUnavailable("local_changes")
        val ids = davCalendarResourceDeleteIds(binding, p)
        // Only inventory events whose ids are among the delete ids become rows to delete.
        return davCalendarResourceDeleteChanges(binding, p, before, before.events.filter { it.id.toString() in ids })
    }
    // Review the resource as though this delete operation were already confirmed.
    val review = reviewDavDeviceCalendarLocalResource(binding.copy(
        operations = binding.operations.map { if (it.id == op.id) it.copy(state = DavDeviceOperationState.CONFIRMED) else it },
    ), p.resourceId, before, originals)
    // Tracking-only items and reconstructed legacy baselines count as unverifiable, so they abort
    // the delete just like real local changes.
    if (review.hasChanges || review.events.any { item -> item.trackingOnly || item.legacyBaselineReconstructed }) throw DavDeviceCalendarBaselineUnavailable("local_changes")
    // Each reviewed event must have a current row here; a missing one throws
    // IllegalStateException.
    return davCalendarResourceDeleteChanges(binding, p, before, review.events.map { checkNotNull(it.current) })
}

fun davCalendarResourceDeleteChanges(binding: DavDeviceBinding, p: DavDeviceCalendarDeletePayload, before: DavDeviceCalendarInventory, rows: List<DavDeviceCalendarRow>): List<DavCalendarChange> {
    // Sync ids are derived both from mapping entity keys and from the kept snapshot's local frame
    // keys.
    val kept = binding.davCalendarResourceDeletePair(p); val keys = p.mappings.map { it.entityKey } + (kept?.snapshot?.localFrames ?: emptyMap()).keys
    val syncIds = keys.associateWith { davCalendarSyncId(binding.id, p.resourceId, it) }
    // The && binds tighter than ||, so a row counts when it carries both sync_data values for this
    // binding and resource, or when its _sync_id is one of the derived ids.
    val identified = rows.count { it.get("sync_data1") == binding.id && it.get("sync_data2") == davCalendarResourceKey(p.resourceId) || it.get("_sync_id") in syncIds.values }
    // Assertions come first in the batch, ahead of any deletes.
    val changes = davCalendarBatchAssertions(binding, p.resourceId, before, rows, syncIds, identified).toMutableList()
    val ids = davCalendarResourceDeleteIds(binding, p)
    changes += davCalendarNativeRowPresenceAssertions(before.calendar.id, ids, rows)
    // Ids expected to be deleted but with no event row; e.g. ids {1,2,3} with rows for 1 and 3
    // leave {2}.
    val missing = ids - rows.map { it.id.toString() }.toSet()
    // Assert that no child rows remain for ids that have no event row.
    missing.chunked(400).forEach { chunk ->
        listOf(DavCalendarTable.ATTENDEES, DavCalendarTable.REMINDERS, DavCalendarTable.PROPERTIES).forEach { table ->
            changes += DavCalendarChange(table, DavCalendarChangeKind.ASSERT, "event_id IN (${chunk.joinToString(",") { "?" }})", chunk, emptyMap(), emptyMap(), 0)
        }
    }
    // Deletes are appended after every assertion.
    changes += davCalendarDeleteRows(before, rows)
    checkDavCalendarBatchSize(changes)
    return changes
}

private fun DavDeviceBinding.davCalendarResourceDeletePair(p: DavDeviceCalendarDeletePayload): DavDeviceCalendarKeptRequest? {
    if (p.keepRequestId.isEmpty()) return null
    // single throws when no keep request, or more than one, has this id.
    val request = calendarKeeps.single { it.id == p.keepRequestId }
    // The keep request must target the same resource and still be at the push version recorded in
    // the payload.
    require(request.snapshot.resourceId == p.resourceId && davCalendarKeepPushVersion(request) == p.keepRequestVersion)
    davCalendarKeptMembers(this, request.snapshot)
    return request
}

fun davCalendarResourceDeleteIds(binding: DavDeviceBinding, p: DavDeviceCalendarDeletePayload): Set<String> {
    val pair = binding.davCalendarResourceDeletePair(p)
    return p.mappings.map { it.providerId }.toSet() + (pair?.snapshot?.localFrames ?: emptyMap()).values.map {
        // Every kept frame must carry an _id value, otherwise this throws.
        requireNotNull(decodeDavCalendarKeptFrame(it).values["_id"])
    }
}

fun davCalendarDeleteRows(before: DavDeviceCalendarInventory, rows: List<DavDeviceCalendarRow>): List<DavCalendarChange> {
    val changes = mutableListOf<DavCalendarChange>()
    listOf(
        DavCalendarTable.ATTENDEES to before.attendees,
        DavCalendarTable.REMINDERS to before.reminders,
        DavCalendarTable.PROPERTIES to before.extendedProperties,
    ).forEach { (table, children) -> rows.forEach { row ->
        val count = children.count { it.get("event_id") == row.id.toString() }
        // The child count becomes the expected affected-row count; e.g. event 7 with two attendees
        // gives an ATTENDEES DELETE on ["7"] expecting 2. Events with no children of a table get
        // no change for it.
        if (count > 0) changes += DavCalendarChange(table, DavCalendarChangeKind.DELETE, "event_id=?", listOf(row.id.toString()), emptyMap(), emptyMap(), count)
    } }
    // Exceptions (rows with an original_id) are deleted before their master events.
    rows.sortedBy { if ((it.get("original_id") as? String).isNullOrBlank()) 1 else 0 }.forEach { row ->
        changes += DavCalendarChange(DavCalendarTable.EVENTS, DavCalendarChangeKind.DELETE, "_id=? AND calendar_id=?", listOf(row.id.toString(), before.calendar.id.toString()), emptyMap(), emptyMap(), 1)
    }
    // Checked again here because this function is also called on its own.
    checkDavCalendarBatchSize(changes)
    return changes
}

/**
 * Unlike davCalendarDeleteSettled, an invalid operation or payload throws here instead of
 * returning false.
 */
fun observeDavDeviceCalendarDelete(binding: DavDeviceBinding, op: DavDeviceOperation, after: DavDeviceCalendarInventory): Boolean =
    observeDavCalendarResourceAbsent(binding, binding.deletePayload(op), after)

fun observeDavCalendarResourceAbsent(binding: DavDeviceBinding, p: DavDeviceCalendarDeletePayload, after: DavDeviceCalendarInventory): Boolean {
    // An inventory from another binding or calendar, or one whose calendar encoding differs,
    // cannot confirm absence.
    if (after.bindingId != binding.id || after.calendar.id != binding.provider?.calendarId || after.calendar.encode() != p.calendarSignature) return false
    val ids = davCalendarResourceDeleteIds(binding, p)
    val syncIds = p.mappings.map { davCalendarSyncId(binding.id, p.resourceId, it.entityKey) }.toSet()
    // The resource still exists if any event has a delete id, is an exception whose original_id is
    // one, or carries this resource's sync markers.
    if (after.events.any { it.id.toString() in ids || it.get("original_id") in ids || it.get("_sync_id") in syncIds || it.get("sync_data1") == binding.id && it.get("sync_data2") == davCalendarResourceKey(p.resourceId) }) return false
    val children = after.attendees + after.reminders + after.extendedProperties
    // Absence also requires that no attendee, reminder or extended property still refers to a
    // deleted id.
    return children.none { it.get("event_id") in ids }
}
