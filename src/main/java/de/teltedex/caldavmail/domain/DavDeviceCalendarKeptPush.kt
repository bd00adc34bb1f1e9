/*
 * Validates PUSH_UPSERT operations that carry a calendar keep request against the binding's stored
 * keep requests. Each check decodes the operation's push payload and compares it field by field,
 * and any exception from require, single or decoding becomes false or null.
 * davCalendarKeptPushCanStart builds on davCalendarKeptPushRequest and also refuses while another
 * active push carries the same keep request.
 */
package de.teltedex.caldavmail.domain

/**
 * True only for a NOT_APPLIED or SUSPENDED user or reconnect push whose keep request still exists
 * for the same resource or is recorded as deleted; every failed check gives false.
 */
internal fun davCalendarKeptPushInactive(
    binding: DavDeviceBinding,
    operation: DavDeviceOperation,
): Boolean = runCatching {
    require(operation.kind == DavDeviceOperationKind.PUSH_UPSERT &&
        (operation.origin == DavDeviceOperationOrigin.USER_CHANGE ||
            davCalendarReconnectUpdateOperation(binding, operation)) &&
        operation.state in setOf(
            DavDeviceOperationState.NOT_APPLIED,
            DavDeviceOperationState.SUSPENDED,
        ))
    val payload = DavDeviceCalendarPushPayload.decode(operation.payloadReference)
    require(payload.keepRequestId.isNotEmpty() &&
        payload.source == binding.source &&
        operation.entityKey == davCalendarResourceKey(payload.resourceId))
    require(binding.calendarKeeps.any {
        it.id == payload.keepRequestId && it.snapshot.resourceId == payload.resourceId
    } || davCalendarKeptRequestDeleted(binding, payload.keepRequestId))
    true
}.getOrDefault(false)

/**
 * Returns the confirmed keep request behind this push, or null when any check fails; unlike the
 * check above, the operation state is not tested.
 */
internal fun davCalendarKeptPushRequest(
    binding: DavDeviceBinding,
    operation: DavDeviceOperation,
): DavDeviceCalendarKeptRequest? = runCatching {
    require(
        operation.kind == DavDeviceOperationKind.PUSH_UPSERT &&
            (
                operation.origin == DavDeviceOperationOrigin.USER_CHANGE ||
                    davCalendarReconnectUpdateOperation(binding, operation)
                ),
    )
    val payload = DavDeviceCalendarPushPayload.decode(operation.payloadReference)
    require(
        payload.keepRequestId.isNotEmpty() &&
            payload.source == binding.source &&
            operation.entityKey == davCalendarResourceKey(payload.resourceId),
    )
    // A review parent id is accepted only on reconnect update operations.
    require(
        payload.reviewParentId.isEmpty() ||
            davCalendarReconnectUpdateOperation(binding, operation),
    )
    // single throws when no request or several requests share this id, so the result becomes null.
    val request = binding.calendarKeeps.single { it.id == payload.keepRequestId }
    require(!request.snapshot.hasPresenceMetadata)
    // Besides matching resource and generation, the operation may not be newer than the binding,
    // and the request's push version must equal the payload's.
    require(
        request.state == DavDeviceOperationState.CONFIRMED &&
            request.snapshot.resourceId == payload.resourceId &&
            request.snapshot.generation == operation.generation &&
            operation.generation <= binding.generation &&
            davCalendarKeepPushVersion(request) == payload.keepRequestVersion,
    )
    require(
        payload.previous.id == request.snapshot.remoteOriginal.id &&
            payload.previous.interpretationTimeZone ==
            request.snapshot.remoteOriginal.interpretationTimeZone &&
            payload.participantAddresses == request.snapshot.participants,
    )
    val members = davCalendarKeptBeforeMembers(binding, request, payload.keptBefore)
    require(payload.keptBefore.keys == payload.keptTargets.keys && members.isNotEmpty())
    // For each kept key, the before and target frames must agree on every native identity field
    // and carry dirty and deleted values of 0 or 1 with lastSynced 0.
    payload.keptBefore.keys.forEach { key ->
        val before = decodeDavCalendarKeptFrame(payload.keptBefore.getValue(key)).values
        val target = decodeDavCalendarKeptFrame(payload.keptTargets.getValue(key)).values
        require(
            davCalendarNativeIdentityFields.all { target[it] == before[it] } &&
                listOf(before, target).all {
                    it["dirty"] in setOf("0", "1") &&
                        it["deleted"] in setOf("0", "1") &&
                        it["lastSynced"] == "0"
                },
        )
    }
    request
}.getOrNull()

internal fun davCalendarKeptPushCanStart(
    binding: DavDeviceBinding,
    operation: DavDeviceOperation,
): Boolean {
    val request = davCalendarKeptPushRequest(binding, operation) ?: return false
    // No start while the request's native step is still dispatching.
    if (request.nativeStep?.state == DavDeviceOperationState.DISPATCHING) return false
    val payload = DavDeviceCalendarPushPayload.decode(operation.payloadReference)
    if (payload.result != null) return false
    // Refuses to start while any other uncompleted PUSH_UPSERT in PREPARED, DISPATCHING or
    // CONFIRMED state carries the same keep request id; an undecodable payload counts as no match.
    return binding.operations.none { other ->
        other.id != operation.id &&
            other.kind == DavDeviceOperationKind.PUSH_UPSERT &&
            other.state in setOf(
                DavDeviceOperationState.PREPARED,
                DavDeviceOperationState.DISPATCHING,
                DavDeviceOperationState.CONFIRMED,
            ) &&
            !davCalendarKeptPushCompleted(binding, other) &&
            runCatching {
                DavDeviceCalendarPushPayload.decode(other.payloadReference).keepRequestId ==
                    payload.keepRequestId
            }.getOrDefault(false)
    }
}
