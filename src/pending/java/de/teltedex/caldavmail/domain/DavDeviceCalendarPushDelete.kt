package de.teltedex.caldavmail.domain

private suspend fun DavDeviceCalendarPushDelete.pushDelete(
    id: String,
    generation: Long,
    resource: String,
): DavDeviceCalendarPushDeleteResult {
    val b = current(id)
    require(b.phase == DavDevicePhase.ACTIVE && b.generation == generation)
    // DAV_TO_DEVICE bindings never push deletes to the server.
    if (b.direction == DavDeviceDirection.DAV_TO_DEVICE) return DavDeviceCalendarPushDeleteResult.Unchanged
    owned(b); val n = contents.inventory(b)
    val kept = b.calendarKeeps.singleOrNull { it.snapshot.resourceId == resource }
    // A kept resource is pushed only when it and any native step are CONFIRMED and the kept copy
    // is gone locally; otherwise the result is Unchanged.
    if (kept != null && (kept.state != DavDeviceOperationState.CONFIRMED ||
            kept.nativeStep != null && kept.nativeStep.state != DavDeviceOperationState.CONFIRMED ||
            !davCalendarKeptResourceDeleted(b, kept, n))
    ) return DavDeviceCalendarPushDeleteResult.Unchanged
    val review = if (kept != null) null else reviewDavDeviceCalendarLocalResource(b, resource, n, originals)
    if (review != null && !review.resourceDeleted) return DavDeviceCalendarPushDeleteResult.Unchanged
    val identity = source.identity(id, generation, principalReader)
    if (!identity.permits(b.direction)) return blocked("push_rights")
    val server = source.inventory(id, generation); val mappings = b.mappings.filter { it.resourceId == resource }
    // Without a review this needs a kept entry, and it takes the first mapping for the resource;
    // an empty list throws.
    val original = review?.original ?: checkNotNull(mappings.first().original)
    val version = review?.expectedRemoteVersion ?: kept!!.snapshot.remoteVersion
    val participants = if (kept == null) davCalendarKeptParticipants(b, checkNotNull(review)) else kept.snapshot.participants
    val document = originals.load(kept?.snapshot?.remoteOriginal ?: original)
    val remote = server.resources.singleOrNull {
        davDeviceCalendarMemberIdentity(b.source.collectionId, it.href) == davDeviceCalendarMemberIdentity(b.source.collectionId, resource)
    }
    // A missing remote resource does not block; a present one must match the expected version's
    // etag and the loaded original text exactly.
    if (remote != null &&
        (calendarMailEtagIdentity(remote.etag) != calendarMailEtagIdentity(version) || remote.icalendar != document.text)
    ) return blocked("remote_changed")
    val participantSet = participants.map { it.lowercase() }.toSet()
    val mailboxSet = identity.mailboxAddresses.map { it.lowercase() }.toSet()
    // Participants and mailbox addresses are compared case-insensitively as sets, so order and
    // duplicates don't matter but any added or removed address blocks.
    if (participantSet != mailboxSet) return blocked("push_principal_changed")
    val payload = DavDeviceCalendarDeletePayload(b.source, resource, original, mappings, n.calendar.encode())
    val principalUrl = identity.principal.principalUrl;     val mailboxAddresses = identity.mailboxAddresses
    val s2 = kept?.id ?: "";      val s3 = kept?.let { davCalendarKeepPushVersion(it) } ?: ""
    val reference = kept?.snapshot?.remoteOriginal ?: original
    val p = DavDeviceCalendarPushDeletePayload(payload, principalUrl, mailboxAddresses, false, null, null, s2, s3, reference)
    val op = DavDeviceOperation(newCalendarRecordId(), generation, DavDeviceOperationKind.PUSH_DELETE, DavDeviceOperationOrigin.USER_CHANGE,
        davCalendarResourceKey(resource), p.encode(), version, n.revision)
    // Revalidation runs after every read and check, just before the binding and inventory recheck,
    // so nothing stale is enqueued.
    identity.revalidate(); server.revalidate()
    // The binding and the local inventory must be unchanged since the checks above before enqueueing.
    if (current(id) != b) throw DavDeviceBindingChanged()
    if (contents.inventory(b).revision != n.revision) throw DavDeviceBindingChanged(); bridge.enqueue(b, op); return start(id, op.id)
}
