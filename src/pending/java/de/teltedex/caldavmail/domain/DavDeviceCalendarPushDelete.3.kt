package de.teltedex.caldavmail.domain

/**
 * Checks whether [next] is a legal successor of [old] for a user-initiated
 * push-delete on a CALENDAR binding.
 *
 * The operation itself may only change its payloadReference and its state
 * (DISPATCHING or CONFIRMED). The payload is decoded on both sides; apart
 * from `serverGone`, `nativeState` and `nativeVersion` it must stay the same,
 * and its embedded native source must match the binding.
 *
 * While `serverGone` is still false, the only allowed step is setting it to
 * true with the operation staying DISPATCHING. Once it is set, the native
 * state may only move along the allowed settlements, and the operation is
 * CONFIRMED exactly when the native state is CONFIRMED.
 *
 * Any decoding error or failed requirement yields false.
 */
internal fun davCalendarPushDeleteTransition(
    binding: DavDeviceBinding,
    old: DavDeviceOperation,
    next: DavDeviceOperation,
): Boolean = try {
    require(
        run {
            // Only payloadReference and state are copied over from next, so the equality check
            // fails if any other field of the operation differs.
            binding.source.kind == DavDeviceKind.CALENDAR &&
                old.kind == DavDeviceOperationKind.PUSH_DELETE &&
                old.origin == DavDeviceOperationOrigin.USER_CHANGE &&
                old.state == DavDeviceOperationState.DISPATCHING &&
                (next.state == DavDeviceOperationState.DISPATCHING ||
                    next.state == DavDeviceOperationState.CONFIRMED) &&
                old.copy(
                    payloadReference = next.payloadReference,
                    state = next.state,
                ) == next        },
    )
    val oldPayload = DavDeviceCalendarPushDeletePayload.decode(old.payloadReference)
    val nextPayload = DavDeviceCalendarPushDeletePayload.decode(next.payloadReference)
    // The three settlement fields are overwritten with the old values before comparing, so any
    // change to another payload field, including the native source, fails here.
    require(
        oldPayload.native.source == binding.source &&
            nextPayload.copy(
                serverGone = oldPayload.serverGone,
                nativeState = oldPayload.nativeState,
                nativeVersion = oldPayload.nativeVersion,
            ) == oldPayload,
    )
    // In this branch nativeState and nativeVersion must stay the same, and the operation cannot be
    // confirmed yet.
    if (!oldPayload.serverGone) {
        // Pre-dispatch facet: only the marker change against DISPATCHING.
        require(
            nextPayload == oldPayload.copy(serverGone = true) &&
                next.state == DavDeviceOperationState.DISPATCHING,
        )
    } else {
        // Once set, serverGone can never go back to false.
        require(nextPayload.serverGone)
        when (nextPayload.nativeState) {
            // This branch does not check nativeVersion, so it may change when moving into
            // DISPATCHING.
            DavDeviceOperationState.DISPATCHING -> {
                // Dispatching may only follow PREPARED or NOT_APPLIED.
                require(
                    oldPayload.nativeState == DavDeviceOperationState.PREPARED ||
                        oldPayload.nativeState == DavDeviceOperationState.NOT_APPLIED,
                )
            }
            DavDeviceOperationState.NOT_APPLIED -> {
                // Only from DISPATCHING, with the native version unchanged.
                require(
                    oldPayload.nativeState == DavDeviceOperationState.DISPATCHING &&
                        nextPayload.nativeVersion == oldPayload.nativeVersion,
                )
            }
            // Any earlier native state may be confirmed, and nativeVersion may change on this
            // step.
            DavDeviceOperationState.CONFIRMED -> {
                // Confirmation may only be reached once.
                require(oldPayload.nativeState != DavDeviceOperationState.CONFIRMED)
            }
            else -> require(false)
        }
        // Keeps the operation's state tied to the native state: the operation is CONFIRMED exactly
        // when nextPayload.nativeState is CONFIRMED.
        require(
            (next.state == DavDeviceOperationState.CONFIRMED) ==
                (nextPayload.nativeState == DavDeviceOperationState.CONFIRMED),
        )
    }
    true
} catch (e: Throwable) {
    // Throwable is caught so that a failed require, a decode error or any other throw all give
    // false instead of escaping.
    false
}

/**
 * True iff [op] is a NOT_APPLIED push-delete whose payload belongs to the
 * binding's source and whose `serverGone` marker is not set. A payload that
 * cannot be decoded yields false.
 */
internal fun davCalendarPushDeleteSettled(
    binding: DavDeviceBinding,
    op: DavDeviceOperation,
): Boolean =
    op.kind == DavDeviceOperationKind.PUSH_DELETE && op.state == DavDeviceOperationState.NOT_APPLIED &&
        runCatching {
            // A decode failure is caught by runCatching and turns into false.
            val p = DavDeviceCalendarPushDeletePayload.decode(op.payloadReference)
            p.native.source == binding.source && !p.serverGone
        }.getOrElse { false }
