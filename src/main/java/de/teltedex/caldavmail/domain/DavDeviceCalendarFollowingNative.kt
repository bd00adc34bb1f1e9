/*
 * Plans, writes and confirms the device calendar rows for a following split, in which one
 * recurring event ends up as an old and a new server resource. prepareDavCalendarFollowingNative
 * builds a native step from the sent baselines and the two projections: mappings plus before and
 * applied frames keyed by provider id. davCalendarFollowingNativeChanges turns that step into a
 * guarded change batch through followingNativeRowChanges. observeDavCalendarFollowingNative
 * decides whether the device rows now show the step, and followingAcceptedBinding folds the
 * confirmed step into the binding. The class runs these in the order UPDATED or CLAIM_REJECTED,
 * then CLAIMING, then CLAIMED, and saves the payload between steps. The two check functions repeat
 * the planning and discard the result, so only the batch size limits are enforced.
 */
package de.teltedex.caldavmail.domain

/**
 * Collects the assertions the split's batch would carry and checks their count. These are the
 * calendar row, the event rows whose ids appear among the graph's old or new rows, and the
 * attendee, reminder and extended-property rows whose event_id is one of those ids.
 */
internal fun checkDavCalendarFollowingAssertionBudget(
    graph: DavCalendarFollowingSplitGraph,
    inventory: DavDeviceCalendarInventory,
) {
    // Ids are turned into strings because child rows are filtered by their event_id string; an
    // event with id 42 matches a reminder whose event_id is "42".
    val ids = (graph.oldRows.values + graph.newRows.values)
        .mapTo(HashSet()) { it.id.toString() }
    val assertions = davCalendarRowAssertions(
        DavCalendarTable.CALENDARS,
        listOf(inventory.calendar),
    ).toMutableList()
    assertions += davCalendarRowAssertions(
        DavCalendarTable.EVENTS,
        inventory.events.filter { it.id.toString() in ids },
    )
    for ((table, rows) in listOf(
        DavCalendarTable.ATTENDEES to inventory.attendees,
        DavCalendarTable.REMINDERS to inventory.reminders,
        DavCalendarTable.PROPERTIES to inventory.extendedProperties,
    )) {
        assertions += davCalendarRowAssertions(
            table,
            rows.filter { it["event_id"] in ids },
        )
    }
    // The assertions are used only for this size check and are then dropped.
    checkDavCalendarBatchSize(assertions)
}

/**
 * Repeats the split's native planning without loading remote versions and builds the row changes,
 * so the batch size check inside followingNativeRowChanges runs. The resulting changes are
 * discarded.
 */
