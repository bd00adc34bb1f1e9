/*
 * Checks that a saved keep snapshot of a calendar resource still agrees with the binding's
 * mappings and the native rows, and works out which native event ids belong to it.
 * davCalendarKeptMembers is the core: each function that reads a snapshot's members goes through
 * it and its require checks, so an inconsistent snapshot throws instead of yielding members. The
 * master (the row with an empty original_id) anchors everything. Exceptions are tied to it by
 * occurrence key. A master recreated under a new id is accepted only if a confirmed keep request
 * records it. Later helpers check rows before a native step, turn them into baselines, prove an
 * occurrence can be restored and compare member frames per unit.
 */
package de.teltedex.caldavmail.domain

/**
 * Unions mapped provider ids with the members of every CONFIRMED keep request. Building those
 * members runs davCalendarKeptMembers, so one stale confirmed snapshot makes this throw.
 */
internal fun davCalendarManagedNativeIds(binding: DavDeviceBinding): Set<String> =
    binding.mappings.mapTo(HashSet()) { mapping -> mapping.providerId } +
        binding.calendarKeeps
            .filter { request -> request.state == DavDeviceOperationState.CONFIRMED }
            .flatMap { request -> davCalendarKeptMembers(binding, request.snapshot).values }
            .map { member -> member.providerId }

internal fun davCalendarKeptMappingSignature(
    binding: DavDeviceBinding,
    resourceId: String,
): String {
    // Sorting makes the digest independent of mapping order. A snapshot whose commonSignature no
    // longer matches means the resource's mappings changed since it was taken.
    val mappings = binding.mappings
        .filter { mapping -> mapping.resourceId == resourceId }
        .map(DavDeviceMapping::encode)
        .sorted()
        .toTypedArray()
    return calendarOriginalDigest(CollectionFields.encode(*mappings).encodeToByteArray())
}

internal fun davCalendarKeptMasterReference(
    binding: DavDeviceBinding,
    resourceId: String,
    snapshot: DavDeviceCalendarKeptSnapshot? = null,
): Pair<String, DavDeviceCalendarKeptFrame> {
    // single throws unless exactly one mapping of the resource has a baseline with an empty
    // original_id, so a resource without a master, or with two, fails here.
    val common = binding.mappings.single { mapping ->
        mapping.resourceId == resourceId &&
            DavDeviceCalendarNativeBaseline.decode(mapping.baselineProjection)
                .event["original_id"]
                .isNullOrEmpty()
    }
    // The snapshot's local frame for the master key wins over the others, because it is what the
    // snapshot accepted.
    snapshot?.localFrames?.get(common.entityKey)?.let { encoded ->
        return common.entityKey to decodeDavCalendarKeptFrame(encoded)
    }
    // An empty historicalMaster means none was recorded, so the frame falls back to the mapping's
    // baseline.
    val frame = snapshot?.historicalMaster
        ?.takeIf(String::isNotEmpty)
        ?.let(::decodeDavCalendarKeptFrame)
        ?: davCalendarKeptFrame(
            DavDeviceCalendarNativeBaseline.decode(common.baselineProjection),
        )
    return common.entityKey to frame
}

