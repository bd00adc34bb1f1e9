/*
 * Records, for one CalDAV resource under one device binding, the last agreed state of its calendar
 * members as keyed frames on the device side and on the DAV side, and later works out what has
 * changed since. capture builds a checkpoint from the live inventory, resource and originals.
 * restore rebuilds a checkpoint from a stored snapshot and recomputes the remote frames from the
 * saved original document. plan diffs both sides against the stored frames and chooses an action,
 * and request turns a checkpoint that is still unchanged into a validated request. plan and
 * restore both check source, binding id, generation, mapping signature and encoded calendar first.
 */
package de.teltedex.caldavmail.domain

/**
 * The constructor is private, so instances come only from capture or restore. localRevision,
 * remoteOriginal and remoteVersion pin the observation that the frames were taken from.
 * normalizeLegacyRdate is set only by restore, when schema 1 frames are read under schema 2.
 */
class DavDeviceCalendarKeptCheckpoint private constructor(
    private val source: DavDeviceSource,
    private val bindingId: String,
    private val generation: Long,
    private val resourceId: String,
    private val commonSignature: String,
    private val calendarSignature: String,
    private val local: Map<String, DavDeviceCalendarKeptFrame>,
    private val remote: Map<String, DavDeviceCalendarKeptFrame>,
    private val remoteOriginal: CalendarOriginalReference,
    private val remoteVersion: String,
    private val localRevision: String,
    private val participants: Set<String>,
    private val schemaVersion: Int,
    private val normalizeLegacyRdate: Boolean = false,
    private val retainedEchoIds: List<String> = emptyList(),
) {
    internal fun localPreview(): List<DavDeviceCalendarKeptFrame> = local.values.toList()
    internal fun remotePreview(): List<DavDeviceCalendarKeptFrame> = remote.values.toList()
    /**
     * Frames whose key exists in remote but not in local, that is, members the stored device side
     * lacks; missingRemotePreview is the mirror case.
     */
    internal fun missingLocalPreview(): List<DavDeviceCalendarKeptFrame> =
        remote.filterKeys { it !in local }.values.toList()
    internal fun missingRemotePreview(): List<DavDeviceCalendarKeptFrame> =
        local.filterKeys { it !in remote }.values.toList()

    /**
     * Builds a request only for a checkpoint that still describes the current state exactly. It
     * re-plans in BOTH direction with the checkpoint's own schema version, not plan's default.
     */
    internal suspend fun request(
        binding: DavDeviceBinding,
        inventory: DavDeviceCalendarInventory,
        resource: CalDavResource,
        reference: CalendarOriginalReference,
        originals: CalendarOriginalDocuments,
    ): DavDeviceCalendarKeptRequest {
        val plan = plan(
            binding,
            inventory,
            resource,
            reference,
            originals,
            DavDeviceDirection.BOTH,
            schemaVersion,
        )
        // The raw etag is compared here, while plan compares etags through
        // calendarMailEtagIdentity. An etag that differs in form but has the same identity
        // therefore yields UNCHANGED from plan yet still fails this check.
        if (inventory.revision != localRevision || reference != remoteOriginal ||
            resource.etag != remoteVersion ||
            plan.action != DavDeviceCalendarKeptAction.UNCHANGED
        ) {
            unavailable("observation_changed")
        }
        // Only the local frames are encoded into the snapshot. Remote frames are not stored,
        // because restore rebuilds them from remoteOriginal. participants is passed as a new set
        // built with toSet.
        val snapshot =
            DavDeviceCalendarKeptSnapshot(
                source,
                bindingId,
                generation,
                resourceId,
                commonSignature,
                calendarSignature,
                local.mapValues { encodeDavCalendarKeptFrame(it.value) },
                remoteOriginal,
                remoteVersion,
                localRevision,
                participants.toSet(),
                schemaVersion,
            )
        // Each call gets a fresh record id, and the built request is validated against the binding
        // before it is returned.
        return DavDeviceCalendarKeptRequest(
            newCalendarRecordId(),
            snapshot,
            nativeReminderIds = captureDavCalendarReminderIdentities(
                snapshot,
                inventory,
            ),
            retainedEchoIds = retainedEchoIds,
        ).also { it.validate(binding) }
    }

    /**
     * Builds current local frames from the review and inventory, and current remote frames from
     * the projection. It diffs each set against the stored frames key by key, then derives the
     * action from those diffs, the direction and the revisions.
     */
    suspend fun plan(
        binding: DavDeviceBinding,
        inventory: DavDeviceCalendarInventory,
        resource: CalDavResource,
        reference: CalendarOriginalReference,
        originals: CalendarOriginalDocuments,
        direction: DavDeviceDirection,
        schemaVersion: Int = 2,
    ): DavDeviceCalendarKeptPlan {
        if (binding.source != source || binding.id != bindingId ||
            binding.generation != generation ||
            resource.href != resourceId ||
            mappingSignature(binding, resourceId) != commonSignature ||
            inventory.calendar.encode() != calendarSignature
        ) unavailable("checkpoint_identity")
        val review = review(binding, inventory, resourceId, originals, retainedEchoIds)
        val projection = projection(
            binding,
            inventory,
            resource,
            reference,
            originals,
            review,
            participants,
            schemaVersion,
        )
        // Snapshot of the single calendar keep for this resource; it is null when there is none or
        // more than one.
        val accepted =
            binding.calendarKeeps.singleOrNull { it.snapshot.resourceId == resourceId }
                ?.snapshot
        val currentLocal =
            captureDavCalendarKeptFrames(
                binding,
                review,
                inventory,
                accepted,
            ).mapValues {
                // When the checkpoint came from a schema 1 snapshot, current local frames get the
                // same rdate normalisation as the stored ones, so both sides of the diff share one
                // form.
                if (normalizeLegacyRdate) davCalendarRdateStartFrame(it.value) else it.value
            }
        val currentRemote = davCalendarKeptRemoteFrames(binding, inventory, projection)
        // Keys are the union of all four maps, so a member added or removed on either side is
        // diffed against a missing frame. nativeFields and remoteFields share this key set, which
        // the getValue calls in conflicts rely on.
        val nativeFields =
            (local.keys + remote.keys + currentLocal.keys + currentRemote.keys)
                .associateWith { key ->
                    davCalendarKeptMemberChanges(local[key], currentLocal[key])
                }
        val remoteFields =
            (local.keys + remote.keys + currentLocal.keys + currentRemote.keys)
                .associateWith { key ->
                    davCalendarKeptMemberChanges(remote[key], currentRemote[key])
                }
        // A local change to a field that cannot be written back blocks the plan.
        val unsupportedNative = nativeFields.any { (key, fields) ->
            fields.any { field ->
                field != "membership" &&
                    field !in davCalendarEditableNativeFields &&
                    field !in davCalendarEditableReminderFields &&
                    field !in davCalendarEditableParticipationFields &&
                    !davCalendarKeptImplicitDateChange(
                        field,
                        local[key],
                        currentLocal[key],
                    )
            }
        }
        // A local change outside membership, the editable native, reminder and participation
        // fields, and implicit date changes stops planning before any conflict is considered.
        if (unsupportedNative) {
            unavailable("native_field")
        }
        // Fields are first mapped to units. A unit changed on both sides counts as a conflict only
        // if the current local and remote values are not equivalent. For example, both sides
        // setting the same unit to the same value is not a conflict.
        fun conflicts(key: String): Set<String> {
            val native = nativeFields.getValue(key).map { davCalendarKeptUnit(it) }.toSet()
            val remoteChanged = remoteFields.getValue(key).map { davCalendarKeptUnit(it) }.toSet()
            return native.intersect(remoteChanged)
                .filterTo(linkedSetOf()) {
                    !davCalendarKeptMembersEquivalent(it, currentLocal[key], currentRemote[key])
                }.also {
                    // Membership conflicts when one side edited a member's content but the member
                    // is now absent on the other side.
                    if (native.any { it != "membership" } &&
                        !davCalendarKeptMemberPresent(currentRemote[key])
                    ) {
                        it += "membership"
                    }
                    if (remoteChanged.any { it != "membership" } &&
                        !davCalendarKeptMemberPresent(currentLocal[key])
                    ) {
                        it += "membership"
                    }
                    // Membership also conflicts when it changed on one side while the other side
                    // changed anything at all, and the current memberships differ.
                    if ((("membership" in native && remoteChanged.isNotEmpty()) ||
                            ("membership" in remoteChanged && native.isNotEmpty())) &&
                        !davCalendarKeptMembersEquivalent("membership", currentLocal[key], currentRemote[key])
                    ) {
                        it += "membership"
                    }
                    // Membership also conflicts when it changed on a side where the member was
                    // absent at checkpoint time but present on the other side, and the current
                    // memberships still differ.
                    if ((("membership" in native && !davCalendarKeptMemberPresent(local[key]) &&
                            davCalendarKeptMemberPresent(remote[key])) ||
                            ("membership" in remoteChanged &&
                                !davCalendarKeptMemberPresent(remote[key]) &&
                                davCalendarKeptMemberPresent(local[key]))) &&
                        !davCalendarKeptMembersEquivalent("membership", currentLocal[key], currentRemote[key])
                    ) {
                        it += "membership"
                    }
                }
        }
        // Only keys with a non-empty conflict set are kept.
        val conflictSet = nativeFields.keys.mapNotNull { key -> conflicts(key).takeIf { it.isNotEmpty() }?.let { key to it } }.toMap()
        val nativeChanged = nativeFields.values.any { it.isNotEmpty() }
        val remoteChanged =
            remoteFields.values.any { it.isNotEmpty() }
        // The remote side counts as revised when the etag identity or the original reference
        // differs from the checkpoint's.
        val remoteRevisionChanged =
            calendarMailEtagIdentity(resource.etag) != calendarMailEtagIdentity(remoteVersion) ||
                reference != remoteOriginal
        val representationChanged =
            inventory.revision != localRevision || remoteRevisionChanged
        // A direction that forbids the needed write blocks the plan: DEVICE_TO_DAV with a new
        // remote revision, or DAV_TO_DEVICE with any local field change. A blocked plan becomes
        // CONFLICT even when no field overlaps.
        val blocked =
            (direction == DavDeviceDirection.DEVICE_TO_DAV && remoteRevisionChanged) ||
                (direction == DavDeviceDirection.DAV_TO_DEVICE && nativeChanged)
        // True when something changed and every changed unit on every key already matches between
        // current local and current remote. In that case only the checkpoint needs to advance.
        val allConverged = (nativeChanged || remoteChanged) &&
            nativeFields.keys.all { key ->
                (nativeFields.getValue(key) + remoteFields.getValue(key))
                    .map { davCalendarKeptUnit(it) }.toSet().all {
                        davCalendarKeptMembersEquivalent(
                            it,
                            currentLocal[key],
                            currentRemote[key],
                        )
                    }
            }
        // CONFLICT wins over convergence, then MERGE, TO_DAV and TO_NATIVE. For example, a
        // local-only change under BOTH that is not converged gives TO_DAV. With no field changes,
        // a new inventory revision alone gives CHECKPOINT_ONLY.
        val action =
            if (blocked || conflictSet.isNotEmpty()) DavDeviceCalendarKeptAction.CONFLICT
            else if (allConverged) DavDeviceCalendarKeptAction.CHECKPOINT_ONLY
            else when {
                nativeChanged && remoteChanged -> DavDeviceCalendarKeptAction.MERGE
                nativeChanged -> DavDeviceCalendarKeptAction.TO_DAV
                remoteChanged -> DavDeviceCalendarKeptAction.TO_NATIVE
                representationChanged -> DavDeviceCalendarKeptAction.CHECKPOINT_ONLY
                else -> DavDeviceCalendarKeptAction.UNCHANGED
            }
        // The last argument maps each current local key to its "_id" value. requireNotNull throws
        // IllegalArgumentException if any frame lacks one.
        return DavDeviceCalendarKeptPlan(
            action,
            nativeFields,
            remoteFields,
            conflictSet,
            reference,
            resource.etag,
            inventory.revision,
            blocked,
            currentLocal.mapValues { requireNotNull(it.value.values["_id"]) },
        )
    }

    companion object {
        suspend fun capture(
            binding: DavDeviceBinding,
            inventory: DavDeviceCalendarInventory,
            resource: CalDavResource,
            reference: CalendarOriginalReference,
            originals: CalendarOriginalDocuments,
            schemaVersion: Int = 2,
            retainedEchoIds: List<String> = emptyList(),
        ): DavDeviceCalendarKeptCheckpoint {
            val review =
                review(binding, inventory, resource.href, originals, retainedEchoIds)
            // Load the parent original of every retained echo operation.
            retainedEchoIds.forEach { id ->
                binding.operations.single { it.id == id }.let {
                    // Each retained echo id must match exactly one binding operation, or single
                    // throws. That operation's echo parent must have a non-null result, which is
                    // loaded through originals before the projection reads them.
                    requireNotNull(davCalendarEchoParent(binding, it)?.result)
                }.let { originals.load(it) }
            }
            val participants =
                davCalendarKeptParticipants(binding, review)
            val projection =
                projection(
                    binding,
                    inventory,
                    resource,
                    reference,
                    originals,
                    review,
                    participants,
                    schemaVersion,
                )
            val accepted =
                binding.calendarKeeps.singleOrNull {
                    it.snapshot.resourceId == resource.href
                }?.snapshot
            // Identity fields are taken from the binding and resource as they are now, and
            // normalizeLegacyRdate keeps its false default.
            return DavDeviceCalendarKeptCheckpoint(
                binding.source,
                binding.id,
                binding.generation,
                resource.href,
                mappingSignature(binding, resource.href),
                inventory.calendar.encode(),
                captureDavCalendarKeptFrames(
                    binding,
                    review,
                    inventory,
                    accepted,
                ),
                davCalendarKeptRemoteFrames(binding, inventory, projection),
                reference,
                resource.etag,
                inventory.revision,
                participants,
                schemaVersion,
                retainedEchoIds = retainedEchoIds,
            )
        }

        internal suspend fun restore(
            snapshot: DavDeviceCalendarKeptSnapshot,
            binding: DavDeviceBinding,
            inventory: DavDeviceCalendarInventory,
            originals: CalendarOriginalDocuments,
            schemaVersion: Int = 2,
        ): DavDeviceCalendarKeptCheckpoint {
            snapshot.validate()
            // A snapshot that carries presence metadata is refused outright.
            if (snapshot.hasPresenceMetadata) {
                unavailable("accepted_presence_requires_review")
            }
            if (snapshot.source != binding.source ||
                snapshot.bindingId != binding.id ||
                snapshot.generation != binding.generation ||
                snapshot.commonSignature != mappingSignature(
                    binding,
                    snapshot.resourceId,
                ) ||
                snapshot.calendarSignature != inventory.calendar.encode()
            ) {
                unavailable("checkpoint_identity")
            }
            // Unlike capture and plan, this review gets no retained echo ids.
            val review = review(binding, inventory, snapshot.resourceId, originals)
            val participants =
                davCalendarKeptParticipants(binding, review)
            // The recomputed participant set must equal the stored one exactly.
            if (snapshot.participants != participants) {
                unavailable("participants")
            }
            // Schema 1 frames are upgraded when restored under schema 2.
            val legacy = snapshot.schemaVersion == 1 &&
                schemaVersion == 2
            val local = snapshot.localFrames.mapValues {
                decodeDavCalendarKeptFrame(it.value).let { frame ->
                    if (legacy) davCalendarRdateStartFrame(frame) else frame
                }
            }
            try {
                // The result is discarded. The call serves as a check that the snapshot's members
                // resolve in the binding, and its IllegalArgumentException is reported as
                // "native_identity".
                davCalendarKeptMembers(binding, snapshot)
            } catch (error: IllegalArgumentException) {
                unavailable("native_identity")
            }
            // Remote frames are rebuilt from the saved original document and the stored etag, not
            // from the current server state.
            val document = originals.load(snapshot.remoteOriginal)
            val resource =
                CalDavResource(
                    snapshot.resourceId,
                    snapshot.remoteVersion,
                    document.text,
                )
            val projection =
                projection(
                    binding,
                    inventory,
                    resource,
                    snapshot.remoteOriginal,
                    originals,
                    review,
                    participants,
                    schemaVersion,
                )
            val remote =
                davCalendarKeptRemoteFrames(
                    binding, inventory, projection,
                )
            // If a CONFIRMED keep holds an equal snapshot, its confirmedVersion replaces the
            // stored local revision. A missing keep or a null confirmedVersion falls back to
            // snapshot.localRevision.
            val acknowledgedRevision =
                binding.calendarKeeps.singleOrNull {
                    it.snapshot == snapshot &&
                        it.state == DavDeviceOperationState.CONFIRMED
                }?.confirmedVersion ?: snapshot.localRevision
            // legacy becomes normalizeLegacyRdate, so plan normalises current local frames the
            // same way as the frames decoded above.
            return DavDeviceCalendarKeptCheckpoint(
                snapshot.source,
                snapshot.bindingId,
                snapshot.generation,
                snapshot.resourceId,
                snapshot.commonSignature,
                snapshot.calendarSignature,
                local,
                remote,
                snapshot.remoteOriginal,
                snapshot.remoteVersion,
                acknowledgedRevision,
                participants,
                schemaVersion,
                legacy,
                binding.calendarKeeps.singleOrNull {
                    // Retained echo ids come from the keep for this resource, and are empty when
                    // there is no such keep or more than one.
                    it.snapshot.resourceId == snapshot.resourceId
                }?.retainedEchoIds.orEmpty(),
            )
        }
    }
}