internal suspend fun checkDavCalendarFollowingNativeBudget(
    binding: DavDeviceBinding,
    proposal: DavCalendarFollowingOriginals,
    oldReference: CalendarOriginalReference,
    newReference: CalendarOriginalReference,
    newResourceId: String,
    marker: String,
    keepRequestId: String,
    inventory: DavDeviceCalendarInventory,
    originals: CalendarOriginalDocuments,
) {
    // Projects one half of the split without a remote version.
    suspend fun projected(
        resource: String,
        reference: CalendarOriginalReference,
    ): DavDeviceCalendarProjection {
        val participants = proposal.participants
        val document = originals.load(reference)
        // The empty second argument is the remote version, which the enclosing comment says this
        // projection does not have.
        return DavDeviceCalendarProjection(
            resource,
            "",
            reference,
            participants,
            projectDavDeviceCalendarDocument(document, proposal.participants),
        )
    }

    // Records the current and the canonical frame of every row the projection claims.
    fun planRows(
        before: LinkedHashMap<String, String>,
        applied: LinkedHashMap<String, String>,
        projection: DavDeviceCalendarProjection,
        sent: Map<String, DavDeviceCalendarNativeBaseline>,
        alias: String? = null,
    ) {
        // Only the canonical baselines are used here; the entity keys they are stored under are
        // ignored.
        for ((_, baseline) in followingCanonicalFrames(
            binding,
            marker,
            projection,
            sent.values.toList(),
            inventory.calendar,
            alias,
        )) {
            val id = baseline.event.id.toString()
            // single throws when a matched baseline's event is missing from the inventory or
            // occurs twice, so every row this plan claims must still be on the device.
            val current = inventory.events.single { it.id == baseline.event.id }
            // Fields outside the owned set are not claimed: _id, calendar_id, hasAlarm,
            // selfAttendeeStatus and lastSynced. getValue throws if the baseline's event id is not
            // among the sent baselines.
            val values = davCalendarCanonicalClaimValues(
                current,
                sent.getValue(id),
                baseline,
                baseline.event.values.keys - setOf(
                    "_id",
                    "calendar_id",
                    "hasAlarm",
                    "selfAttendeeStatus",
                    "lastSynced",
                ),
                inventory,
            )
            // Attendees, reminders and properties come from the current device frame, so the
            // applied frame differs from the before frame only in its event values.
            val frame = davCalendarKeptFrame(inventory, current)
            before[id] = encodeDavCalendarKeptFrame(frame)
            applied[id] = encodeDavCalendarKeptFrame(
                DavDeviceCalendarKeptFrame(
                    values,
                    frame.attendees,
                    frame.reminders,
                    frame.properties,
                ),
            )
        }
    }

    val oldProjection = projected(
        proposal.resourceId,
        oldReference,
    )
    val newProjection = projected(
        newResourceId,
        newReference,
    )
    val oldSent = proposal.graph.oldFrames.values
        .map { DavDeviceCalendarNativeBaseline.decode(it) }
        .associateBy { it.event.id.toString() }
    val newSent = proposal.graph.newFrames.values
        .map { DavDeviceCalendarNativeBaseline.decode(it) }
        .associateBy { it.event.id.toString() }
    // The single old baseline without original_id is the old master. Its uid2445 is passed as the
    // UID alias when the new half is matched, as prepareDavCalendarFollowingNative does.
    val oldMasterUid = oldSent.values
        .single { it.event["original_id"].isNullOrEmpty() }
        .event["uid2445"]
    val before = LinkedHashMap<String, String>()
    val frames = LinkedHashMap<String, String>()
    // The new half is always planned. The old half is planned into the same maps only when there
    // is no keep request; otherwise planKeptNativeFrames plans it.
    planRows(
        before,
        frames,
        newProjection,
        newSent,
        oldMasterUid,
    )
    // kept is null exactly when keepRequestId is empty.
    val kept = if (keepRequestId.isEmpty()) {
        planRows(
            before,
            frames,
            oldProjection,
            oldSent,
        )
        null
    } else {
        // A keep request requires the proposal to carry a kept transfer, and exactly one keep on
        // the binding with that id.
        val transfer = requireNotNull(proposal.keptTransfer)
        val request = binding.calendarKeeps.single { it.id == keepRequestId }
        planKeptNativeFrames(
            binding,
            request,
            marker,
            transfer.nativeBefore,
            transfer.nativeTargets,
            inventory,
            transfer.nativeCreates,
            oldProjection,
        )
    }
    followingNativeRowChanges(
        binding = binding,
        resources = linkedMapOf<String, Set<String>>(
            proposal.resourceId to if (kept == null) {
                // When a kept plan owns the old half, the old resource is given no entity keys and
                // its rows are written through appendKept.
                oldProjection.events.mapTo(HashSet()) { it.entityKey }
            } else {
                emptySet()
            },
            newResourceId to newProjection.events
                .mapTo(HashSet()) { it.entityKey },
        ),
        inventory = inventory,
        sentIds = oldSent.keys + newSent.keys,
        heads = (oldSent.values + newSent.values)
            .filter { it.event["original_id"].isNullOrEmpty() }
            .mapTo(HashSet()) { it.event.id.toString() },
        beforeFrames = before,
        appliedFrames = frames,
        absent = emptySet(),
        retired = kept?.retired ?: emptyMap(),
        appendKept = { changes ->
            kept?.let {
                appendDavCalendarKeptNativeMutations(
                    changes,
                    it.before,
                    it.applied,
                    it.removes,
                    it.retired,
                    it.creates,
                    inventory,
                )
            }
        },
    )
}

/**
 * Builds the projection of one half. With fresh set it uses the new resource id, newVersion and
 * newResult; otherwise it uses the old ones. requireNotNull throws if the chosen result reference
 * is missing.
 */
private suspend fun followingProjection(
    payload: DavCalendarFollowingPayload,
    fresh: Boolean,
    originals: CalendarOriginalDocuments,
): DavDeviceCalendarProjection {
    val intent = payload.intent
    val reference = requireNotNull(if (fresh) payload.newResult else payload.oldResult)
    return prepareDavDeviceCalendarProjection(
        CalDavResource(
            if (fresh) {
                intent.newResourceId
            } else {
                intent.resourceId
            },
            if (fresh) {
                payload.newVersion
            } else {
                payload.oldVersion
            },
            originals.load(reference).text,
        ),
        originals,
        reference,
        intent.participants,
    )
}

