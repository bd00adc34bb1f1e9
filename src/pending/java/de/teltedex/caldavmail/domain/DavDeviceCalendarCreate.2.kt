package de.teltedex.caldavmail.domain

fun davCalendarNativeCreationUnmarked(row: DavDeviceCalendarRow): Boolean =
    row["_sync_id"].isNullOrEmpty() && row["original_sync_id"].isNullOrEmpty() &&
        (1..10).all { row["sync_data$it"].isNullOrEmpty() }

fun davCalendarCreateInactive(binding: DavDeviceBinding, op: DavDeviceOperation): Boolean =
    op.kind == DavDeviceOperationKind.PUSH_CREATE &&
        op.state in setOf(DavDeviceOperationState.NOT_APPLIED, DavDeviceOperationState.SUSPENDED) &&
        runCatching {
            // A payload that fails to decode counts as not inactive rather than throwing.
            DavDeviceCalendarCreatePayload.decode(op.payloadReference).let {
                it.source == binding.source && it.result == null
            }
        }.getOrDefault(false)

fun davCalendarCreatesAwaitingClaim(binding: DavDeviceBinding): List<DavDeviceOperation> =
    binding.operations.filter {
        it.kind == DavDeviceOperationKind.PUSH_CREATE && it.state == DavDeviceOperationState.CONFIRMED &&
            !davCalendarCreateClaimCompleted(binding, it.id) &&
            !davCalendarRecreationAcknowledged(binding, it)
    }

fun captureDavCalendarCreateFrames(inventory: DavDeviceCalendarInventory, ids: Set<String>): Map<String, String> {
    val rows = inventory.events.filter { ids.contains(it.id.toString()) }
    // Each requested id must be present exactly once, not deleted, and have dirty of 0 or 1;
    // otherwise the require throws.
    require(rows.size == ids.size && rows.all { it["dirty"] in setOf("0", "1") && it["deleted"] == "0" })
    return rows.associate {
        // dirty is forced to 0 in the captured frame so the baseline does not depend on whether
        // the row was already flagged.
        it.id.toString() to DavDeviceCalendarNativeBaseline
            .capture(inventory, DavDeviceCalendarRow.of(it.values + ("dirty" to "0"))).encode()
    }
}

fun davCalendarCreateCanStart(binding: DavDeviceBinding, op: DavDeviceOperation): Boolean = runCatching {
    val p = DavDeviceCalendarCreatePayload.decode(op.payloadReference)
    require(binding.source == p.source && p.result == null && op.entityKey == davCalendarResourceKey(p.resourceId))
    require(davCalendarCreateMappingPermitted(binding, op, p))
    binding.operations.filter { it.id != op.id && it.kind == DavDeviceOperationKind.PUSH_CREATE }.forEach { out ->
        val previous = DavDeviceCalendarCreatePayload.decode(out.payloadReference)
        if (previous.nativeFrames.keys.any { p.nativeFrames.containsKey(it) }) {
            // Another create touching the same native rows blocks this one unless it is inactive,
            // or acknowledged by a recreation, and it targets the same resource and proposed id.
            require((out.state in setOf(DavDeviceOperationState.SUSPENDED, DavDeviceOperationState.NOT_APPLIED) ||
                (p.recreation != null && davCalendarRecreationAcknowledged(binding, out))) &&
                previous.resourceId == p.resourceId && previous.proposed.id == p.proposed.id)
        }
    }
    true
}.getOrDefault(false)

fun davCalendarCreateResultTransition(
    binding: DavDeviceBinding,
    old: DavDeviceOperation,
    next: DavDeviceOperation
): Boolean = runCatching {
    require(binding.source.kind == DavDeviceKind.CALENDAR && old.kind == DavDeviceOperationKind.PUSH_CREATE &&
        (old.origin == DavDeviceOperationOrigin.USER_CHANGE || davCalendarRecreationOperation(binding, old) ||
            davCalendarReconnectCreateOperation(binding, old)) &&
        old.state == DavDeviceOperationState.DISPATCHING && next.state == DavDeviceOperationState.CONFIRMED &&
        old.copy(payloadReference = next.payloadReference, state = next.state) == next)
    val oldPayload = DavDeviceCalendarCreatePayload.decode(old.payloadReference)
    val nextPayload = DavDeviceCalendarCreatePayload.decode(next.payloadReference)
    require(oldPayload.source == binding.source && oldPayload.result == null && nextPayload.result != null &&
        nextPayload.copy(result = null, errorMessage = "") == oldPayload)
    true
}.getOrDefault(false)

