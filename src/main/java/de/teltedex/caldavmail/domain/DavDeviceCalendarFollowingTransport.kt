package de.teltedex.caldavmail.domain

/**
 * Checks that a PUSH_FOLLOWING operation still fits the binding that holds it. Each require throws
 * on a mismatch, and runCatching turns every throw into false. That includes a payload that fails
 * to decode and a keep lookup that finds zero or several entries. Both
 * davCalendarFollowingCanStart and davCalendarFollowingTransition call this first.
 */
@Suppress("CyclomaticComplexMethod", "MagicNumber", "NestedBlockDepth")
fun davCalendarFollowingPendingValid(binding: DavDeviceBinding, op: DavDeviceOperation): Boolean = runCatching {
    require(op.kind == DavDeviceOperationKind.PUSH_FOLLOWING && op.origin == DavDeviceOperationOrigin.USER_CHANGE)
    val payload = DavCalendarFollowingPayload.decode(op.payloadReference); val intent = payload.intent
    // When the payload carries a native step with a kept step, that step must carry this
    // operation's id, so the claim stays tied to this one operation.
    payload.nativeStep?.keptStep?.let { require(it.stepId == op.id) }
    // The intent must name the binding's own source and the operation's entity key. The
    // operation's expected provider version must equal the inventory version the plan was built
    // from. The expected remote version must parse as an etag identity.
    require(intent.source == binding.source && op.entityKey == davCalendarResourceKey(intent.resourceId) && op.expectedProviderVersion == intent.inventoryVersion && calendarMailEtagIdentity(op.expectedRemoteVersion) != null)
    // Both lists are sorted by entity key, so only their contents are compared. The binding's
    // current mappings for the old resource must equal the snapshot taken at planning time; any
    // mapping added, removed or changed since then makes the operation invalid.
    val frames = binding.mappings.filter { it.resourceId == intent.resourceId }.sortedBy { it.entityKey }
    require(frames == intent.mappings.sortedBy { it.entityKey })
    // Neither the new resource id nor any new frame provider id may already appear in a mapping,
    // so the split never takes over an existing mapping.
    require(binding.mappings.none { it.resourceId == intent.newResourceId || it.providerId in intent.newFrames })
    // An empty keepRequestId marks a plain split, and then no keep may exist for the old resource.
    // Otherwise exactly one keep with that id must exist, point at the old resource and still have
    // the version captured in the intent.
    if (intent.keepRequestId.isNotEmpty()) { val keep = binding.calendarKeeps.single { it.id == intent.keepRequestId }; require(keep.snapshot.resourceId == intent.resourceId && davCalendarKeepPushVersion(keep) == intent.keepVersion) } else require(binding.calendarKeeps.none { it.snapshot.resourceId == intent.resourceId })
    true
}.getOrDefault(false)
/**
 * Decides whether the READY step may go out. The binding must be ACTIVE, seeded, have a provider
 * and not be DAV_TO_DEVICE. The operation must belong to the current generation, be PREPARED and
 * pass davCalendarFollowingPendingValid.
 */
fun davCalendarFollowingCanStart(
    binding: DavDeviceBinding,
    op: DavDeviceOperation
): Boolean = runCatching {
    require(
        binding.phase == DavDevicePhase.ACTIVE && binding.initialSeedComplete && binding.provider != null &&
            binding.direction != DavDeviceDirection.DAV_TO_DEVICE && op.generation == binding.generation &&
            op.state == DavDeviceOperationState.PREPARED && davCalendarFollowingPendingValid(binding, op)
    )
    val payload = DavCalendarFollowingPayload.decode(op.payloadReference)
    // Only READY may start. Later phases are driven by advance and inspect.
    require(payload.phase == DavCalendarFollowingPhase.READY)
    // Both the old and the new resource keys are reserved. Another PREPARED or DISPATCHING
    // operation on either key prevents the start, and so does any other following operation that
    // blocks this one.
    val keys = setOf(davCalendarResourceKey(payload.intent.resourceId), davCalendarResourceKey(payload.intent.newResourceId))
    require(!davCalendarFollowingBlocksOperation(binding, op) && binding.operations.none { it.id != op.id && it.entityKey in keys && it.state in setOf(DavDeviceOperationState.PREPARED, DavDeviceOperationState.DISPATCHING) })
    true
}.getOrDefault(false)
/**
 * Reports whether another in-flight following operation (PREPARED or DISPATCHING) stands in the
 * way of op. Roots of another kind or state, and op itself, never block.
 */