/**
 * Matches the projected events to the sent device rows and builds one canonical baseline per
 * projected event, keyed by entity key. Each baseline starts from the matched row's values,
 * overlaid by the write values, and then by the fixed fields below. Because later maps win in +,
 * those fixed fields override both.
 */
private fun followingCanonicalFrames(
    binding: DavDeviceBinding,
    marker: String,
    projection: DavDeviceCalendarProjection,
    sent: List<DavDeviceCalendarNativeBaseline>,
    calendar: DavDeviceCalendarRow,
    nativeUidAlias: String? = null,
): Map<String, DavDeviceCalendarNativeBaseline> {
    val local = davCalendarMatchComponentRows(
        binding,
        sent,
        projection.events,
        calendar,
        nativeUidAlias,
    )
    val owner = validateDavCalendarCapabilities(
        binding,
        calendar,
        projection,
    ).owner(binding)
    // The master is the one projected event without originalStart. single throws if the projection
    // has none or several.
    val masterId = local.getValue(
        projection.events.single { it.originalStart == null }.entityKey,
    ).event.id.toString()
    return projection.events.associate { projected ->
        val frame = local.getValue(projected.entityKey)
        val write = davCalendarWriteValues(
            binding,
            marker,
            projection,
            projected,
            owner,
        )
        // Exceptions get original_id set to the master's row id, and the master gets null.
        // lastSynced is always "0", and hasAlarm and selfAttendeeStatus come from the projection.
        val baseline = DavDeviceCalendarNativeBaseline.of(
            DavDeviceCalendarRow.of(
                frame.event.values + write + mapOf(
                    "original_id" to
                        masterId.takeIf { projected.originalStart != null },
                    "lastSynced" to "0",
                    "hasAlarm" to projected.values["hasAlarm"],
                    "selfAttendeeStatus" to
                        projected.values["selfAttendeeStatus"],
                ),
            ),
            frame.attendees,
            frame.reminders,
            frame.properties,
        )
        projected.entityKey to baseline
    }
}

/**
 * Wraps each canonical baseline in a mapping, using the operation id as the marker. Each mapping
 * carries the projection's resource id, remote version and original, plus the baseline's provider
 * version and encoding.
 */
private fun followingCanonicalMappings(
    binding: DavDeviceBinding,
    operation: DavDeviceOperation,
    projection: DavDeviceCalendarProjection,
    sent: List<DavDeviceCalendarNativeBaseline>,
    calendar: DavDeviceCalendarRow,
    nativeUidAlias: String? = null,
): List<DavDeviceMapping> = followingCanonicalFrames(
    binding,
    operation.id,
    projection,
    sent,
    calendar,
    nativeUidAlias,
).map { (entityKey, baseline) ->
    DavDeviceMapping(
        entityKey,
        projection.resourceId,
        baseline.event.id.toString(),
        projection.remoteVersion,
        baseline.providerVersion,
        baseline.encode(),
        projection.original,
    )
}

/**
 * Builds the native step for an operation in the DISPATCHING state whose payload is UPDATED or
 * CLAIM_REJECTED. It fails with require when the calendar row no longer encodes to the signature
 * recorded in the intent.
 */