fun davCalendarCreationNativeValue(field: String, row: DavDeviceCalendarNativeBaseline): String? =
    if (field == "rrule" && row.event["rrule"].isNullOrEmpty() &&
        !row.event["rdate"].isNullOrEmpty() && row.event["originalInstanceTime"].isNullOrEmpty()
    ) "FREQ=DAILY;COUNT=1" else when {
        field == "hasAttendeeData" -> if (row.attendees.isEmpty()) "0" else "1"
        field in setOf("rdate", "exdate") && !row.event[field].isNullOrEmpty() -> normalizeDavCalendarCreationDates(
            row.event[field]!!,
            row.event["allDay"] == "1",
            row.event["eventTimezone"].orEmpty()
        )
        field == "eventEndTimezone" && row.event[field].isNullOrEmpty() ->
            if (row.event["allDay"] == "1") "UTC" else row.event["eventTimezone"]
        else -> row.event[field] ?: mapOf(
            "allDay" to "0",
            "eventStatus" to "1",
            "availability" to "0",
            "accessLevel" to "0",
            "selfAttendeeStatus" to "0",
            "isOrganizer" to "1",
            "hasAlarm" to "0"
        )[field]
    }

fun davCalendarProjectedNativeChildren(rows: List<DavDeviceCalendarRow>, fields: Set<String>): String =
    encodeDavCalendarChildren(rows.map { row -> fields.associateWith { row[it].orEmpty() } })

fun davCalendarCreateComponentRows(
    binding: DavDeviceBinding,
    p: DavDeviceCalendarCreatePayload,
    projected: List<DavDeviceProjectedCalendarEvent>,
    calendar: DavDeviceCalendarRow
): Map<String, DavDeviceCalendarNativeBaseline> =
    davCalendarMatchComponentRows(
        binding,
        p.nativeFrames.values.map { DavDeviceCalendarNativeBaseline.decode(it) },
        projected,
        calendar
    )

fun davCalendarMatchComponentRows(
    binding: DavDeviceBinding,
    rows: List<DavDeviceCalendarNativeBaseline>,
    projected: List<DavDeviceProjectedCalendarEvent>,
    calendar: DavDeviceCalendarRow,
    nativeUidAlias: String? = null
): Map<String, DavDeviceCalendarNativeBaseline> {
    // Every mismatch raises the same unsupported-projection error, so callers see one failure kind
    // whatever field or child row disagreed.
    fun reject(): Nothing =
        throw DavDeviceCalendarProjectionUnsupported("native_create_content")
    // Sizes and distinct entity keys must agree so the pairing below is one-to-one; duplicate
    // entity keys in the projection are rejected.
    if (projected.size != rows.size || projected.map { it.entityKey }.toSet().size != rows.size) reject()
    val aliasMaster = if (nativeUidAlias != null) {
        rows.singleOrNull { it.event["originalInstanceTime"].isNullOrEmpty() }?.event
    } else null
    if (nativeUidAlias != null) {
        // With an alias, there must be exactly one master carrying that uid, every other row must
        // be its child with an empty or equal uid, and the projection must use one uid that
        // differs from the alias.
        require(nativeUidAlias.isNotBlank() && aliasMaster != null && aliasMaster["uid2445"] == nativeUidAlias &&
            rows.all { it.event.id == aliasMaster.id || (it.event["original_id"] == aliasMaster.id.toString() &&
                (it.event["uid2445"].isNullOrEmpty() || it.event["uid2445"] == nativeUidAlias)) } &&
            projected.map { it.originalComponent.uid }.toSet().size == 1 &&
            projected.none { it.originalComponent.uid == nativeUidAlias })
    }
    val owner = davCalendarConfiguredSetup(binding, calendar).owner(binding)
    return projected.associate { expectedEvent ->
        val baseline = rows.singleOrNull { it.event["originalInstanceTime"]?.toLongOrNull() == expectedEvent.originalStart }
            ?: reject()
        val expected = davCalendarNativeValues(expectedEvent, owner)
        if (expected.any { (field, value) ->
                val actual = davCalendarCreationNativeValue(field, baseline)
                // An empty uid2445 is accepted without an alias, or on child rows of the alias master
                val masterUidSynonym = field == "uid2445" && actual.isNullOrEmpty() && (nativeUidAlias == null ||
                    (baseline.event.id != aliasMaster!!.id &&
                        baseline.event["original_id"] == aliasMaster.id.toString()))
                // The uid2445 check compares against the alias when one is given, so a master row
                // that kept the native uid still matches a projected event carrying a different
                // uid.
                !masterUidSynonym && !davCalendarNativeValueEquivalent(field, actual, if (field == "uid2445" && nativeUidAlias != null) nativeUidAlias else value)
            } || baseline.attendees.any {
            !it["attendeeIdentity"].isNullOrEmpty() || !it["attendeeIdNamespace"].isNullOrEmpty()
        } || davCalendarProjectedNativeChildren(baseline.attendees,
            setOf("attendeeName","attendeeEmail","attendeeRelationship","attendeeType","attendeeStatus")) !=
            encodeDavCalendarChildren(davCalendarNativeAttendees(expectedEvent, owner)) ||
            davCalendarProjectedNativeChildren(baseline.reminders, setOf("minutes", "method")) !=
            encodeDavCalendarChildren(expectedEvent.reminders)) reject()
        expectedEvent.entityKey to baseline
    }
}
