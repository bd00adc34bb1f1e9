package de.teltedex.caldavmail.domain

internal fun davCalendarFollowingInactive(
    binding: DavDeviceBinding,
    op: DavDeviceOperation,
): Boolean =
    op.kind == DavDeviceOperationKind.PUSH_FOLLOWING &&
        runCatching {
            val p = DavCalendarFollowingPayload.decode(op.payloadReference)
            // Inactive means a suspended READY payload, or a NOT_APPLIED one that was rejected or
            // compensated, for the same source.
            p.intent.source == binding.source &&
                (
                    (
                        op.state == DavDeviceOperationState.SUSPENDED &&
                            p.phase == DavCalendarFollowingPhase.READY
                    ) || (
                        op.state == DavDeviceOperationState.NOT_APPLIED &&
                            p.phase in setOf(
                                DavCalendarFollowingPhase.REJECTED,
                                DavCalendarFollowingPhase.COMPENSATED,
                            )
                    )
                )
        }.getOrDefault(false)

internal fun davCalendarFollowingPendingReason(op: DavDeviceOperation): String =
    when (DavCalendarFollowingPayload.decode(op.payloadReference).phase) {
        DavCalendarFollowingPhase.CREATED,
        DavCalendarFollowingPhase.UPDATE_REJECTED,
        -> "device.calendar.following_compensation_pending"
        DavCalendarFollowingPhase.UPDATED,
        DavCalendarFollowingPhase.CLAIM_REJECTED,
        -> "device.calendar.native_confirmation_pending"
        else -> "device.calendar.unknown_outcome"
    }