internal suspend fun prepareDavCalendarFollowingNative(
    binding: DavDeviceBinding,
    op: DavDeviceOperation,
    inventory: DavDeviceCalendarInventory,
    originals: CalendarOriginalDocuments,
): DavCalendarFollowingNativeStep {
    require(op in binding.operations)
    require(op.state == DavDeviceOperationState.DISPATCHING)
    require(davCalendarFollowingPendingValid(binding, op))
    val payload = DavCalendarFollowingPayload.decode(
        op.payloadReference,
    )
    val intent = payload.intent
    require(
        payload.phase in setOf(
            DavCalendarFollowingPhase.UPDATED,
            DavCalendarFollowingPhase.CLAIM_REJECTED,
        ),
    )
    require(inventory.calendar.encode() == intent.calendarSignature)
    val sentOld = intent.oldFrames
        .mapValues { DavDeviceCalendarNativeBaseline.decode(it.value) }
    val sentNew = intent.newFrames
        .mapValues { DavDeviceCalendarNativeBaseline.decode(it.value) }
    val oldMaster = sentOld.values
        .single { it.event["original_id"].isNullOrEmpty() }
        .event
    val newMaster = sentNew.values
        .single { it.event["original_id"].isNullOrEmpty() }
        .event
    // The new half is always mapped canonically, with the old master's UID as alias.
    val freshProjection = followingProjection(
        payload,
        fresh = true,
        originals,
    )
    val canonicalMappings = followingCanonicalMappings(
        binding = binding,
        operation = op,
        projection = freshProjection,
        sent = sentNew.values.toList(),
        calendar = inventory.calendar,
        nativeUidAlias = oldMaster["uid2445"],
    ).toMutableList()
    // Maps each provider id to its sent baseline, not to the canonical one. getValue throws unless
    // intent.newFrames is keyed by that provider id.
    val canonicalFrames = canonicalMappings
        .associate { it.providerId to sentNew.getValue(it.providerId) }
        .toMutableMap()
    val keepRequest = intent.keepRequestId.ifEmpty { null }
        ?.let { requestId ->
            binding.calendarKeeps.single {
                it.id == requestId
            }
        }
    // With a keep request the old half goes to prepareKeptNativeFrames; without one it is mapped
    // canonically like the new half.
    val keepStep = if (keepRequest != null) {
        prepareKeptNativeFrames(
            binding,
            keepRequest,
            op.id,
            intent.keepVersion,
            intent.keptBefore,
            intent.keptTargets,
            checkNotNull(payload.oldResult),
            payload.oldVersion,
            inventory,
            false,
            2,
            intent.keptCreates,
            followingProjection(
                payload,
                fresh = false,
                originals,
            ),
        )
    } else {
        val oldProjection = followingProjection(
            payload,
            fresh = false,
            originals,
        )
        val oldMappings = followingCanonicalMappings(
            binding = binding,
            operation = op,
            projection = oldProjection,
            sent = sentOld.values.toList(),
            calendar = inventory.calendar,
        )
        canonicalMappings += oldMappings
        for (mapping in oldMappings) {
            // Old sent frames are matched by event id, not by their key in oldFrames.
            canonicalFrames[mapping.providerId] = sentOld
                .values.single { frame ->
                    frame.event.id.toString() == mapping.providerId
                }
        }
        null
    }
    // Ids the split itself accounts for: all sent rows plus the _id of each retired kept frame.
    // The !! throws if a retired frame has a null _id.
    val creatingIds = (sentOld.values + sentNew.values)
        .mapTo(HashSet()) { it.event.id.toString() } +
        (keepStep?.retired ?: emptyMap()).values.map { encoded ->
            decodeDavCalendarKeptFrame(encoded).values.getValue("_id")!!
        }
    // Master rows of both halves of the split.
    val heads = setOf(
        oldMaster.id.toString(),
        newMaster.id.toString(),
    )
    // Both maps are keyed by provider id, and insertion order follows canonicalMappings.
    val beforeFrames = LinkedHashMap<String, String>()
    val appliedFrames = LinkedHashMap<String, String>()
    for (mapping in canonicalMappings) {
        // Mappings whose row has vanished from the device get no frames. Their ids are reported in
        // absent instead.
        val row = inventory.events.singleOrNull {
            it.id.toString() == mapping.providerId
        } ?: continue
        val baseline = DavDeviceCalendarNativeBaseline.decode(mapping.baselineProjection)
        val canonical = canonicalFrames.getValue(mapping.providerId)
        // Same owned field set as planRows: everything except the five bookkeeping fields.
        val owned = baseline.event.values.keys -
            setOf(
                "_id",
                "calendar_id",
                "hasAlarm",
                "selfAttendeeStatus",
                "lastSynced",
            )
        val applied = davCalendarCanonicalClaimValues(
            row,
            canonical,
            baseline,
            owned,
            inventory,
        )
        val current = davCalendarKeptFrame(inventory, row)
        beforeFrames[mapping.providerId] = encodeDavCalendarKeptFrame(current)
        appliedFrames[mapping.providerId] = encodeDavCalendarKeptFrame(
            DavDeviceCalendarKeptFrame(
                applied,
                current.attendees,
                current.reminders,
                current.properties,
            ),
        )
    }
    // Stale placements are device rows outside creatingIds that point at either master, carry this
    // binding with either resource key, or share a _sync_id with a sent row.
    val staleResourceKeys = setOf(
        davCalendarResourceKey(intent.resourceId),
        davCalendarResourceKey(intent.newResourceId),
    )
    val syncIds = (sentOld.values + sentNew.values)
        .mapNotNullTo(HashSet()) { it.event["_sync_id"] }
    val stalePlacements = inventory.events.filter { row ->
        row.id.toString() !in creatingIds &&
            (
                row["original_id"] in heads ||
                    (
                        row["sync_data1"] == binding.id &&
                            row["sync_data2"] in staleResourceKeys
                        ) ||
                    row["_sync_id"] in syncIds
                )
    }
    for (row in stalePlacements) {
        // A stale row that is itself a master cannot be placed, so it is refused.
        val parentId = row["original_id"]
            ?: throw DavDeviceCalendarOriginalUpdateUnsupported(
                "split_late_head",
            )
        // Its parent must be present on the device and be one of the two masters.
        val parent = inventory.events.singleOrNull {
            it.id.toString() == parentId &&
                parentId in heads
        } ?: throw DavDeviceCalendarOriginalUpdateUnsupported(
            "split_late_parent",
        )
        davCalendarNativeOccurrenceKey(parent, row)
        // A stale exception must not already be mapped by the binding.
        require(
            binding.mappings.none {
                it.providerId == row.id.toString()
            },
        )
        // Only exceptions under the new master are rewritten. Each gets the new UID, the new
        // master's canonical _sync_id as original_sync_id, and dirty "1". Exceptions under the old
        // master are only validated.
        if (parentId == newMaster.id.toString()) {
            val mapping = canonicalMappings.single {
                it.providerId == parentId
            }
            val current = davCalendarKeptFrame(inventory, row)
            val values = current.values + mapOf(
                "uid2445" to intent.newUid,
                "original_sync_id" to DavDeviceCalendarNativeBaseline
                    .decode(mapping.baselineProjection)
                    .event["_sync_id"],
                "dirty" to "1",
            )
            beforeFrames[row.id.toString()] = encodeDavCalendarKeptFrame(current)
            appliedFrames[row.id.toString()] = encodeDavCalendarKeptFrame(
                DavDeviceCalendarKeptFrame(
                    values,
                    current.attendees,
                    current.reminders,
                    current.properties,
                ),
            )
        }
    }
    // The step must plan at least one master row, unless a kept step carries the old half.
    require(
        canonicalMappings.any {
            it.providerId in beforeFrames &&
                DavDeviceCalendarNativeBaseline
                    .decode(it.baselineProjection)
                    .event["original_id"].isNullOrEmpty()
        } || keepStep != null,
    )
    // Mappings are sorted by entity key. absent lists the creating ids with no row in this
    // inventory.
    return DavCalendarFollowingNativeStep(
        nativeVersion = inventory.revision,
        mappings = canonicalMappings.sortedBy { it.entityKey },
        before = beforeFrames,
        applied = appliedFrames,
        absent = creatingIds.filterTo(HashSet()) { providerId ->
            inventory.events.none { it.id.toString() == providerId }
        },
        keptStep = keepStep,
    )
}