fun davCalendarFollowingBlocksOperation(
    binding: DavDeviceBinding,
    op: DavDeviceOperation
): Boolean = binding.operations.any { root ->
    if (root.id == op.id ||
        root.kind != DavDeviceOperationKind.PUSH_FOLLOWING ||
        root.state !in setOf(DavDeviceOperationState.PREPARED, DavDeviceOperationState.DISPATCHING)
    ) return@any false
    // A root whose payload cannot be decoded blocks every operation, because the keys it reserves
    // are unknown.
    val intent = runCatching { DavCalendarFollowingPayload.decode(root.payloadReference).intent }.getOrNull() ?: return@any true
    // Deleting a container or configuring the calendar waits for every in-flight following
    // operation, whatever resources it touches.
    if (op.kind in setOf(DavDeviceOperationKind.DELETE_CONTAINER, DavDeviceOperationKind.CONFIGURE_CALENDAR)) return@any true
    val ids = setOf(davCalendarResourceKey(intent.resourceId), davCalendarResourceKey(intent.newResourceId))
    if (op.entityKey in ids) return@any true
    // Apart from the two resource keys, only creates are checked further. Other kinds on unrelated
    // keys pass.
    if (op.kind != DavDeviceOperationKind.PUSH_CREATE) return@any false
    // Gathers the native event ids the split reserves: the newFrames keys plus the event id
    // decoded from each old frame baseline. For example, newFrames keys {"a"} and an old baseline
    // for event 7 give {"a", "7"}, so a create with native frame "7" is blocked.
    val frameIds = intent.newFrames.keys + intent.oldFrames.values.map { DavDeviceCalendarNativeBaseline.decode(it).event.id.toString() }
    // An unreadable create payload is treated as conflicting.
    val frames = runCatching { DavDeviceCalendarCreatePayload.decode(op.payloadReference).nativeFrames }.getOrNull() ?: return@any true
    frames.keys.any { it in frameIds }
}
/**
 * Validates one journaled step of a following operation, from before to after. It returns false
 * instead of throwing on any violation.
 */