// A master that was recreated natively under a new id is only accepted when the
// confirmed keep request for the resource accounts for it.
internal fun davCalendarKeptRecreatedMasterRecorded(
    binding: DavDeviceBinding,
    snapshot: DavDeviceCalendarKeptSnapshot,
    key: String,
    frame: DavDeviceCalendarKeptFrame,
): Boolean {
    // The key must be a mapped entity of this resource, with a master baseline and a master frame.
    // The frame's _id must differ from the mapped one, otherwise nothing was recreated.
    val mapping = binding.mappings.singleOrNull { mapping ->
        mapping.resourceId == snapshot.resourceId && mapping.entityKey == key
    } ?: return false
    val baselineEvent = DavDeviceCalendarNativeBaseline
        .decode(mapping.baselineProjection)
        .event
    if (!baselineEvent["original_id"].isNullOrEmpty() ||
        !frame.values["original_id"].isNullOrEmpty() ||
        frame.values["_id"] == mapping.providerId
    ) return false
    // sync_data3 and sync_data5 may differ from the baseline besides _id. sync_data3 carries the
    // keep marker checked below.
    if (davCalendarNativeIdentityFields
            .minus(setOf("_id", "sync_data3", "sync_data5"))
            .any { field -> frame.values[field] != baselineEvent[field] }
    ) return false

    val request = binding.calendarKeeps.singleOrNull { candidate ->
        candidate.snapshot.resourceId == snapshot.resourceId &&
            candidate.state == DavDeviceOperationState.CONFIRMED
    } ?: return false
    // Markers have the form keep:<request id>:<transfer or step id>, e.g. "keep:7:3" for request 7
    // and completed transfer 3.
    val marker = frame.values["sync_data3"]
    val recorded = request.snapshot.localFrames[key]
        ?.let(::decodeDavCalendarKeptFrame)
        ?: request.snapshot.historicalMaster
            .takeIf(String::isNotEmpty)
            ?.let(::decodeDavCalendarKeptFrame)
    // First path: the snapshot already recorded this exact master row, and its marker names a
    // transfer that finished.
    if (recorded != null &&
        recorded.values["_id"] == frame.values["_id"] &&
        davCalendarNativeIdentityFields.all { field ->
            frame.values[field] == recorded.values[field]
        } &&
        request.completedTransfers.any { transferId ->
            marker == "keep:${request.id}:$transferId"
        }
    ) return true

    // Second path: the master's recreation is still in flight. The dispatching step must restore
    // remote state and touch only masters. It must insert this key, and the row must carry the
    // step's marker and match the planned row on everything but _id.
    val pending = request.nativeStep ?: return false
    val target = pending.creates[key]?.let(::decodeDavCalendarKeptFrame) ?: return false
    return pending.restoreRemote &&
        pending.state == DavDeviceOperationState.DISPATCHING &&
        pending.before.values.all { encoded ->
            decodeDavCalendarKeptFrame(encoded).values["original_id"].isNullOrEmpty()
        } &&
        davCalendarKeptInsertedMasterKey(pending.creates) == key &&
        marker == "keep:${request.id}:${pending.stepId}" &&
        (davCalendarNativeIdentityFields - "_id").all { field ->
            frame.values[field] == target.values[field]
        }
}