/**
 * Builds the change batch for a CLAIMING payload. It requires that the device revision still
 * equals the step's nativeVersion and that the calendar signature is unchanged. Each resource's
 * entity keys come from the step's mappings for that resource.
 */
internal fun davCalendarFollowingNativeChanges(
    binding: DavDeviceBinding,
    op: DavDeviceOperation,
    inventory: DavDeviceCalendarInventory,
): List<DavCalendarChange> {
    val payload = DavCalendarFollowingPayload.decode(
        op.payloadReference,
    )
    val intent = payload.intent
    val step = checkNotNull(payload.nativeStep)
    require(payload.phase == DavCalendarFollowingPhase.CLAIMING)
    require(inventory.revision == step.nativeVersion)
    require(inventory.calendar.encode() == intent.calendarSignature)
    val baselines = (intent.oldFrames.values + intent.newFrames.values)
        .map { DavDeviceCalendarNativeBaseline.decode(it) }
    val sentIds = baselines.mapTo(HashSet()) {
        it.event.id.toString()
    }
    // Heads are the sent baselines without original_id, so exceptions that point at them are
    // pulled into the row set.
    val heads = baselines
        .filter { it.event["original_id"].isNullOrEmpty() }
        .mapTo(HashSet()) { it.event.id.toString() }
    val resources = listOf(
        intent.resourceId,
        intent.newResourceId,
    ).associateWith { resourceId ->
        step.mappings
            .filter { it.resourceId == resourceId }
            .mapTo(HashSet()) { it.entityKey }
    }
    return followingNativeRowChanges(
        binding = binding,
        resources = resources,
        inventory = inventory,
        sentIds = sentIds,
        heads = heads,
        beforeFrames = step.before,
        appliedFrames = step.applied,
        absent = step.absent,
        retired = step.keptStep?.retired.orEmpty(),
        appendKept = { changes ->
            step.keptStep?.let {
                appendDavCalendarKeptNativeMutations(
                    changes,
                    it,
                    inventory,
                )
            }
        },
    )
}