fun davCalendarFollowingTransition(
    binding: DavDeviceBinding,
    before: DavDeviceOperation,
    after: DavDeviceOperation
): Boolean = runCatching {
    // before must still pass davCalendarFollowingPendingValid. Copying after's payloadReference
    // and state onto before must reproduce after exactly, so no other operation field may change.
    require(
        before.kind == DavDeviceOperationKind.PUSH_FOLLOWING &&
            davCalendarFollowingPendingValid(binding, before) &&
            before.copy(payloadReference = after.payloadReference, state = after.state) == after
    )
    val oldPayload = DavCalendarFollowingPayload.decode(before.payloadReference)
    val newPayload = DavCalendarFollowingPayload.decode(after.payloadReference)
    // The intent is fixed for the life of the operation. Only phase, results, versions, reason and
    // native step may move.
    require(oldPayload.intent == newPayload.intent)
    // && binds tighter than ||, so an identical operation alone counts as a retry. The other retry
    // case is an unchanged READY payload whose state moves only between PREPARED and SUSPENDED.
    // Retries skip every check below.
    val harmlessRetry = before == after || oldPayload == newPayload &&
        oldPayload.phase == DavCalendarFollowingPhase.READY &&
        before.state in setOf(DavDeviceOperationState.PREPARED, DavDeviceOperationState.SUSPENDED) &&
        after.state in setOf(DavDeviceOperationState.PREPARED, DavDeviceOperationState.SUSPENDED)
    if (!harmlessRetry) {
        // Allowed phase edges: READY to CREATING; CREATING to CREATED or REJECTED; UPDATE_REJECTED
        // to COMPENSATING; UPDATED or CLAIM_REJECTED to CLAIMING. REJECTED, COMPENSATED and
        // CLAIMED fall into else, so no further non-retry step can leave them.
        require(
            newPayload.phase in when (oldPayload.phase) {
                DavCalendarFollowingPhase.READY -> setOf(
                    DavCalendarFollowingPhase.CREATING
                )

                DavCalendarFollowingPhase.CREATING -> setOf(
                    DavCalendarFollowingPhase.CREATED,
                    DavCalendarFollowingPhase.REJECTED
                )

                // CREATED may jump straight to UPDATE_REJECTED. This is the edge abandonUnstarted
                // uses.
                DavCalendarFollowingPhase.CREATED -> setOf(
                    DavCalendarFollowingPhase.UPDATING,
                    DavCalendarFollowingPhase.UPDATED,
                    DavCalendarFollowingPhase.UPDATE_REJECTED
                )

                DavCalendarFollowingPhase.UPDATING -> setOf(
                    DavCalendarFollowingPhase.UPDATED,
                    DavCalendarFollowingPhase.UPDATE_REJECTED
                )

                DavCalendarFollowingPhase.UPDATE_REJECTED -> setOf(
                    DavCalendarFollowingPhase.COMPENSATING
                )

                // The way back to UPDATE_REJECTED lets a refused delete be recorded, so a later
                // advance can try compensation again.
                DavCalendarFollowingPhase.COMPENSATING -> setOf(
                    DavCalendarFollowingPhase.COMPENSATED,
                    DavCalendarFollowingPhase.UPDATE_REJECTED
                )
                DavCalendarFollowingPhase.UPDATED,
                DavCalendarFollowingPhase.CLAIM_REJECTED -> setOf(
                    DavCalendarFollowingPhase.CLAIMING
                )

                DavCalendarFollowingPhase.CLAIMING -> setOf(
                    DavCalendarFollowingPhase.CLAIMED,
                    DavCalendarFollowingPhase.CLAIM_REJECTED
                )
                else -> emptySet()
            }
        )
        // The state before must be PREPARED when leaving READY and DISPATCHING otherwise. The
        // state after must be the one derived from the new phase. For example, CREATING to
        // REJECTED needs DISPATCHING before and NOT_APPLIED after.
        require(
            before.state == if (oldPayload.phase == DavCalendarFollowingPhase.READY) {
                DavDeviceOperationState.PREPARED
            } else {
                DavDeviceOperationState.DISPATCHING
            } &&
                after.state == davCalendarFollowingOperationState(newPayload.phase)
        )
        // Recorded server results are write-once. A null old reference may be filled in. Once set,
        // the new payload must keep the same reference and version. The same holds for reason once
        // it is non-empty.
        fun immutableResult(old: CalendarOriginalReference?, new: CalendarOriginalReference?, oldVersion: String?, newVersion: String?) =
            old == null || old == new && oldVersion == newVersion
        require(
            immutableResult(oldPayload.newResult, newPayload.newResult, oldPayload.newVersion, newPayload.newVersion) &&
                immutableResult(oldPayload.oldResult, newPayload.oldResult, oldPayload.oldVersion, newPayload.oldVersion) &&
                (oldPayload.reason.isEmpty() || oldPayload.reason == newPayload.reason)
        )
        // Leaving CLAIMING, both payloads need a native step. A rejected claim may change only
        // rejectionKey. A confirmed claim may only mark the kept step CONFIRMED with its created
        // value and fill confirmedVersion and keptReminderIds. If start has a kept step but result
        // does not, the !! throws and the transition is refused.
        if (oldPayload.phase == DavCalendarFollowingPhase.CLAIMING) {
            val start = requireNotNull(oldPayload.nativeStep); val result = requireNotNull(newPayload.nativeStep)
            require(
                if (newPayload.phase == DavCalendarFollowingPhase.CLAIM_REJECTED) {
                    result == start.copy(rejectionKey = result.rejectionKey)
                } else {
                    result == start.copy(
                        keptStep = start.keptStep?.copy(
                            state = DavDeviceOperationState.CONFIRMED,
                            created = result.keptStep!!.created
                        ),
                        confirmedVersion = result.confirmedVersion,
                        keptReminderIds = result.keptReminderIds
                    )
                }
            )
        }
    }
    true
}.getOrDefault(false)
/**
 * Maps a phase to the operation state stored beside it: READY to PREPARED, REJECTED and
 * COMPENSATED to NOT_APPLIED, CLAIMED to CONFIRMED. Every other phase, including UPDATED and
 * CLAIM_REJECTED, maps to DISPATCHING.
 */
