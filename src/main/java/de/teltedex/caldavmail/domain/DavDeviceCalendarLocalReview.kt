/*
 * Compares the device calendar provider's current rows for one DAV resource against the native
 * baseline recorded when that resource was last confirmed. The function first checks the binding
 * phase and any open operations, and requires that all mappings share one original reference and
 * ETag. It then reloads the confirmed projection and replays the confirming operation against the
 * baselines to prove they still match. Each mapping is then paired with a live row, directly or
 * through kept-recreation frames, and diffed by field and by child rows. The result lists
 * per-event reviews plus unmapped rows that belong to the resource, and derives whole-resource
 * deletion and change flags.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Result of reviewDavDeviceCalendarLocalResource: expectedRemoteVersion is the confirmed source
 * point's remote version and providerInventoryVersion is the inventory revision the review was
 * taken against.
 */
class DavDeviceCalendarLocalReview(
    val source: DavDeviceSource,
    val bindingId: String,
    val generation: Long,
    val resourceId: String,
    val original: CalendarOriginalReference,
    val expectedRemoteVersion: String,
    val providerInventoryVersion: String,
    val directionAllowsPush: Boolean,
    val events: List<DavDeviceCalendarEventReview>,
    val unmappedRows: List<DavDeviceCalendarRow>
) {
    // Deleted when every event is deleted, or when the single master event (no original_id)
    // is deleted and no surviving event carries changes.
    val resourceDeleted: Boolean get() = events.isNotEmpty() && unmappedRows.isEmpty() &&
        (events.all(DavDeviceCalendarEventReview::deleted) ||
            events.singleOrNull { it.baseline.event["original_id"].isNullOrBlank() }
                ?.takeIf(DavDeviceCalendarEventReview::deleted)
                ?.let { _ -> events.all { it.deleted || !it.hasChanges } } == true)
    /**
     * An unmapped row alone makes the resource count as changed, even when every mapped event is
     * unchanged.
     */
    val hasChanges: Boolean get() = events.any(DavDeviceCalendarEventReview::hasChanges) || unmappedRows.isNotEmpty()
}

/**
 * Provider columns that must be equal between a live row and its expected values before a diff is
 * trusted; eight named columns plus sync_data1 through sync_data10 make 18 fields.
 */
internal val davCalendarNativeIdentityFields =
    setOf("_id", "calendar_id", "_sync_id", "uid2445", "original_id", "original_sync_id", "originalInstanceTime", "originalAllDay") +
            (1..10).map { "sync_data$it" }

/**
 * Runs on Dispatchers.Default. SEEDING and ACTIVE bindings are always reviewable, while
 * detachedReview also admits DETACHED, SWITCHING and STOPPING once the initial seed is complete.
 * ownRecreation and retainedEchoIds name operations on this resource that may still be open
 * without blocking the review.
 */