/**
 * Builds the batch: per-resource assertions, presence assertions, one update per changed planned
 * row, then the kept mutations. The whole batch must pass the size check.
 */
private fun followingNativeRowChanges(
    binding: DavDeviceBinding,
    resources: Map<String, Set<String>>,
    inventory: DavDeviceCalendarInventory,
    sentIds: Set<String>,
    heads: Set<String>,
    beforeFrames: Map<String, String>,
    appliedFrames: Map<String, String>,
    absent: Set<String>,
    retired: Map<String, String>,
    appendKept: (MutableList<DavCalendarChange>) -> Unit,
): List<DavCalendarChange> {
    // Retired kept rows are identified by the _id stored in their encoded frame.
    val retiredIds = retired.values.mapTo(HashSet()) {
        decodeDavCalendarKeptFrame(it).values["_id"]
    }
    // Rows that belong to the split, its heads or a retired kept row.
    val rows = inventory.events.filter { row ->
        row.id.toString() in sentIds ||
            row["original_id"] in heads ||
            row.id.toString() in beforeFrames ||
            row.id.toString() in retiredIds
    }
    val changes = resources.flatMap { (resourceId, entityKeys) ->
        val syncIds = entityKeys.associateWith {
            davCalendarSyncId(binding.id, resourceId, it)
        }
        // Counts the split rows that belong to this resource, either by binding and resource key
        // or by an expected sync id.
        val activeRows = rows.count {
            (
                it["sync_data1"] == binding.id &&
                    it["sync_data2"] == davCalendarResourceKey(resourceId)
                ) ||
                it["_sync_id"] in syncIds.values
        }
        davCalendarBatchAssertions(
            binding,
            resourceId,
            inventory,
            if (resourceId == resources.keys.first()) rows else emptyList(),
            syncIds,
            activeRows,
        )
    }.toMutableList()
    // Asserts presence or absence over all sent, planned and absent ids, against the rows found.
    changes += davCalendarNativeRowPresenceAssertions(
        inventory.calendar.id,
        sentIds + beforeFrames.keys + absent,
        rows,
    )
    for ((providerId, encoded) in appliedFrames) {
        val before = decodeDavCalendarKeptFrame(beforeFrames.getValue(providerId))
        val target = decodeDavCalendarKeptFrame(encoded)
        // Keeps target fields outside the bookkeeping set that differ from the before frame or
        // that the before frame lacks. The second test catches a null target for a missing key:
        // target uid2445 null with no uid2445 before gives null != null false, but the field is
        // missing, so it is kept.
        val changed = target.values.filter { (field, value) ->
            field !in setOf(
                "_id",
                "calendar_id",
                "hasAlarm",
                "selfAttendeeStatus",
                "lastSynced",
            ) && (before.values[field] != value || field !in before.values)
        }
        if (changed.isNotEmpty()) {
            // Each update is scoped to the row id and this calendar and must hit exactly one row.
            changes += DavCalendarChange(
                DavCalendarTable.EVENTS,
                DavCalendarChangeKind.UPDATE,
                "_id=? AND calendar_id=?",
                listOf(providerId, inventory.calendar.id.toString()),
                changed,
                expectedCount = 1,
            )
        }
    }
    // Kept mutations are added before the size check, so they count toward the limit.
    appendKept(changes)
    checkDavCalendarBatchSize(changes)
    return changes
}

/**
 * Returns the step confirmed at the current revision when the device shows it applied, and null
 * when it does not yet. Every present mapped row must keep its identity fields and have dirty and
 * deleted in "0" or "1" and lastSynced "0". A clean row must also be undeleted and at its mapped
 * provider version.
 */