internal fun davCalendarKeptMembers(
    binding: DavDeviceBinding,
    snapshot: DavDeviceCalendarKeptSnapshot,
): Map<String, DavCalendarKeptMember> {
    // The snapshot must belong to this binding and source and match the current mappings, or every
    // result below would be built on stale data.
    snapshot.validate()
    require(
        snapshot.bindingId == binding.id &&
            snapshot.source == binding.source &&
            snapshot.commonSignature ==
            davCalendarKeptMappingSignature(binding, snapshot.resourceId),
    )
    val common = binding.mappings
        .filter { mapping -> mapping.resourceId == snapshot.resourceId }
        .associateBy(DavDeviceMapping::entityKey)
    require(common.isNotEmpty())
    val local = snapshot.localFrames.mapValues { (_, frame) ->
        decodeDavCalendarKeptFrame(frame)
    }
    // The master is the single local frame without original_id. Failing that, the historical
    // master is used if one was recorded. With local frames present but no master found, the
    // require after this throws.
    val inferredMaster = local.entries.singleOrNull { (_, frame) ->
        frame.values["original_id"].isNullOrEmpty()
    }?.let { (key, frame) -> key to frame } ?: snapshot.historicalMaster
        .takeIf(String::isNotEmpty)
        ?.let { davCalendarKeptMasterReference(binding, snapshot.resourceId, snapshot) }
    require(local.isEmpty() || inferredMaster != null)
    // A missing mapping for the master key also counts as recreated when the frame has an _id,
    // since null differs from it.
    val masterRecreated = inferredMaster?.let { (key, frame) ->
        common[key]?.providerId != frame.values["_id"]
    } ?: false
    if (masterRecreated) {
        require(
            davCalendarKeptRecreatedMasterRecorded(
                binding,
                snapshot,
                inferredMaster!!.first,
                inferredMaster.second,
            ),
        )
    }

    // Mapped members whose local frame still has the mapped _id must keep their baseline identity.
    // After a master recreation, an exception's original_id must instead point at the new master's
    // _id.
    val members = common.mapValues { (key, mapping) ->
        val frame = local[key]
        if (
            frame != null &&
            frame.values["_id"] == mapping.providerId &&
            davCalendarNativeIdentityFields.any { field ->
                if (
                    field == "original_id" &&
                    masterRecreated &&
                    key != inferredMaster!!.first
                ) {
                    frame.values[field] != inferredMaster.second.values["_id"]
                } else {
                    frame.values[field] !=
                        DavDeviceCalendarNativeBaseline.decode(
                            mapping.baselineProjection,
                        ).event[field]
                }
            }
        ) throw IllegalArgumentException("Failed requirement.")
        // providerId falls back from the local frame, to the inferred master for the master key,
        // to the mapping.
        DavCalendarKeptMember(
            providerId = frame?.values?.get("_id")
                ?: inferredMaster
                    ?.takeIf { (masterKey, _) -> masterKey == key }
                    ?.second?.values?.get("_id")
                ?: mapping.providerId,
            common = mapping,
            accepted = frame,
        )
    }.toMutableMap()
    // Remaining frames are new keys or mapped keys whose _id changed. Each needs an _id that no
    // mapping uses.
    local.filterNot { (key, frame) ->
        key in common && frame.values["_id"] == common.getValue(key).providerId
    }.forEach { (key, frame) ->
        val eventId = frame.values.getValue("_id")!!
        require(binding.mappings.none { mapping -> mapping.providerId == eventId })
        val row = DavDeviceCalendarRow.of(frame.values)
        val (masterKey, master) = requireNotNull(inferredMaster)
        val masterRow = DavDeviceCalendarRow.of(master.values)
        if (masterRecreated && key == masterKey) {
            members[key] = DavCalendarKeptMember(
                providerId = eventId,
                common = common[key],
                accepted = frame,
            )
            return@forEach
        }
        // An unsynced row is checked with deleted forced to "0", so a deleted exception still
        // yields its occurrence key.
        if (row["sync_data1"].isNullOrEmpty()) {
            require(
                davCalendarNativeOccurrenceKey(
                    masterRow,
                    DavDeviceCalendarRow.of(row.values + ("deleted" to "0")),
                ) == key,
            )
        } else {
            // Synced rows are compared without their sync state and adapter columns.
            val prepared = row.values +
                mapOf("dirty" to "0", "deleted" to "0", "_sync_id" to null) +
                (1..10).associate { index -> "sync_data$index" to null }
            require(
                davCalendarNativeOccurrenceKey(
                    masterRow,
                    DavDeviceCalendarRow.of(prepared),
                ) == key,
            )
        }
        members[key] = DavCalendarKeptMember(
            providerId = eventId,
            common = common[key],
            accepted = frame,
        )
    }
    // Two members may not claim the same native event id.
    require(members.values.map(DavCalendarKeptMember::providerId).toSet().size == members.size)
    return members
}

/**
 * An absent frame and a frame with deleted "1" both count as not present.
 */
internal fun davCalendarKeptMemberPresent(frame: DavDeviceCalendarKeptFrame?): Boolean =
    frame != null && frame.values["deleted"] != "1"

