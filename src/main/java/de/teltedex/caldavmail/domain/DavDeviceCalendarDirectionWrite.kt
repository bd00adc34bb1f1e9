/*
 * Plans and checks a change of a device calendar's sync direction.
 * prepareDavDeviceCalendarDirectionBatch turns a dispatching CONFIGURE_CALENDAR operation and a
 * calendar snapshot into a batch. The batch asserts each captured row unchanged, then updates the
 * calendar row once, writing the marker from davCalendarDirectionMarker into cal_sync3.
 * davCalendarDirectionObserved later looks for that marker.
 */
package de.teltedex.caldavmail.domain

/**
 * True as soon as any check holds, left to right. The last case needs a suspended administrative
 * CONFIGURE_CALENDAR operation whose payload source equals the binding's, with the binding ACTIVE,
 * on a newer generation, or DETACHED with a connection payload.
 */
internal fun davCalendarOperationSettled(
    binding: DavDeviceBinding,
    op: DavDeviceOperation,
): Boolean =
    davCalendarImportRestoreSettled(binding, op) ||
        davCalendarReplyInactive(binding, op) ||
        davCalendarFollowingInactive(binding, op) ||
        davCalendarEchoSettled(binding, op) ||
        davCalendarCreateInactive(binding, op) ||
        davCalendarCreateClaimSettled(binding, op) ||
        davCalendarKeptPushInactive(binding, op) ||
        davCalendarDeleteSettled(binding, op) ||
        davCalendarPushDeleteSettled(binding, op) ||
        (
            op.kind == DavDeviceOperationKind.CONFIGURE_CALENDAR &&
                op.origin == DavDeviceOperationOrigin.ADMINISTRATION &&
                op.state == DavDeviceOperationState.SUSPENDED &&
                (
                    binding.phase == DavDevicePhase.ACTIVE ||
                        op.generation < binding.generation ||
                        (binding.phase == DavDevicePhase.DETACHED && op.hasCalendarConnectionPayload())
                ) &&
                DavDeviceCalendarDirectionPayload.decode(op.payloadReference).source ==
                binding.source
        )

/**
 * DETACHED only when the payload has a reconnect value and the operation is SUSPENDED or a
 * rollback (non-empty rollbackOf); a SUSPENDED operation without reconnect still gives ACTIVE.
 */
internal fun davCalendarDirectionCompletionPhase(op: DavDeviceOperation): DavDevicePhase {
    val payload = DavDeviceCalendarDirectionPayload.decode(op.payloadReference)
    return if (payload.reconnect != null &&
        (
            op.state == DavDeviceOperationState.SUSPENDED ||
                payload.rollbackOf.isNotEmpty()
        )
    ) DavDevicePhase.DETACHED else DavDevicePhase.ACTIVE
}

/**
 * The digest covers binding id, source, operation id, generation and the encoded payload, so a
 * newer generation gives a different marker; operations of another kind or source fail the
 * require.
 */
internal fun davCalendarDirectionMarker(binding: DavDeviceBinding, op: DavDeviceOperation): String {
    val payload = DavDeviceCalendarDirectionPayload.decode(op.payloadReference)
    require(op.kind == DavDeviceOperationKind.CONFIGURE_CALENDAR && payload.source == binding.source)
    return "dav-direction:" + calendarOriginalDigest(CollectionFields.encode(
        binding.id,
        binding.source.encode(),
        op.id,
        op.generation.toString(),
        payload.encode(),
    ).encodeToByteArray())
}

/**
 * Both the target configuration and the exact marker must be present; a calendar reaching the
 * target direction through another write fails the cal_sync3 comparison.
 */
internal fun davCalendarDirectionObserved(
    binding: DavDeviceBinding,
    op: DavDeviceOperation,
    state: DavDeviceCalendarConfigurationState,
): Boolean {
    val payload = DavDeviceCalendarDirectionPayload.decode(op.payloadReference)
    require(payload.source == binding.source && payload.previous == binding.direction)
    return state.matches(binding.copy(direction = payload.target), payload.setup) &&
        state.values["cal_sync3"] == davCalendarDirectionMarker(binding, op)
}