fun davCalendarFollowingOperationState(
    phase: DavCalendarFollowingPhase
) = when (phase) {
    DavCalendarFollowingPhase.READY -> DavDeviceOperationState.PREPARED
    DavCalendarFollowingPhase.REJECTED,
    DavCalendarFollowingPhase.COMPENSATED -> DavDeviceOperationState.NOT_APPLIED
    DavCalendarFollowingPhase.CLAIMED -> DavDeviceOperationState.CONFIRMED
    else -> DavDeviceOperationState.DISPATCHING
}
/**
 * Journals one phase change with optimistic concurrency. It reloads the binding, checks that old
 * is still stored unchanged, validates the transition, applies transform, and replaces the binding
 * with the revision raised by one.
 */
suspend fun saveDavCalendarFollowing(
    bindings: EncryptedDavDeviceBindings,
    device: String,
    id: String,
    old: DavDeviceOperation,
    next: DavCalendarFollowingPayload,
    transform: (DavDeviceBinding) -> DavDeviceBinding = { it }
): DavDeviceOperation {
    // Only DavDeviceBindingChanged from replace loops back. A failed require or check throws out
    // of the loop.
    while (true) {
        val binding = requireNotNull(bindings.get(id))
        // single throws when old's id is absent or duplicated. The equality check fails once the
        // stored operation has moved on, so a retry never overwrites a newer step of the same
        // operation.
        require(binding.source.deviceKey == device && binding.operations.single { it.id == old.id } == old)
        val nextOperation = old.copy(payloadReference = next.encode(), state = davCalendarFollowingOperationState(next.phase))
        require(davCalendarFollowingTransition(binding, old, nextOperation))
        // transform receives the freshly loaded binding. Its revision and operations are then
        // overwritten, so transform cannot set those two fields.
        val operationAwareBinding = transform(binding)
        try {
            bindings.replace(
                binding,
                operationAwareBinding.copy(
                    revision = binding.revision + 1,
                    operations = binding.operations.map { if (it.id == old.id) nextOperation else it }
                )
            )
            return nextOperation
        } catch (changed: DavDeviceBindingChanged) {
            // The stored binding changed concurrently; reload and retry.
        }
    }
}

/**
 * The server side of a following split: plans it as a READY operation, then creates the new
 * resource, shortens the old one and, when the shortening is refused, removes the new resource
 * again. Every step is journaled through [saveDavCalendarFollowing] before and after it reaches
 * the server.
 */