internal fun davCalendarKeptNativeMarkerMatches(
    request: DavDeviceCalendarKeptRequest,
    key: String,
    row: DavDeviceCalendarRow,
): Boolean {
    // A row carrying this request's keep marker always matches. Otherwise only a dirty row of a
    // confirmed request matches, and it must equal the accepted frame on every identity field.
    if (row["sync_data3"] == davCalendarKeepMarker(request)) return true
    if (
        request.state != DavDeviceOperationState.CONFIRMED ||
        row["dirty"] != "1"
    ) return false
    val accepted = request.snapshot.localFrames[key]
        ?.let(::decodeDavCalendarKeptFrame)
        ?: return false
    return davCalendarNativeIdentityFields.all { field ->
        row[field] == accepted.values[field]
    }
}

internal fun davCalendarKeptBeforeMembers(
    binding: DavDeviceBinding,
    request: DavDeviceCalendarKeptRequest,
    before: Map<String, String>,
): Map<String, DavDeviceCalendarRow> {
    // Validates the snapshot first. Its members decide which of the three checks each row gets.
    val members = davCalendarKeptMembers(binding, request.snapshot)
    val rows = before.mapValues { (_, frame) ->
        DavDeviceCalendarRow.of(decodeDavCalendarKeptFrame(frame).values)
    }
    val masterKey = request.snapshot.localFrames.entries.singleOrNull { (_, frame) ->
        decodeDavCalendarKeptFrame(frame).values["original_id"].isNullOrEmpty()
    }?.key ?: davCalendarKeptMasterReference(
        binding,
        request.snapshot.resourceId,
        request.snapshot,
    ).first
    // getValue throws if the before frames lack the master, and the master may not be deleted.
    val master = rows.getValue(masterKey)
    require(
        master["deleted"] == "0" &&
            rows.values.map(DavDeviceCalendarRow::id).toSet().size == rows.size,
    )
    // Each row must be in the bound calendar, with dirty and deleted as "0" or "1" and lastSynced
    // "0".
    rows.forEach { (key, row) ->
        require(
            row["calendar_id"] == binding.provider?.calendarId.toString() &&
                row["dirty"] in setOf("0", "1") &&
                row["deleted"] in setOf("0", "1") &&
                row["lastSynced"] == "0",
        )
        val member = members[key]
        val accepted = member?.accepted
        // A row equal to an accepted member's id is checked against the accepted frame, apart from
        // sync_data3. That field is covered by the marker check instead.
        if (
            accepted != null &&
            row.id.toString() == member?.providerId
        ) {
            require(
                davCalendarKeptNativeMarkerMatches(request, key, row) &&
                    (davCalendarNativeIdentityFields - "sync_data3").all { field ->
                        row[field] == accepted.values[field]
                    },
            )
        } else if (
            member?.common != null &&
            row.id.toString() == member.common.providerId
        ) {
            val baseline = DavDeviceCalendarNativeBaseline.decode(
                member.common.baselineProjection,
            )
            require(
                row.id.toString() == member.providerId &&
                    davCalendarNativeIdentityFields.all { field ->
                        row[field] == baseline.event[field]
                    },
            )
        } else {
            // Any other row must be unmapped, and its occurrence key under the master must equal
            // its key.
            require(
                binding.mappings.none { mapping -> mapping.providerId == row.id.toString() } &&
                    davCalendarNativeOccurrenceKey(master, row) == key,
            )
        }
    }
    return rows
}

internal fun captureDavCalendarKeptOperationFrames(
    before: Map<String, String>,
    inventory: DavDeviceCalendarInventory,
): Map<String, String> =
    before.mapValues { (_, before) ->
        val frame = decodeDavCalendarKeptFrame(before)
        // single throws unless the inventory holds exactly one event with the frame's id.
        val accepted = inventory.events.single { event ->
            event.id.toString() == frame.values["_id"]
        }
        // Re-encoding the current event must reproduce the stored frame exactly, so a row changed
        // since capture fails.
        require(
            accepted["dirty"] in setOf("0", "1") &&
                accepted["deleted"] in setOf("0", "1") &&
                encodeDavCalendarKeptFrame(davCalendarKeptFrame(inventory, accepted)) == before,
        )
        // The baseline is captured as if clean and not deleted.
        DavDeviceCalendarNativeBaseline.capture(
            inventory,
            DavDeviceCalendarRow.of(accepted.values + mapOf("dirty" to "0", "deleted" to "0")),
        ).encode()
    }