/**
 * The operation must belong to the binding, be DISPATCHING, be dispatchable as if PREPARED, and
 * move exactly from the current direction to the pending one.
 */
internal fun prepareDavDeviceCalendarDirectionBatch(
    binding: DavDeviceBinding,
    op: DavDeviceOperation,
    before: DavDeviceCalendarInventory,
): DavDeviceCalendarDirectionBatch {
    binding.validate()
    require(
        binding.operations.contains(op) &&
            op.state == DavDeviceOperationState.DISPATCHING &&
            op.kind == DavDeviceOperationKind.CONFIGURE_CALENDAR &&
            op.origin == DavDeviceOperationOrigin.ADMINISTRATION &&
            op.copy(state = DavDeviceOperationState.PREPARED).canDispatch(binding)
    )
    val payload = DavDeviceCalendarDirectionPayload.decode(op.payloadReference)
    require(
        payload.source == binding.source &&
            payload.previous == binding.direction &&
            payload.target == binding.pendingDirection
    )
    // The snapshot must be this binding's provider calendar at the expected provider version; a
    // binding without a provider calendar id fails.
    require(
        before.bindingId == binding.id &&
            binding.provider?.calendarId?.let { it == before.calendar.id } == true &&
            before.revision == op.expectedProviderVersion
    )
    require(before.calendar.values.containsKey("cal_sync3"))
    // Settings that no longer match the current direction are reported, not overwritten.
    if (!DavDeviceCalendarConfigurationState(before.calendar.values).matches(binding, payload.setup)) {
        throw DavDeviceCalendarProjectionUnsupported("direction_configuration_changed")
    }
    // Assertions precede the single UPDATE so any row changed since the snapshot can stop the
    // batch.
    val changes = mutableListOf<DavCalendarChange>()
    changes += davCalendarRowAssertions(DavCalendarTable.CALENDARS, listOf(before.calendar))
    changes += DavCalendarChange(
        table = DavCalendarTable.EVENTS,
        kind = DavCalendarChangeKind.ASSERT,
        selection = "calendar_id=?",
        arguments = listOf(before.calendar.id.toString()),
        expectedCount = before.events.size,
    )
    changes += davCalendarRowAssertions(DavCalendarTable.EVENTS, before.events)
    for ((table, rows) in listOf(
        DavCalendarTable.ATTENDEES to before.attendees,
        DavCalendarTable.REMINDERS to before.reminders,
        DavCalendarTable.PROPERTIES to before.extendedProperties,
    )) {
        // Ids go in groups of 400; 900 events give three assertions per table (400, 400, 100 ids),
        // each expecting the snapshot rows in that group.
        before.events.map { it.id }.chunked(400).forEach { ids ->
            changes += DavCalendarChange(
                table = table,
                kind = DavCalendarChangeKind.ASSERT,
                selection = "event_id IN (${ids.joinToString(",") { "?" }})",
                arguments = ids.map(Long::toString),
                expectedCount = rows.count { it["event_id"]?.toLongOrNull() in ids },
            )
        }
        changes += davCalendarRowAssertions(table, rows)
    }
    val target = binding.copy(direction = payload.target)
    changes += DavCalendarChange(
        table = DavCalendarTable.CALENDARS,
        kind = DavCalendarChangeKind.UPDATE,
        selection = "_id=?",
        arguments = listOf(before.calendar.id.toString()),
        values = buildMap {
            put("calendar_access_level", payload.setup.access(target).toString())
            put("cal_sync2", payload.setup.token(target))
            put("cal_sync3", davCalendarDirectionMarker(binding, op))
        },
        expectedCount = 1,
    )
    checkDavCalendarBatchSize(changes)
    return DavDeviceCalendarDirectionBatch(binding, op, before, changes)
}