internal fun observeDavCalendarFollowingNative(
    binding: DavDeviceBinding,
    op: DavDeviceOperation,
    inventory: DavDeviceCalendarInventory,
): DavCalendarFollowingNativeStep? {
    val payload = DavCalendarFollowingPayload.decode(
        op.payloadReference,
    )
    val step = payload.nativeStep ?: return null
    if (inventory.calendar.encode() != payload.intent.calendarSignature) {
        return null
    }
    var advanced = false
    for (mapping in step.mappings) {
        // Mapped rows missing from the device are skipped here.
        val row = inventory.events
            .singleOrNull { it.id.toString() == mapping.providerId } ?: continue
        val baseline = DavDeviceCalendarNativeBaseline.decode(mapping.baselineProjection)
        if (
            davCalendarNativeIdentityFields.any {
                row[it] != baseline.event[it]
            } ||
            row["dirty"] !in setOf("0", "1") ||
            row["deleted"] !in setOf("0", "1") ||
            row["lastSynced"] != "0"
        ) return null
        if (
            row["dirty"] == "0" &&
            (
                row["deleted"] != "0" ||
                    davCalendarEventRevision(inventory, row) !=
                    mapping.providerVersion
                )
        ) return null
        // A master row marked with this operation id in sync_data3 shows the batch was applied.
        if (
            row["original_id"].isNullOrEmpty() &&
            row["sync_data3"] == op.id
        ) advanced = true
    }
    // Applied frames without a mapping are the rewritten exceptions. Each present one must match
    // its target identity and be dirty.
    for ((providerId, encoded) in step.applied.filterKeys { id ->
        step.mappings.none { it.providerId == id }
    }) {
        val row = inventory.events
            .singleOrNull { it.id.toString() == providerId } ?: continue
        val target = decodeDavCalendarKeptFrame(encoded)
        if (
            davCalendarNativeIdentityFields.any {
                row[it] != target.values[it]
            } || row["dirty"] != "1"
        ) return null
    }
    val request = payload.intent.keepRequestId.ifEmpty { null }?.let {
        binding.calendarKeeps.single { request -> request.id == it }
    }
    // A kept step counts only if its keep request exists, the kept rows observe as applied and the
    // insertions are found. It is then marked CONFIRMED with the created rows.
    val kept = step.keptStep?.let { pending ->
        if (
            request == null ||
            !observeDavCalendarKeptNativeStep(
                binding,
                request,
                pending,
                inventory,
            )
        ) return null
        advanced = true
        val keptInsertions = observeDavCalendarKeptInsertions(pending, inventory)
            ?: return null
        pending.copy(
            state = DavDeviceOperationState.CONFIRMED,
            created = keptInsertions,
        )
    }
    // Rows that match but carry no marker and no kept step mean nothing is confirmed yet.
    if (!advanced) return null
    val keptReminderIds = kept?.let {
        confirmedDavCalendarKeptReminderIdentities(binding, it, inventory)
    } ?: emptyMap()
    return step.copy(
        keptStep = kept,
        confirmedVersion = inventory.revision,
        keptReminderIds = keptReminderIds,
    )
}

/**
 * Replaces the mappings of both resources, or only the new one when a keep request owns the old
 * half, with the step's mappings.
 */
internal fun followingAcceptedBinding(
    binding: DavDeviceBinding,
    op: DavDeviceOperation,
    p: DavCalendarFollowingPayload,
): DavDeviceBinding {
    val step = checkNotNull(p.nativeStep)
    // Without a keep request both resources' mappings are replaced; with one, the old resource's
    // mappings stay as they are.
    val replacedResources = if (p.intent.keepRequestId.isEmpty()) {
        setOf(p.intent.resourceId, p.intent.newResourceId)
    } else {
        setOf(p.intent.newResourceId)
    }
    return binding.copy(
        mappings = binding.mappings.filterNot {
            it.resourceId in replacedResources
        } + step.mappings,
        calendarKeeps = binding.calendarKeeps.map { request ->
            if (request.id != p.intent.keepRequestId) {
                request
            } else {
                val pending = requireNotNull(step.keptStep)
                request.copy(
                    snapshot = pending.acceptedSnapshot(),
                    nativeVersion = pending.nativeVersion,
                    confirmedVersion = step.confirmedVersion,
                    completedTransfers = request.completedTransfers +
                        op.id,
                    nativeStep = null,
                    nativeReminderIds = step.keptReminderIds,
                )
            }
        },
    )
}

/**
 * Reports whether before to after is exactly one following claim completing; runCatching turns any
 * failed check into false. The single operation that is DISPATCHING before and CONFIRMED after
 * must pass the following transition check and carry a CLAIMED payload with a confirmed version.
 * After must equal the accepted binding with revision plus one and that operation replaced.
 */
internal fun davCalendarFollowingNativeCompletion(
    before: DavDeviceBinding,
    after: DavDeviceBinding,
): Boolean {
    return runCatching {
        val pending = before.operations.single { operation ->
            operation.kind == DavDeviceOperationKind.PUSH_FOLLOWING &&
                operation.state == DavDeviceOperationState.DISPATCHING &&
                after.operations.any {
                    it.id == operation.id &&
                        it.state == DavDeviceOperationState.CONFIRMED
                }
        }
        val completed = after.operations.single { it.id == pending.id }
        require(
            davCalendarFollowingTransition(before, pending, completed),
        )
        val payload = DavCalendarFollowingPayload.decode(
            completed.payloadReference,
        )
        require(
            payload.phase == DavCalendarFollowingPhase.CLAIMED &&
                payload.nativeStep!!.confirmedVersion
                    .isNotEmpty(),
        )
        val expectedBinding = followingAcceptedBinding(
            before,
            pending,
            payload,
        )
        val expectedRevision = before.revision + 1
        val expectedOperations = before.operations.map {
            if (it.id == pending.id) completed else it
        }
        require(
            after == expectedBinding.copy(
                revision = expectedRevision,
                operations = expectedOperations,
            ),
        )
    }.isSuccess
}