internal suspend fun reviewDavDeviceCalendarLocalResource(
    binding: DavDeviceBinding,
    resourceId: String,
    inventory: DavDeviceCalendarInventory,
    originals: CalendarOriginalDocuments,
    retainedEchoIds: Set<String> = emptySet(),
    detachedReview: Boolean = false,
    ownRecreation: DavDeviceOperation? = null,
): DavDeviceCalendarLocalReview = withContext(Dispatchers.Default) {
    binding.validate()
    require(binding.source.kind == DavDeviceKind.CALENDAR && (
            binding.phase in setOf(DavDevicePhase.SEEDING, DavDevicePhase.ACTIVE) ||
                    detachedReview && binding.initialSeedComplete &&
                    binding.phase in setOf(DavDevicePhase.DETACHED, DavDevicePhase.SWITCHING, DavDevicePhase.STOPPING)
            ))
    davDeviceCalendarMemberIdentity(binding.source.collectionId, resourceId)
    val provider = binding.provider
    require(inventory.bindingId == binding.id && provider?.calendarId == inventory.calendar.id)
    val resourceKey = davCalendarResourceKey(resourceId)
    // ownRecreation must belong to this binding, target this resource, still be PREPARED or
    // DISPATCHING, and be allowed to write.
    if (ownRecreation != null) require(
        ownRecreation in binding.operations &&
                ownRecreation.entityKey == resourceKey &&
                ownRecreation.state in setOf(DavDeviceOperationState.PREPARED, DavDeviceOperationState.DISPATCHING) &&
                davCalendarRecreationCanWrite(binding, ownRecreation)
    )
    // Each retained id must match exactly one operation of the binding, on this resource, that is
    // known not to have executed; an unknown or duplicated id fails as operation_pending.
    if (retainedEchoIds.any { !(binding.operations.singleOrNull { op -> op.id == it }
            ?.let { op -> op.entityKey == resourceKey && davCalendarEchoKnownNonexecution(binding, op) } ?: false) }) {
        throw DavDeviceCalendarBaselineUnavailable("operation_pending")
    }
    // Any other operation on the resource that is neither confirmed nor settled means the baseline
    // may be stale.
    if (binding.operations.any { operation ->
            operation.entityKey == resourceKey &&
                    operation.id != ownRecreation?.id &&
                    operation.id !in retainedEchoIds &&
                    operation.state != DavDeviceOperationState.CONFIRMED &&
                    !davCalendarOperationSettled(binding, operation)
        }) throw DavDeviceCalendarBaselineUnavailable("operation_pending")
    val mappings = binding.mappings.filter { it.resourceId == resourceId }
    require(mappings.isNotEmpty())
    // Every mapping must carry the first mapping's original reference and the same ETag identity,
    // so raw remoteVersion strings may differ if calendarMailEtagIdentity equates them.
    val remoteReference = checkNotNull(mappings.first().original)
    val remoteVersion = calendarMailEtagIdentity(mappings.first().remoteVersion)
    require(remoteVersion != null && mappings.all {
        it.original == remoteReference && calendarMailEtagIdentity(it.remoteVersion) == remoteVersion
    })
    val sourcePoint = davCalendarConfirmedSource(binding, resourceId, remoteReference, mappings.first().remoteVersion)
        ?: throw DavDeviceCalendarBaselineUnavailable("source_reference")
    val operation = sourcePoint.operation
    val confirmedProjection = loadDavCalendarConfirmedProjection(sourcePoint, originals)
    // Compared as sets, so the confirmed projection must cover exactly the mapped entity keys, no
    // more and no fewer.
    require(confirmedProjection.events.map { it.entityKey }.toSet() ==
            mappings.map { it.entityKey }.toSet())
    val capabilities = validateDavCalendarCapabilities(binding, inventory.calendar, confirmedProjection)
    val rowsById = inventory.events.associateBy { it.id.toString() }
    val values = mappings.associate { mapping ->
        val projected = confirmedProjection.events.single { it.entityKey == mapping.entityKey }
        // A mapping is legacy when its stored baseline equals the legacy marker; its baseline is
        // then rebuilt from the live row instead of being decoded.
        val legacy = mapping.baselineProjection == davCalendarLegacyProjectionBaseline(projected, capabilities.owner(binding))
        val baseline = if (legacy) {
            val row = rowsById[mapping.providerId] ?: throw DavDeviceCalendarBaselineUnavailable("legacy_changed")
            if (row["deleted"] != "0") throw DavDeviceCalendarBaselineUnavailable("legacy_changed")
            // The dirty flag is forced to 0 before hashing, so a row that is only marked dirty
            // still matches, while any other edit yields a different revision and fails as
            // legacy_changed.
            val clean = DavDeviceCalendarRow.of(row.values + ("dirty" to "0"))
            if (davCalendarEventRevision(inventory, clean) != mapping.providerVersion)
                throw DavDeviceCalendarBaselineUnavailable("legacy_changed")
            DavDeviceCalendarNativeBaseline.capture(inventory, clean)
        } else DavDeviceCalendarNativeBaseline.decode(mapping.baselineProjection)
        // Whichever way it was obtained, the baseline must describe the mapped provider row at the
        // mapped version.
        if (baseline.event.id.toString() != mapping.providerId ||
            baseline.providerVersion != mapping.providerVersion
        ) throw DavDeviceCalendarBaselineUnavailable("native_version")
        mapping.entityKey to (baseline to legacy)
    }
    val oldBaselines = mappings.map { values.getValue(it.entityKey).first }
    // Inventory reconstructed purely from the baselines, standing for the device state just after
    // confirmation.
    val oldInventory = DavDeviceCalendarInventory.create(
        binding, inventory.calendar,
        oldBaselines.map { it.event },
        oldBaselines.flatMap { it.attendees },
        oldBaselines.flatMap { it.reminders },
        oldBaselines.flatMap { it.properties },
    )
    // Replays the confirming operation against the reconstructed inventory: PUSH_FOLLOWING uses
    // the canonical baseline observer, tracking-only writes the canonical write observer, and
    // other writes the plain write observer. The operation is shown as DISPATCHING both in the
    // copied binding and as the argument, and a null replay fails as source_baseline.
    val projectedBaseline = (if (operation.kind == DavDeviceOperationKind.PUSH_FOLLOWING)
        observeDavCalendarCanonicalBaseline(binding, operation.id, confirmedProjection, oldInventory)
    else if (DavDeviceCalendarWritePayload.decode(operation.payloadReference).trackingOnly)
        observeDavDeviceCalendarCanonicalWrite(
            binding.copy(operations = binding.operations.map {
                if (it.id == operation.id) operation.copy(state = DavDeviceOperationState.DISPATCHING) else it
            }),
            operation.copy(state = DavDeviceOperationState.DISPATCHING),
            confirmedProjection, oldInventory,
        )
    else observeDavDeviceCalendarWrite(
        binding.copy(operations = binding.operations.map {
            if (it.id == operation.id) operation.copy(state = DavDeviceOperationState.DISPATCHING) else it
        }),
        operation.copy(state = DavDeviceOperationState.DISPATCHING),
        confirmedProjection, oldInventory,
    ))
        ?: throw DavDeviceCalendarBaselineUnavailable("source_baseline")
    // The replay must reproduce each mapping's provider version and original; the lambda throws
    // source_baseline itself instead of the usual IllegalArgumentException.
    require(projectedBaseline.mappings.all { mapping ->
        val previous = mappings.single { it.entityKey == mapping.entityKey }
        mapping.providerVersion == previous.providerVersion && mapping.original == previous.original
    }) { throw DavDeviceCalendarBaselineUnavailable("source_baseline") }
    // Zero or several confirmed keeps for the resource both give null, which turns off all
    // recreation matching below.
    val kept = binding.calendarKeeps.singleOrNull { it.snapshot.resourceId == resourceId && it.state == DavDeviceOperationState.CONFIRMED }
    // With a keep, single requires exactly one baseline without original_id. The live master row
    // is the one recorded as that master's recreation.
    val recreatedMaster = kept?.let { keep ->
        val masterKey = values.entries.single { it.value.first.event["original_id"].isNullOrEmpty() }.key
        inventory.events.singleOrNull {
            it["original_id"].isNullOrEmpty() &&
                    davCalendarKeptRecreatedMasterRecorded(binding, keep.snapshot, masterKey, davCalendarKeptFrame(inventory, it))
        }
    }
    // Child rows are encoded without _id and event_id and then sorted, so comparisons ignore row
    // ids and order. Baseline children are filtered by the live row's id as well.
    fun children(rows: List<DavDeviceCalendarRow>, eventId: Long) =
        rows.filter { it["event_id"] == eventId.toString() }
            .map { encodeDavCalendarValues(it.values - setOf("_id", "event_id")) }.sorted().toTypedArray()
            .let { CollectionFields.encode(*it) }
    val events = mappings.map { mapping ->
        val (baseline, legacy) = values.getValue(mapping.entityKey)
        val recreated = kept?.let { request ->
            request.snapshot.localFrames[mapping.entityKey]
                ?.let(::decodeDavCalendarKeptFrame)
                ?.takeIf { davCalendarKeptRecreatedMasterRecorded(binding, request.snapshot, mapping.entityKey, it) }
        }
        // Lookup order is the mapped provider id, then the _id from this entity's recorded
        // recreation frame, then the recreated master row, which is used only for the master
        // mapping.
        val current = rowsById[mapping.providerId]
            ?: recreated?.values?.get("_id")?.let(rowsById::get)
            ?: recreatedMaster?.takeIf { baseline.event["original_id"].isNullOrEmpty() }
        current?.let { actual ->
            var actualValues = when {
                actual.id.toString() == mapping.providerId -> baseline.event.values
                else -> recreated?.values ?: requireNotNull(recreatedMaster).values
            }
            // For an exception whose master was recreated, expected values come from the first
            // recorded frame whose identity fields other than original_id match the live row.
            // Frames are tried from the restore step's applied frame, then its checkpoint, then
            // the keep snapshot. They are used only if the live row already points at the new
            // master, whose id then becomes the expected original_id.
            if (recreatedMaster != null && !baseline.event["original_id"].isNullOrEmpty()) {
                val step = kept?.nativeStep?.takeIf { pending ->
                    pending.restoreRemote &&
                            pending.state == DavDeviceOperationState.DISPATCHING &&
                            mapping.entityKey in pending.reparented
                }
                actualValues = listOfNotNull(
                    step?.applied?.get(mapping.entityKey),
                    step?.checkpoint?.localFrames?.get(mapping.entityKey),
                    kept?.snapshot?.localFrames?.get(mapping.entityKey),
                ).map(::decodeDavCalendarKeptFrame)
                    .firstOrNull { recorded ->
                        (davCalendarNativeIdentityFields - "original_id").all { field ->
                            actual[field] == recorded.values[field]
                        }
                    }
                    ?.takeIf { actual["original_id"] == recreatedMaster.id.toString() }
                    ?.values?.plus("original_id" to recreatedMaster.id.toString())
                    ?: actualValues
            }
            require(davCalendarNativeIdentityFields.all { actual[it] == actualValues[it] }) {
                throw DavDeviceCalendarBaselineUnavailable("native_identity")
            }
            require(actual["dirty"] in setOf("0", "1") && actual["deleted"] in setOf("0", "1"))
        }
        // Diffed against the baseline rather than actualValues, skipping dirty and deleted; a key
        // present on one side only counts as changed. Example: baseline title A and live title B
        // plus an extra key x give the set of title and x.
        val changedFields = current?.let { actual ->
            (actual.values.keys + baseline.event.values.keys)
                .filterNot { it in setOf("dirty", "deleted") }
                .filter { actual.values.containsKey(it) != baseline.event.values.containsKey(it) || actual[it] != baseline.event[it] }
                .sorted().toSet()
        } ?: emptySet()
        // When there is no live row, children count as changed if the baseline had any.
        val attendeesChanged = current?.let {
            children(inventory.attendees, it.id) != children(baseline.attendees, it.id)
        } ?: baseline.attendees.isNotEmpty()
        val remindersChanged = current?.let {
            children(inventory.reminders, it.id) != children(baseline.reminders, it.id)
        } ?: baseline.reminders.isNotEmpty()
        val propertiesChanged = current?.let {
            children(inventory.extendedProperties, it.id) != children(baseline.properties, it.id)
        } ?: baseline.properties.isNotEmpty()
        // The eighth argument is true only for a live, undeleted row with no field or child
        // differences whose revision still differs from the mapped provider version.
        DavDeviceCalendarEventReview(
            mapping, baseline, current, changedFields,
            attendeesChanged, remindersChanged, propertiesChanged,
            current?.let { it["deleted"] == "0" && changedFields.isEmpty() &&
                    !attendeesChanged && !remindersChanged && !propertiesChanged &&
                    davCalendarEventRevision(inventory, it) != mapping.providerVersion
            } ?: false,
            legacy,
        )
    }
    // Includes the ids of recreated live rows, so a recreation is not reported again as unmapped.
    val mappedIds = mappings.mapTo(hashSetOf()) { it.providerId } + events.mapNotNull { it.current?.id?.toString() }
    // Both the old and the live id of each master, so exceptions attached to either one are
    // caught.
    val masterIds = events.filter { it.baseline.event["original_id"].isNullOrEmpty() }
        .flatMap { listOfNotNull(it.mapping.providerId, it.current?.id?.toString()) }.toSet()
    val candidateSyncIds = confirmedProjection.events.mapTo(hashSetOf()) {
        davCalendarSyncId(binding.id, resourceId, it.entityKey)
    }
    // A row counts as unmapped when it is tagged with this binding and resource in sync_data1 and
    // sync_data2, carries a sync id expected for one of the projection's entities, or is an
    // exception of a master.
    val unmapped = inventory.events.filter { row ->
        row.id.toString() !in mappedIds &&
                (row["sync_data1"] == binding.id && row["sync_data2"] == resourceKey ||
                        row["_sync_id"] in candidateSyncIds || row["original_id"] in masterIds)
    }
    // Pushing is allowed only for an ACTIVE, fully seeded binding whose direction is not
    // DAV_TO_DEVICE.
    DavDeviceCalendarLocalReview(
        binding.source, binding.id, binding.generation, resourceId,
        remoteReference, sourcePoint.remoteVersion,
        inventory.revision,
        binding.phase == DavDevicePhase.ACTIVE &&
                binding.initialSeedComplete &&
                binding.direction != DavDeviceDirection.DAV_TO_DEVICE,
        events, unmapped,
    )
}
