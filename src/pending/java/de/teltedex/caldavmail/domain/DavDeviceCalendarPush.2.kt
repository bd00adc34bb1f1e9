package de.teltedex.caldavmail.domain

/**
 * True only when a calendar push moves from DISPATCHING to CONFIRMED and the sole change is a
 * result added to the payload.
 */
fun davCalendarPushResultTransition(
    binding: DavDeviceBinding,
    before: DavDeviceOperation,
    after: DavDeviceOperation
): Boolean {
    if (binding.source.kind != DavDeviceKind.CALENDAR) return false
    val carrierChange = before.kind == DavDeviceOperationKind.PUSH_UPSERT && (
        before.origin == DavDeviceOperationOrigin.USER_CHANGE ||
            davCalendarReconnectUpdateOperation(binding, before)
        )
    if (!carrierChange ||
        before.state != DavDeviceOperationState.DISPATCHING ||
        after.state != DavDeviceOperationState.CONFIRMED ||
        before.copy(payloadReference = after.payloadReference, state = after.state) != after
    ) {
        return false
    }
    // A payload that fails to decode rejects the transition instead of throwing.
    val old = runCatching { DavDeviceCalendarPushPayload.decode(before.payloadReference) }.getOrNull()
        ?: return false
    val next = runCatching { DavDeviceCalendarPushPayload.decode(after.payloadReference) }.getOrNull()
        ?: return false
    return old.source == binding.source &&
        old.result == null &&
        next.result != null &&
        next.copy(result = null, reasonKey = "").encode() == before.payloadReference
}