internal fun davCalendarKeptNativeRecurrence(
    master: DavDeviceCalendarRow,
    reference: CalendarOriginalReference,
): CalendarOriginalDocument {
    // The master alone, with flags reset and the three lists empty, is composed into a one-event
    // text. uid2445 is required for it.
    val baseline = DavDeviceCalendarNativeBaseline.of(
        DavDeviceCalendarRow.of(
            master.values + mapOf("dirty" to "0", "deleted" to "0"),
        ),
        emptyList(),
        emptyList(),
        emptyList(),
    )
    val interpretationTimeZone = reference.interpretationTimeZone
    val text = composeDavCalendarNativeOriginal(
        listOf(baseline),
        requireNotNull(master["uid2445"]),
        interpretationTimeZone,
    )
    originalUtf8(text)
    return CalendarOriginalDocument(
        reference,
        text,
        inspectCalendarOriginal(text, interpretationTimeZone),
    )
}

internal fun proveDavCalendarKeptNativeOccurrence(
    original: CalendarOriginalDocument,
    row: DavDeviceCalendarRow,
) {
    // single requires the document to hold exactly one component and one event.
    val master = original.components.single()
    val event = original.readEvents().single()
    val projected = DavDeviceProjectedCalendarEvent(
        master,
        row["originalInstanceTime"]!!.toLong(),
        mapOf("originalAllDay" to row["originalAllDay"]),
        emptyList(),
        emptyList(),
    )
    val occurrence = event.copy(recurrenceId = davCalendarOriginalOccurrenceId(projected))
    val restored = restoreCalendarOriginalOccurrence(
        original.text,
        master,
        occurrence,
        original.reference.interpretationTimeZone,
    )
    val materialized = materializeCalendarOriginalOccurrence(
        restored,
        master,
        occurrence,
        original.reference.interpretationTimeZone,
    )
    val prepared = CalendarOriginalDocument(
        original.reference,
        materialized,
        inspectCalendarOriginal(
            materialized,
            original.reference.interpretationTimeZone,
        ),
    )
    // Restoring and materializing must yield a projected candidate at the same original start that
    // carries a recurrence id. Otherwise the row is not a provable occurrence.
    require(projectDavDeviceCalendarDocument(prepared, emptySet()).any { candidate ->
        candidate.originalStart == projected.originalStart &&
            candidate.originalComponent.recurrenceId.isNotEmpty()
    })
}

internal fun davCalendarKeptMemberChanges(
    before: DavDeviceCalendarKeptFrame?,
    after: DavDeviceCalendarKeptFrame?,
): Set<String> = when {
    // A change in presence is reported only as "membership". For example, before deleted "1" and
    // after deleted "0" gives {"membership"}.
    davCalendarKeptMemberPresent(before) != davCalendarKeptMemberPresent(after) ->
        setOf("membership")

    !davCalendarKeptMemberPresent(before) -> emptySet()
    else -> davCalendarKeptChangedFields(checkNotNull(before), checkNotNull(after))
}

internal fun davCalendarKeptMembersEquivalent(
    unit: String,
    first: DavDeviceCalendarKeptFrame?,
    second: DavDeviceCalendarKeptFrame?,
): Boolean = if (unit == "membership") {
    // For membership, both frames must agree on presence and, when present, show no changed
    // fields.
    davCalendarKeptMemberPresent(first) == davCalendarKeptMemberPresent(second) &&
        (
            !davCalendarKeptMemberPresent(first) ||
                davCalendarKeptChangedFields(checkNotNull(first), checkNotNull(second)).isEmpty()
            )
} else {
    // For any other unit, both frames must be present before the unit comparison runs.
    first != null && second != null &&
        davCalendarKeptMemberPresent(first) && davCalendarKeptMemberPresent(second) &&
        davCalendarKeptUnitEquivalent(unit, first, second)
}