/**
 * Claims the device rows of a following split once both server resources are written: plans the
 * native step (CLAIMING), applies it through the native transactions and accepts the observed
 * rows into the binding (CLAIMED), or records the refusal (CLAIM_REJECTED).
 */
class DavDeviceCalendarFollowingNative(
    private val bindings: EncryptedDavDeviceBindings,
    private val device: String,
    private val originals: CalendarOriginalDocuments,
    private val contents: DavDeviceCalendarContents,
    private val native: DavDeviceCalendarNativeTransactions,
) {
    /** True once the split is claimed; false while it waits or was refused. */
    suspend fun acknowledge(id: String, operationId: String): Boolean {
        var operation = current(id, operationId)
        var payload = DavCalendarFollowingPayload.decode(operation.payloadReference)
        // The plan is (re)built from UPDATED or CLAIM_REJECTED and saved as CLAIMING before the
        // device is touched, so a restart resumes at CLAIMING with the same step.
        if (payload.phase in setOf(DavCalendarFollowingPhase.UPDATED, DavCalendarFollowingPhase.CLAIM_REJECTED)) {
            val binding = requireNotNull(bindings.get(id))
            val step = prepareDavCalendarFollowingNative(binding, operation, native.inspect(binding), originals)
            val claiming = payload.copy(phase = DavCalendarFollowingPhase.CLAIMING, nativeStep = step)
            operation = saveDavCalendarFollowing(bindings, device, id, operation, claiming)
            payload = claiming
        }
        // Any other phase is final or waiting; only CLAIMED counts as acknowledged.
        if (payload.phase != DavCalendarFollowingPhase.CLAIMING) {
            return payload.phase == DavCalendarFollowingPhase.CLAIMED
        }
        val binding = requireNotNull(bindings.get(id))
        val before = native.inspect(binding)
        // A batch that was already applied before an interruption is only observed again.
        val observed = observeDavCalendarFollowingNative(binding, operation, before) ?: run {
            // Rows that moved since the plan leave the outcome open: the claim waits.
            if (before.revision != checkNotNull(payload.nativeStep).nativeVersion) return false
            // Only these two write failures become a rejection; any other exception propagates and
            // leaves the phase at CLAIMING.
            val after = try {
                native.apply(binding, before, davCalendarFollowingNativeChanges(binding, operation, before))
            } catch (_: DavDeviceCalendarWritePreconditionChanged) {
                return reject(id, operation, payload, "device.calendar.version_changed")
            } catch (_: DavDeviceCalendarWriteRolledBack) {
                return reject(id, operation, payload, "device.calendar.native_rollback")
            }
            // A batch that applied but does not observe as confirmed leaves the claim waiting.
            observeDavCalendarFollowingNative(binding, operation, after)
        } ?: return false
        val claimed = payload.copy(phase = DavCalendarFollowingPhase.CLAIMED, nativeStep = observed)
        // The CLAIMED payload and the accepted mappings are saved together through the binding
        // transform.
        saveDavCalendarFollowing(bindings, device, id, operation, claimed) {
            followingAcceptedBinding(it, operation, claimed)
        }
        return true
    }

    /**
     * Records the rejection key on the step and moves the payload to CLAIM_REJECTED. The next
     * acknowledge then plans afresh from the current device rows.
     */
    private suspend fun reject(
        id: String,
        operation: DavDeviceOperation,
        payload: DavCalendarFollowingPayload,
        key: String,
    ): Boolean {
        val step = checkNotNull(payload.nativeStep)
        saveDavCalendarFollowing(
            bindings,
            device,
            id,
            operation,
            payload.copy(phase = DavCalendarFollowingPhase.CLAIM_REJECTED, nativeStep = step.copy(rejectionKey = key)),
        )
        return false
    }

    /**
     * The binding must exist and belong to this device, and must hold exactly one operation with
     * the given id.
     */
    private suspend fun current(id: String, operationId: String): DavDeviceOperation {
        val binding = requireNotNull(bindings.get(id))
        require(binding.source.deviceKey == device)
        return binding.operations.single { it.id == operationId }
    }
}