class DavDeviceCalendarFollowingTransport(
    private val bindings: EncryptedDavDeviceBindings,
    private val device: String,
    private val originals: CalendarOriginalDocuments,
    private val contents: DavDeviceCalendarContents,
    private val lazyRemote: suspend (DavDeviceBinding, DavDeviceOperation) -> DavDeviceCalendarRemote?,
) {
    /**
     * Used only by prepare to enqueue the planned operation.
     */
    private val bridge = DavDeviceBridge(bindings, device)

    /** Plans the split of [resourceId] into [newResourceId] and stores it as READY; returns the operation id. */
    suspend fun prepare(
        id: String,
        resourceId: String,
        newResourceId: String,
        newUid: String,
        revisionEpochMillis: Long,
        principal: CalendarPrincipalIdentity,
        keepRequestId: String,
        server: DavCalendarFollowingServerOriginal?,
    ): String {
        // Plans against a fresh binding and inventory, so the intent captures the inventory
        // revision and mappings that pendingValid later compares.
        val binding = current(id)
        val inventory = contents.inventory(binding)
        // An empty keepRequestId means no keep. Otherwise single requires exactly one keep with
        // that id and throws on zero or several.
        val request = keepRequestId.ifEmpty { null }?.let { requestId -> binding.calendarKeeps.single { it.id == requestId } }
        // A kept split uses the kept planner together with the server original. A null proposal
        // from either planner means the device source no longer matches.
        val proposal = if (request == null) {
            prepareDavCalendarFollowingOriginals(binding, resourceId, inventory, originals, newUid, revisionEpochMillis)
        } else {
            prepareDavCalendarKeptFollowingOriginals(binding, request.id, inventory, originals, newUid, revisionEpochMillis, server)
        } ?: throw DavDeviceCalendarSourceChanged()
        // The budget check runs before any document is published, so an oversized graph leaves
        // nothing behind.
        checkDavCalendarFollowingAssertionBudget(proposal.graph, inventory)
        // The old proposal is published with the previous original as its base. The new one has no
        // base but reuses the previous interpretation time zone.
        val oldProposed = originals.publish(proposal.oldText, proposal.previous).reference
        val newProposed = originals.publish(proposal.newText, null, proposal.previous.interpretationTimeZone).reference
        val transfer = proposal.keptTransfer
        val intent = DavCalendarFollowingIntent(
            source = binding.source,
            resourceId = resourceId,
            newResourceId = newResourceId,
            previous = proposal.previous,
            oldProposed = oldProposed,
            newProposed = newProposed,
            newUid = newUid,
            revisionEpochMillis = revisionEpochMillis,
            calendarSignature = inventory.calendar.encode(),
            inventoryVersion = inventory.revision,
            oldFrames = proposal.graph.oldFrames,
            newFrames = proposal.graph.newFrames,
            mappings = binding.mappings.filter { it.resourceId == resourceId },
            participants = proposal.participants,
            principalUrl = principal.principalUrl,
            keepRequestId = request?.id.orEmpty(),
            keepVersion = request?.let(::davCalendarKeepPushVersion).orEmpty(),
            keptBefore = transfer?.nativeBefore.orEmpty(),
            keptTargets = transfer?.nativeTargets.orEmpty(),
            keptCreates = transfer?.nativeCreates.orEmpty(),
        )
        // The entity key is the old resource. The expected remote version and provider version
        // stored here are what the replace step and the checkpoint compare later.
        val operation = DavDeviceOperation(
            id = newCalendarRecordId(),
            generation = binding.generation,
            kind = DavDeviceOperationKind.PUSH_FOLLOWING,
            origin = DavDeviceOperationOrigin.USER_CHANGE,
            entityKey = davCalendarResourceKey(resourceId),
            payloadReference = DavCalendarFollowingPayload(intent).encode(),
            expectedRemoteVersion = proposal.expectedRemoteVersion,
            expectedProviderVersion = inventory.revision,
        )
        // The native claim that ends the split is sized before anything reaches the server.
        checkDavCalendarFollowingNativeBudget(
            binding,
            proposal,
            oldProposed,
            newProposed,
            newResourceId,
            operation.id,
            request?.id.orEmpty(),
            inventory,
            originals,
        )
        bridge.enqueue(binding, operation)
        return operation.id
    }

    /** Takes the next server step of the split; returns the phase it left behind. */
    suspend fun advance(id: String, operationId: String): DavCalendarFollowingPhase {
        // Each branch first journals an in-flight phase (CREATING, UPDATING or COMPENSATING) and
        // only then writes to the server. An interruption therefore leaves a phase that inspect
        // can resolve by reading the server.
        val binding = current(id)
        val operation = binding.operations.single { it.id == operationId }
        val payload = DavCalendarFollowingPayload.decode(operation.payloadReference)
        val intent = payload.intent
        return when (payload.phase) {
            DavCalendarFollowingPhase.READY -> {
                require(davCalendarFollowingCanStart(binding, operation))
                val creating = payload.copy(phase = DavCalendarFollowingPhase.CREATING)
                // started is the stored operation carrying CREATING. checkpoint compares against
                // it, so any other write to this operation in between aborts the create.
                val started = saveDavCalendarFollowing(bindings, device, id, operation, creating)
                val proposed = originals.load(intent.newProposed)
                val created = try {
                    remote(id, started).create(intent.newResourceId, proposed.text, intent.newProposed.interpretationTimeZone) {
                        checkpoint(id, started)
                    }
                } catch (rejected: DavDeviceCalendarPushRejected) {
                    // A server refusal ends the split as REJECTED with the refusal's reason. A
                    // concurrent remote change gets a fixed reason instead.
                    return settle(id, started, creating.copy(phase = DavCalendarFollowingPhase.REJECTED, reason = rejected.reasonKey))
                } catch (_: CalendarMailImportChanged) {
                    return settle(id, started, creating.copy(phase = DavCalendarFollowingPhase.REJECTED, reason = "device.calendar.remote_changed"))
                }
                // A readback that differs from the proposal throws with the readback message. The
                // operation stays CREATING for inspect.
                settle(id, started, checkNotNull(createdPayload(creating, created)) { "device.calendar.push_readback_changed" })
            }
            DavCalendarFollowingPhase.CREATED -> {
                val updating = payload.copy(phase = DavCalendarFollowingPhase.UPDATING)
                val started = saveDavCalendarFollowing(bindings, device, id, operation, updating)
                val previous = originals.load(intent.previous)
                val proposed = originals.load(intent.oldProposed)
                val stored = try {
                    // The replace is conditioned on the etag and text the plan was built from, so
                    // a changed old resource is refused rather than overwritten.
                    remote(id, started).replace(
                        CalDavResource(intent.resourceId, started.expectedRemoteVersion, previous.text),
                        proposed.text,
                        intent.previous.interpretationTimeZone,
                    ) { checkpoint(id, started) }
                } catch (rejected: DavDeviceCalendarPushRejected) {
                    // Any refusal here leads to UPDATE_REJECTED, which the next advance
                    // compensates by deleting the new resource.
                    return settle(id, started, updating.copy(phase = DavCalendarFollowingPhase.UPDATE_REJECTED, reason = rejected.reasonKey))
                } catch (_: CalendarMailImportChanged) {
                    return settle(id, started, updating.copy(phase = DavCalendarFollowingPhase.UPDATE_REJECTED, reason = "device.calendar.remote_changed"))
                }
                settle(id, started, checkNotNull(updatedPayload(updating, stored)) { "device.calendar.push_readback_changed" })
            }
            DavCalendarFollowingPhase.UPDATE_REJECTED -> {
                val compensating = payload.copy(phase = DavCalendarFollowingPhase.COMPENSATING)
                // Deletes the new resource using the etag and document recorded when it was
                // created. The checkpoint skips the phase, generation and inventory checks, so
                // compensation still runs after the binding left ACTIVE or the device calendar
                // changed.
                val started = saveDavCalendarFollowing(bindings, device, id, operation, compensating)
                val result = checkNotNull(payload.newResult)
                try {
                    remote(id, started).delete(
                        CalDavResource(intent.newResourceId, payload.newVersion, originals.load(result).text),
                        result.interpretationTimeZone,
                    ) { checkpoint(id, started, active = false, compensating = true) }
                } catch (_: DavDeviceCalendarPushRejected) {
                    // payload is still UPDATE_REJECTED, so a refused delete is journaled back
                    // through the allowed COMPENSATING to UPDATE_REJECTED edge.
                    return settle(id, started, payload)
                } catch (_: CalendarMailImportChanged) {
                    return settle(id, started, payload)
                }
                settle(id, started, compensating.copy(phase = DavCalendarFollowingPhase.COMPENSATED))
            }
            else -> payload.phase
        }
    }

    /**
     * Reads the server after an interrupted step and records what it shows; the phase stays as it
     * was when the server shows neither outcome.
     */
    suspend fun inspect(id: String, operationId: String): DavCalendarFollowingPhase {
        val binding = current(id)
        val operation = binding.operations.single { it.id == operationId }
        val payload = DavCalendarFollowingPayload.decode(operation.payloadReference)
        val intent = payload.intent
        // The remote is resolved before the phase is known. A missing remote throws even for
        // phases that need no read.
        val remote = remote(id, operation)
        return when (payload.phase) {
            DavCalendarFollowingPhase.CREATING -> {
                // If the new resource is absent, nothing changes. If it is present and matches the
                // proposal, the phase becomes CREATED. If it is present but different, the phase
                // stays CREATING.
                val created = remote.readOrNull(intent.newResourceId, intent.newProposed.interpretationTimeZone)
                    ?: return payload.phase
                createdPayload(payload, created)?.let { settle(id, operation, it) } ?: payload.phase
            }
            DavCalendarFollowingPhase.UPDATING -> {
                // A matching readback gives UPDATED. An etag still equal to the expected version
                // means the replace never landed, so the phase becomes UPDATE_REJECTED. Any other
                // content stays UPDATING.
                val stored = remote.readOrNull(intent.resourceId, intent.previous.interpretationTimeZone)
                    ?: return payload.phase
                updatedPayload(payload, stored)?.let { settle(id, operation, it) }
                    ?: if (stored.etag == operation.expectedRemoteVersion) {
                        settle(id, operation, payload.copy(phase = DavCalendarFollowingPhase.UPDATE_REJECTED, reason = "device.calendar.remote_changed"))
                    } else {
                        payload.phase
                    }
            }
            // An absent new resource shows the delete took effect.
            DavCalendarFollowingPhase.COMPENSATING ->
                if (remote.readOrNull(intent.newResourceId, intent.newProposed.interpretationTimeZone) == null) {
                    settle(id, operation, payload.copy(phase = DavCalendarFollowingPhase.COMPENSATED))
                } else {
                    payload.phase
                }
            else -> payload.phase
        }
    }

    /** Gives up a created split whose binding can no longer carry it: the new resource is then removed by compensation. */
    suspend fun abandonUnstarted(id: String, operationId: String) {
        // Moves CREATED straight to UPDATE_REJECTED with source_changed. The new resource stays on
        // the server until a later advance compensates.
        val binding = current(id)
        val operation = binding.operations.single { it.id == operationId }
        val payload = DavCalendarFollowingPayload.decode(operation.payloadReference)
        require(payload.phase == DavCalendarFollowingPhase.CREATED)
        saveDavCalendarFollowing(
            bindings,
            device,
            id,
            operation,
            payload.copy(phase = DavCalendarFollowingPhase.UPDATE_REJECTED, reason = "device.calendar.source_changed"),
        )
    }

    /** Stops a server write when the binding, the operation or the device calendar moved on since [op] was stored. */
    internal suspend fun checkpoint(
        id: String,
        op: DavDeviceOperation,
        active: Boolean = true,
        compensating: Boolean = false,
    ) {
        // A missing binding, or a stored operation that differs from op, raises
        // DavDeviceBindingChanged.
        val binding = bindings.get(id) ?: throw DavDeviceBindingChanged()
        if (binding.operations.singleOrNull { it.id == op.id } != op) throw DavDeviceBindingChanged()
        // Active writes are refused once the binding leaves ACTIVE or its generation moves past
        // the operation's.
        if (active && (binding.phase != DavDevicePhase.ACTIVE || binding.generation != op.generation)) {
            throw DavDeviceCalendarPushRejected("device.calendar.source_changed")
        }
        // Apart from compensation, a changed device inventory revision refuses the write.
        if (!compensating && contents.inventory(binding).revision != op.expectedProviderVersion) {
            throw DavDeviceCalendarPushRejected("device.calendar.version_changed")
        }
    }

    // The new resource counts as created only when the server's copy reads back as the proposal.
    private suspend fun createdPayload(
        payload: DavCalendarFollowingPayload,
        created: CalDavResource,
    ): DavCalendarFollowingPayload? {
        val intent = payload.intent
        val proposed = originals.load(intent.newProposed)
        // Returns null when the server copy does not read back as the proposal with the intent's
        // participants.
        if (!davCalendarOriginalReadbackMatches(proposed, created.icalendar, intent.participants)) return null
        // The server's own text is published with the proposal as base. It and the etag become
        // write-once results under davCalendarFollowingTransition.
        val result = originals.publish(created.icalendar, intent.newProposed).reference
        return payload.copy(phase = DavCalendarFollowingPhase.CREATED, newResult = result, newVersion = created.etag)
    }

    private suspend fun updatedPayload(
        payload: DavCalendarFollowingPayload,
        stored: CalDavResource,
    ): DavCalendarFollowingPayload? {
        val intent = payload.intent
        val proposed = originals.load(intent.oldProposed)
        // Same readback rule as createdPayload, applied to the shortened old resource.
        if (!davCalendarOriginalReadbackMatches(proposed, stored.icalendar, intent.participants)) return null
        val result = originals.publish(stored.icalendar, intent.oldProposed).reference
        return payload.copy(phase = DavCalendarFollowingPhase.UPDATED, oldResult = result, oldVersion = stored.etag)
    }

    /**
     * Writes nothing when next equals the stored payload, so re-settling an unchanged phase is a
     * no-op. Otherwise the step is journaled and validated by saveDavCalendarFollowing.
     */
    private suspend fun settle(
        id: String,
        operation: DavDeviceOperation,
        next: DavCalendarFollowingPayload,
    ): DavCalendarFollowingPhase {
        if (DavCalendarFollowingPayload.decode(operation.payloadReference) != next) {
            saveDavCalendarFollowing(bindings, device, id, operation, next)
        }
        return next.phase
    }

    /**
     * The remote is resolved from a freshly loaded binding. A null remote throws with
     * sync_unavailable.
     */
    private suspend fun remote(id: String, operation: DavDeviceOperation): DavDeviceCalendarRemote =
        checkNotNull(lazyRemote(current(id), operation)) { "device.calendar.sync_unavailable" }

    /**
     * Throws when the binding is missing or belongs to another device key.
     */
    private suspend fun current(id: String): DavDeviceBinding {
        val binding = requireNotNull(bindings.get(id))
        require(binding.source.deviceKey == device)
        return binding
    }
}
