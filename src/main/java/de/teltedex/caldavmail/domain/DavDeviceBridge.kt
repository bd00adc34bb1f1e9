/*
 * Manages the lifecycle of one device's DAV bindings: starting a binding and queueing its
 * container creation, adding operations, dispatching them to executors, recording executor
 * receipts, and stopping. Each write goes through bindings.replace, given the binding it replaces
 * and a copy whose revision is one higher. Operations move from PREPARED to DISPATCHING to
 * CONFIRMED or NOT_APPLIED, and can be parked as SUSPENDED or reactivated with retry. run,
 * recover, resumeContainerGuarded and finishStop hold a mutex shared by every bridge, and all
 * except finishStop go through confirm to apply a receipt. The expected order is a start call, run
 * for each operation, finishInitialCopy once seeding has settled, and then requestStop followed by
 * finishStop.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A bridge serves one deviceKey. Every public method that takes a source, binding or binding id
 * checks the key against it, either by throwing from require or by returning false.
 */
class DavDeviceBridge(
    internal val bindings: EncryptedDavDeviceBindings,
    internal val deviceKey: String,
) {
    init {
        // A blank key fails construction with IllegalArgumentException.
        require(deviceKey.isNotBlank())
    }

    /**
     * Because the lock lives in the companion object, bridges built for different device keys
     * still wait on each other. A kotlinx Mutex is not reentrant, so code that already holds it
     * must never try to take it again.
     */
    companion object {
        // Shared by all bridges so that executor work never overlaps.
        private val executorLock = Mutex()
    }

    /**
     * Runs action while holding the shared executor lock. Since the lock is not reentrant, an
     * action that calls run, recover, resumeContainer, resumeContainerGuarded, finishStop or
     * startContacts would suspend forever.
     */
    suspend fun <T> contentBarrier(action: suspend () -> T): T =
        executorLock.withLock { action() }

    /**
     * Uses the same lock as content work, so calendar-direction work and executor work are never
     * ordered separately.
     */
    suspend fun <T> calendarDirectionBarrier(action: suspend () -> T): T =
        contentBarrier(action)

    /**
     * Asks bindings to prepare the binding, then queues a CREATE_CONTAINER operation only when
     * none exists yet. Repeating the call therefore returns the stored binding without queueing a
     * second creation. This method does not take the executor lock.
     */
    suspend fun start(
        source: DavDeviceSource,
        direction: DavDeviceDirection,
        nativeLabel: String = "",
    ): DavDeviceBinding {
        // A source from another device throws here before anything is prepared.
        require(source.deviceKey == deviceKey)
        val prepared = bindings.prepare(source, direction, nativeLabel)
        // For example, a binding that is already SEEDING, or a PREPARING binding whose creation an
        // earlier call already queued, is returned unchanged.
        if (
            prepared.phase == DavDevicePhase.PREPARING &&
            prepared.operations.none { it.kind == DavDeviceOperationKind.CREATE_CONTAINER }
        ) {
            // The creation takes the binding's current generation and has no payloadReference.
            // enqueue appends it and stores the binding with the revision raised by one.
            return enqueue(
                prepared,
                DavDeviceOperation(
                    id = newCalendarRecordId(),
                    generation = prepared.generation,
                    kind = DavDeviceOperationKind.CREATE_CONTAINER,
                    origin = DavDeviceOperationOrigin.ADMINISTRATION,
                ),
            )
        }
        return prepared
    }

    /**
     * Accepts only calendar sources. It validates the setup and encodes it as the creation
     * payload. Unlike startContacts, it does not take the executor lock.
     */
    suspend fun startCalendar(
        source: DavDeviceSource,
        direction: DavDeviceDirection,
        nativeLabel: String,
        setup: DavDeviceCalendarSetup,
    ): DavDeviceBinding {
        require(source.kind == DavDeviceKind.CALENDAR && source.deviceKey == deviceKey)
        setup.validate()
        // The encoded setup is the value startConfigured compares on a repeated start. Calling
        // again with the same setup returns the binding unchanged, while a different setup throws.
        return startConfigured(source, direction, nativeLabel, setup.encode())
    }

    /**
     * Performs validation, preparation and queueing inside contentBarrier, so none of it overlaps
     * executor work. A failing require still releases the lock, because withLock unlocks in a
     * finally block.
     */
    suspend fun startContacts(
        source: DavDeviceSource,
        direction: DavDeviceDirection,
        nativeLabel: String,
        setup: DavDeviceContactSetup,
    ): DavDeviceBinding = contentBarrier {
        require(source.kind == DavDeviceKind.ADDRESS_BOOK && source.deviceKey == deviceKey)
        setup.validate()
        startConfigured(source, direction, nativeLabel, setup.encode())
    }

    /**
     * Shared path for configured starts. For address books the contact setup is decoded back from
     * the payload and handed to prepare, while calendars pass null. If a creation already exists,
     * the call is accepted only as an exact repeat; otherwise a creation carrying the payload is
     * queued.
     */
    internal suspend fun startConfigured(
        source: DavDeviceSource,
        direction: DavDeviceDirection,
        nativeLabel: String,
        payloadReference: String,
    ): DavDeviceBinding {
        // The decode assumes payloadReference was produced by DavDeviceContactSetup.encode.
        // startContacts guarantees this.
        val contactSetup =
            if (source.kind == DavDeviceKind.ADDRESS_BOOK) {
                DavDeviceContactSetup.decode(payloadReference)
            } else {
                null
            }
        val prepared = bindings.prepare(source, direction, nativeLabel, contactSetup)
        val creations = prepared.operations.filter {
            it.kind == DavDeviceOperationKind.CREATE_CONTAINER
        }
        if (creations.isNotEmpty()) {
            // Exactly one creation is allowed, and its payload must equal the new one. For
            // example, a second startContacts call with changed setup fields throws
            // IllegalArgumentException instead of quietly keeping the old setup.
            require(creations.size == 1 && creations.single().payloadReference == payloadReference)
            return prepared
        }
        // Unlike start, a binding that has moved past PREPARING without any creation is treated as
        // an error rather than returned as it is.
        require(prepared.phase == DavDevicePhase.PREPARING)
        return enqueue(
            prepared,
            DavDeviceOperation(
                id = newCalendarRecordId(),
                generation = prepared.generation,
                kind = DavDeviceOperationKind.CREATE_CONTAINER,
                origin = DavDeviceOperationOrigin.ADMINISTRATION,
                payloadReference = payloadReference,
            ),
        )
    }

    /**
     * Appends the operation to the end of the list and stores a copy with the revision raised by
     * one. The returned binding should be the next expected value. confirm treats a
     * DavDeviceBindingChanged thrown by replace as a sign that the binding was changed
     * concurrently.
     */
    suspend fun enqueue(
        expected: DavDeviceBinding,
        operation: DavDeviceOperation,
    ): DavDeviceBinding {
        require(expected.source.deviceKey == deviceKey)
        return bindings.replace(
            expected,
            expected.copy(
                revision = expected.revision + 1,
                operations = expected.operations + operation,
            ),
        )
    }

    /**
     * Dispatches one operation while holding the shared lock. It returns false when nothing was
     * dispatched. Exceptions from the executor or from confirm propagate to the caller.
     */
    suspend fun run(
        bindingId: String,
        operationId: String,
        executor: DavDeviceExecutor,
    ): Boolean = executorLock.withLock {
        runLocked(bindingId, operationId, executor)
    }

    /**
     * The caller must already hold executorLock; finishStop calls this directly for that reason.
     * The DISPATCHING state is persisted before the executor runs. If execution is interrupted,
     * the operation stays DISPATCHING, where recover or resumeContainerGuarded can pick it up
     * later.
     */
    private suspend fun runLocked(
        bindingId: String,
        operationId: String,
        executor: DavDeviceExecutor,
    ): Boolean {
        // A missing binding, another device's binding or an unknown operation id returns false and
        // changes nothing.
        val current = bindings.get(bindingId) ?: return false
        if (current.source.deviceKey != deviceKey) return false
        val operation = current.operations.firstOrNull { it.id == operationId } ?: return false
        // Operations that need the contact controller are not run here, and neither are
        // PUSH_FOLLOWING operations; confirm would also reject a PUSH_FOLLOWING receipt.
        if (current.requiresContactController(operation)) return false
        if (operation.kind == DavDeviceOperationKind.PUSH_FOLLOWING) return false
        if (!operation.canDispatch(current)) return false
        // Only the state changes. The copy keeps the id, so confirm can find it again and compare
        // it field by field.
        val dispatching = operation.copy(state = DavDeviceOperationState.DISPATCHING)
        val started = bindings.replace(
            current,
            current.copy(
                revision = current.revision + 1,
                operations = current.operations.map {
                    if (it.id == operationId) dispatching else it
                },
            ),
        )
        // Both the executor and confirm receive started, the binding as it was stored at dispatch.
        // confirm compares the current mappings against started's mappings to detect changes made
        // while the executor was running.
        confirm(started, dispatching, executor.execute(started, dispatching))
        // true means the receipt was recorded, including a NotApplied receipt.
        return true
    }

    /**
     * Completes an operation left DISPATCHING by asking executor.inspect for its outcome. A null
     * answer means the outcome is still unknown: the call returns false and the operation stays
     * DISPATCHING. Here the dispatch-time binding passed to confirm is the binding read now, and
     * canDispatch is not checked.
     */
    suspend fun recover(bindingId: String, operationId: String, executor: DavDeviceExecutor): Boolean = executorLock.withLock {
        val current = bindings.get(bindingId) ?: return@withLock false
        if (current.source.deviceKey != deviceKey) return@withLock false
        val operation = current.operations.firstOrNull { it.id == operationId } ?: return@withLock false
        if (current.requiresContactController(operation)) return@withLock false
        if (operation.kind == DavDeviceOperationKind.PUSH_FOLLOWING) return@withLock false
        if (operation.state != DavDeviceOperationState.DISPATCHING) return@withLock false
        confirm(current, operation, executor.inspect(current, operation) ?: return@withLock false)
        true
    }

    suspend fun resumeContainer(bindingId: String, operationId: String, executor: DavDeviceContainerExecutor): Boolean =
        resumeContainerGuarded(bindingId, operationId, executor, beforeResume = {})

    /**
     * Re-drives an administrative container creation or deletion that is stuck in DISPATCHING.
     * beforeResume runs under the lock after every check has passed and before executor.resume. If
     * it throws, nothing is resumed and the stored binding stays as it was.
     */
    suspend fun resumeContainerGuarded(
        bindingId: String,
        operationId: String,
        executor: DavDeviceContainerExecutor,
        beforeResume: suspend () -> Unit,
    ): Boolean = executorLock.withLock {
        val current = bindings.get(bindingId) ?: return@withLock false
        if (current.source.deviceKey != deviceKey) return@withLock false
        val operation = current.operations.firstOrNull { it.id == operationId } ?: return@withLock false
        if (operation.origin != DavDeviceOperationOrigin.ADMINISTRATION) return@withLock false
        if (
            operation.kind !in setOf(
                DavDeviceOperationKind.CREATE_CONTAINER,
                DavDeviceOperationKind.DELETE_CONTAINER,
            )
        ) {
            return@withLock false
        }
        if (operation.state != DavDeviceOperationState.DISPATCHING) return@withLock false
        // The check runs on a PREPARED copy, so it is the same test that retry applies before
        // reactivating an operation.
        if (!operation.copy(state = DavDeviceOperationState.PREPARED).canDispatch(current)) return@withLock false
        beforeResume()
        confirm(current, operation, executor.resume(current, operation))
        true
    }

    @Suppress("CyclomaticComplexMethod", "LongMethod")
    private suspend fun confirm(expected: DavDeviceBinding, operation: DavDeviceOperation, receipt: DavDeviceReceipt) {
        while (true) {
            // These throws sit outside the try block, so a binding or operation that has
            // disappeared ends confirm with DavDeviceBindingChanged instead of retrying.
            val current = bindings.get(expected.id) ?: throw DavDeviceBindingChanged()
            val currentOperation =
                current.operations.firstOrNull { it.id == operation.id }
                    ?: throw DavDeviceBindingChanged()
            // Rejects the call if the operation changed since it was dispatched.
            check(
                currentOperation == operation &&
                    currentOperation.state == DavDeviceOperationState.DISPATCHING,
            )
            // next starts as the current binding. confirmedOperation changes only for receipts
            // that write their result into the operation's own payload.
            var next = current
            var confirmedOperation = operation
            // A NotApplied receipt skips every kind-specific check. It records its reasonKey as
            // errorKey, and the operation becomes NOT_APPLIED.
            if (receipt is DavDeviceReceipt.NotApplied) {
                require(receipt.reasonKey.isNotBlank())
                next = current.copy(errorKey = receipt.reasonKey)
            } else {
                when (operation.kind) {
                    DavDeviceOperationKind.RETAIN_CALENDAR_UNMAPPED ->
                        throw IllegalStateException("A retained observation has no external executor")
                    DavDeviceOperationKind.PUSH_FOLLOWING ->
                        throw IllegalStateException("Following-series operations require joint acknowledgement")
                    // The provider must be valid for the source kind and must match any provider
                    // already recorded. PREPARING moves to SEEDING. A STOPPING binding stays
                    // STOPPING but still records the provider, which later decides whether
                    // finishStop detaches or forgets the binding.
                    DavDeviceOperationKind.CREATE_CONTAINER -> {
                        require(receipt is DavDeviceReceipt.ContainerCreated)
                        receipt.provider.validate(current.source.kind)
                        require(current.provider == null || current.provider == receipt.provider)
                        require(
                            current.phase == DavDevicePhase.PREPARING ||
                                current.phase == DavDevicePhase.STOPPING,
                        )
                        next = current.copy(
                            phase = if (current.phase == DavDevicePhase.PREPARING) {
                                DavDevicePhase.SEEDING
                            } else {
                                current.phase
                            },
                            provider = receipt.provider,
                        )
                    }
                    DavDeviceOperationKind.DELETE_CONTAINER -> {
                        // Only ContainerAbsent confirms a deletion. The binding itself is
                        // unchanged apart from the operation's state.
                        require(receipt == DavDeviceReceipt.ContainerAbsent)
                    }
                    DavDeviceOperationKind.CONFIGURE_CALENDAR -> {
                        // The marker must equal the value davCalendarDirectionMarker computes for
                        // the current binding and this operation.
                        require(
                            receipt is DavDeviceReceipt.CalendarDirectionConfigured &&
                                receipt.marker == davCalendarDirectionMarker(current, operation),
                        )
                    }
                    DavDeviceOperationKind.PUSH_CREATE -> {
                        // The receipt must fit the create payload exactly: same source, same
                        // resource id, an entity key derived from that id, and no result recorded
                        // yet. The mapping must also be permitted. The result and remote version
                        // are stored in the operation's payload, and the binding's mappings are
                        // left alone.
                        require(
                            receipt is DavDeviceReceipt.CalendarResourceCreated &&
                                current.source.kind == DavDeviceKind.CALENDAR,
                        )
                        val payload = DavDeviceCalendarCreatePayload.decode(operation.payloadReference)
                        require(
                            payload.source == current.source &&
                                payload.result == null &&
                                payload.resourceId == receipt.resourceId &&
                                operation.entityKey == davCalendarResourceKey(receipt.resourceId) &&
                                davCalendarCreateMappingPermitted(current, operation, payload),
                        )
                        confirmedOperation = operation.copy(
                            payloadReference =
                                payload.copy(
                                    result = receipt.original,
                                    resultVersion = receipt.remoteVersion,
                                ).encode(),
                        )
                    }
                    DavDeviceOperationKind.PULL_UPSERT,
                    DavDeviceOperationKind.PUSH_UPSERT,
                    -> {
                        // A push receipt is accepted only for a calendar PUSH_UPSERT whose payload
                        // has no result yet. Like PUSH_CREATE, it stores the result and version in
                        // the payload rather than in the mappings.
                        if (receipt is DavDeviceReceipt.CalendarResourcePushed) {
                            require(
                                operation.kind == DavDeviceOperationKind.PUSH_UPSERT &&
                                    current.source.kind == DavDeviceKind.CALENDAR,
                            )
                            val payload = DavDeviceCalendarPushPayload.decode(operation.payloadReference)
                            require(
                                payload.source == current.source &&
                                    payload.result == null &&
                                    payload.resourceId == receipt.resourceId &&
                                    operation.entityKey == davCalendarResourceKey(receipt.resourceId),
                            )
                            val currentMappings = current.mappings.filter {
                                it.resourceId == receipt.resourceId
                            }
                            val startedMappings = expected.mappings.filter {
                                it.resourceId == receipt.resourceId
                            }
                            // If the mappings for this resource changed between dispatch and now,
                            // for example through a pull, the push is rejected instead of
                            // overwriting them.
                            require(currentMappings == startedMappings)
                            confirmedOperation = operation.copy(
                                payloadReference =
                                    payload.copy(
                                        result = receipt.original,
                                        resultVersion = receipt.remoteVersion,
                                    ).encode(),
                            )
                        } else if (receipt is DavDeviceReceipt.CalendarResourceUpserted) {
                            require(
                                operation.kind == DavDeviceOperationKind.PULL_UPSERT &&
                                    current.source.kind == DavDeviceKind.CALENDAR,
                            )
                            require(
                                operation.entityKey == davCalendarResourceKey(receipt.resourceId) &&
                                    receipt.mappings.isNotEmpty(),
                            )
                            require(
                                receipt.mappings.all {
                                    it.resourceId == receipt.resourceId && it.original != null
                                },
                            )
                            val payload = DavDeviceCalendarWritePayload.decode(operation.payloadReference)
                            // When the payload names a create operation, none of the current
                            // mappings may already use a provider id from the claiming parent's
                            // nativeFrames.
                            if (payload.createOperationId.isNotEmpty()) {
                                val parent = requireNotNull(davCalendarCreateClaimParent(current, operation))
                                require(
                                    current.mappings.none {
                                        it.providerId in parent.nativeFrames
                                    },
                                )
                            }
                            // Every mapping must carry the payload's original and an etag identity
                            // matching the version the operation expected. A mapping with a
                            // different remote version fails here.
                            require(
                                payload.source == current.source &&
                                    payload.resourceId == receipt.resourceId &&
                                    receipt.mappings.all {
                                        it.original == payload.original &&
                                            calendarMailEtagIdentity(it.remoteVersion) ==
                                            calendarMailEtagIdentity(operation.expectedRemoteVersion)
                                    },
                            )
                            val currentMappings = current.mappings.filter {
                                it.resourceId == receipt.resourceId
                            }
                            val startedMappings = expected.mappings.filter {
                                it.resourceId == receipt.resourceId
                            }
                            require(currentMappings == startedMappings)
                            // All mappings for the resource are replaced by the receipt's.
                            // errorKey is cleared only when the payload links to a push or create
                            // operation. For example, a payload with pushOperationId set to any
                            // non-empty id stores errorKey as empty.
                            next = current.copy(
                                errorKey =
                                    if (payload.pushOperationId.isEmpty() && payload.createOperationId.isEmpty()) {
                                        current.errorKey
                                    } else {
                                        ""
                                    },
                                mappings = current.mappings.filterNot {
                                    it.resourceId == receipt.resourceId
                                } + receipt.mappings,
                            )
                        } else {
                            // The remaining case updates a single mapping keyed by the operation's
                            // entityKey. That mapping must be unchanged since dispatch, and it is
                            // then swapped for the receipt's mapping.
                            require(
                                receipt is DavDeviceReceipt.Upserted &&
                                    receipt.mapping.entityKey == operation.entityKey,
                            )
                            val currentMapping = current.mappings.firstOrNull {
                                it.entityKey == operation.entityKey
                            }
                            val startedMapping = expected.mappings.firstOrNull {
                                it.entityKey == operation.entityKey
                            }
                            require(currentMapping == startedMapping)
                            next = current.copy(
                                mappings = current.mappings.filterNot {
                                    it.entityKey == operation.entityKey
                                } + receipt.mapping,
                            )
                        }
                    }
                    DavDeviceOperationKind.PULL_DELETE,
                    DavDeviceOperationKind.PUSH_DELETE,
                    -> {
                        // A calendar deletion must come from a PULL_DELETE. The mappings at
                        // dispatch and now must both equal the payload's list. All mappings for
                        // the resource are removed, errorKey is cleared, and the keep request
                        // named by the payload, if any, is dropped.
                        if (receipt is DavDeviceReceipt.CalendarResourceDeleted) {
                            require(
                                operation.kind == DavDeviceOperationKind.PULL_DELETE &&
                                    current.source.kind == DavDeviceKind.CALENDAR &&
                                    operation.entityKey == davCalendarResourceKey(receipt.resourceId),
                            )
                            val payload = DavDeviceCalendarDeletePayload.decode(operation.payloadReference)
                            val currentMappings = current.mappings.filter {
                                it.resourceId == receipt.resourceId
                            }
                            val startedMappings = expected.mappings.filter {
                                it.resourceId == receipt.resourceId
                            }
                            require(
                                payload.source == current.source &&
                                    payload.resourceId == receipt.resourceId &&
                                    currentMappings == payload.mappings &&
                                    startedMappings == payload.mappings,
                            )
                            val withoutDeleted = current.mappings.filterNot {
                                it.resourceId == receipt.resourceId
                            }
                            val keeps = if (payload.keepRequestId.isEmpty()) {
                                current.calendarKeeps
                            } else {
                                current.calendarKeeps.filterNot {
                                    it.id == payload.keepRequestId
                                }
                            }
                            next = current.copy(
                                mappings = withoutDeleted,
                                errorKey = "",
                                calendarKeeps = keeps,
                            )
                        } else {
                            // A generic deletion removes the one mapping keyed by the operation's
                            // entityKey, but only if that mapping has not changed since dispatch.
                            require(
                                receipt is DavDeviceReceipt.ResourceDeleted &&
                                    receipt.entityKey == operation.entityKey,
                            )
                            val currentMapping = current.mappings.firstOrNull {
                                it.entityKey == operation.entityKey
                            }
                            val startedMapping = expected.mappings.firstOrNull {
                                it.entityKey == operation.entityKey
                            }
                            require(currentMapping == startedMapping)
                            next = current.copy(
                                mappings = current.mappings.filterNot {
                                    it.entityKey == operation.entityKey
                                },
                            )
                        }
                    }
                }
            }
            val finalState =
                if (receipt is DavDeviceReceipt.NotApplied) {
                    DavDeviceOperationState.NOT_APPLIED
                } else {
                    DavDeviceOperationState.CONFIRMED
                }
            // Only the confirmed operation is replaced, and it carries any result that was written
            // into its payload. The other operations keep their states.
            val reviews =
                current.operations.map {
                    if (it.id == operation.id) {
                        confirmedOperation.copy(state = finalState)
                    } else {
                        it
                    }
                }
            // The revision is based on current, not expected, because earlier passes may have
            // stored newer revisions.
            next = next.copy(
                revision = current.revision + 1,
                operations = reviews,
            )
            // When an import restore's upsert is confirmed, any of its ancestors still DISPATCHING
            // are parked as SUSPENDED. retry can later make them PREPARED again.
            if (
                receipt is DavDeviceReceipt.CalendarResourceUpserted &&
                davCalendarImportRestoreOperation(current, operation)
            ) {
                val ancestors = davCalendarImportRestoreAncestors(current, operation)
                    .map { it.id }
                    .toSet()
                next = next.copy(
                    operations = next.operations.map {
                        if (
                            it.id in ancestors &&
                            it.state == DavDeviceOperationState.DISPATCHING
                        ) {
                            it.copy(state = DavDeviceOperationState.SUSPENDED)
                        } else {
                            it
                        }
                    },
                )
            }
            // Only the write sits inside the try block. On conflict, the loop re-reads the binding
            // and repeats every check against the newer state.
            try {
                bindings.replace(current, next)
                return
            } catch (_: DavDeviceBindingChanged) {
                // Retry against the newer binding.
            }
        }
    }

    /**
     * Moves a SEEDING binding to ACTIVE once every initial seed operation has settled, and records
     * the complete inventory revision. A blank revision, or a binding in any other phase, throws.
     */
    suspend fun finishInitialCopy(
        expected: DavDeviceBinding,
        completeInventoryRevision: String,
    ): DavDeviceBinding {
        require(expected.source.deviceKey == deviceKey)
        require(expected.phase == DavDevicePhase.SEEDING && completeInventoryRevision.isNotBlank())
        require(davDeviceInitialSeedOperationsSettled(expected))
        return bindings.replace(
            expected,
            expected.copy(
                phase = DavDevicePhase.ACTIVE,
                revision = expected.revision + 1,
                initialSeedComplete = true,
                inventoryRevision = completeInventoryRevision,
            ),
        )
    }

    /**
     * Returns a NOT_APPLIED or SUSPENDED operation to PREPARED without dispatching it; run must be
     * called afterwards. single throws if the id is missing or appears more than once.
     */
    suspend fun retry(expected: DavDeviceBinding, operationId: String): DavDeviceBinding {
        require(expected.source.deviceKey == deviceKey)
        val operation = expected.operations.single { it.id == operationId }
        require(operation.state in setOf(DavDeviceOperationState.NOT_APPLIED, DavDeviceOperationState.SUSPENDED))
        require(operation.copy(state = DavDeviceOperationState.PREPARED).canDispatch(expected))
        // errorKey is cleared only when no other operation is still NOT_APPLIED. For example, with
        // A and B both NOT_APPLIED, retrying A keeps the error, and retrying B afterwards clears
        // it.
        val remainingNotApplied = expected.operations.any {
            it.id != operation.id && it.state == DavDeviceOperationState.NOT_APPLIED
        }
        val reactivated = expected.operations.map {
            if (it.id == operation.id) {
                it.copy(state = DavDeviceOperationState.PREPARED)
            } else {
                it
            }
        }
        return bindings.replace(
            expected,
            expected.copy(
                revision = expected.revision + 1,
                operations = reactivated,
                errorKey = if (remainingNotApplied) expected.errorKey else "",
            ),
        )
    }

    /**
     * Parks one PREPARED or NOT_APPLIED operation. A DISPATCHING operation cannot be suspended
     * here, because its outcome is still pending in the executor.
     */
    suspend fun suspendOperation(
        expected: DavDeviceBinding,
        operationId: String,
    ): DavDeviceBinding {
        require(expected.source.deviceKey == deviceKey)
        val operation = expected.operations.single { it.id == operationId }
        require(
            operation.state in
                setOf(
                    DavDeviceOperationState.PREPARED,
                    DavDeviceOperationState.NOT_APPLIED,
                ),
        )
        return bindings.replace(
            expected,
            expected.copy(
                revision = expected.revision + 1,
                operations =
                    expected.operations.map {
                        if (it.id == operation.id) {
                            it.copy(state = DavDeviceOperationState.SUSPENDED)
                        } else {
                            it
                        }
                    },
            ),
        )
    }

    /**
     * Moves the binding to STOPPING and raises the generation, so operations queued earlier belong
     * to an older generation. PREPARED work is parked as SUSPENDED, while DISPATCHING work is left
     * to finish. A binding that is already STOPPING throws.
     */
    suspend fun requestStop(
        expected: DavDeviceBinding,
        action: DavDeviceStopAction,
    ): DavDeviceBinding {
        require(expected.source.deviceKey == deviceKey)
        require(expected.phase != DavDevicePhase.STOPPING)
        // Keeping a binding that has no provider is allowed only while its creation is
        // DISPATCHING. A creation receipt confirmed during STOPPING can still record a provider.
        if (action == DavDeviceStopAction.KEEP && expected.provider == null) {
            require(
                expected.operations.any {
                    it.kind == DavDeviceOperationKind.CREATE_CONTAINER &&
                        it.state == DavDeviceOperationState.DISPATCHING
                },
            )
        }
        return bindings.replace(
            expected,
            expected.copy(
                phase = DavDevicePhase.STOPPING,
                generation = expected.generation + 1,
                revision = expected.revision + 1,
                pendingDirection = null,
                stopAction = action,
                operations =
                    expected.operations.map {
                        if (it.state == DavDeviceOperationState.PREPARED) {
                            it.copy(state = DavDeviceOperationState.SUSPENDED)
                        } else {
                            it
                        }
                    },
            ),
        )
    }

    /**
     * Completes a stop under the lock. It returns true once the binding is gone or handled, so
     * repeated calls after completion also return true. It returns false while work is still
     * pending, and the caller may call again later. A binding that is not STOPPING throws.
     */
    suspend fun finishStop(
        bindingId: String,
        executor: DavDeviceExecutor,
        releaseContacts: (suspend (DavDeviceBinding) -> Unit)? = null,
    ): Boolean = executorLock.withLock {
        var current = bindings.get(bindingId) ?: return@withLock true
        if (current.source.deviceKey != deviceKey) return@withLock false
        require(current.phase == DavDevicePhase.STOPPING)
        // Pending calendar reply handoffs, unclaimed creates and reconnect updates waiting for
        // native data each block completion.
        val pendingTimeReply = current.operations.any { operation ->
            davCalendarReplyHandoffPending(current, operation)
        }
        if (pendingTimeReply) return@withLock false
        val unmatchedCreates = if (current.source.kind == DavDeviceKind.CALENDAR) {
            davCalendarCreatesAwaitingClaim(current)
        } else {
            emptyList()
        }
        if (unmatchedCreates.isNotEmpty()) return@withLock false
        val reconnectUpdates = if (current.source.kind == DavDeviceKind.CALENDAR) {
            davCalendarReconnectUpdatesAwaitingNative(current)
        } else {
            emptyList()
        }
        if (reconnectUpdates.isNotEmpty()) return@withLock false
        // With DELETE, a container creation that never finished does not block the stop. Its
        // DISPATCHING creation is suspended once the deletion has been confirmed.
        val recoverableCreation =
            current.stopAction == DavDeviceStopAction.DELETE &&
                davDeviceUnfinishedContainerCreation(current)
        val activeMutation = current.operations.any {
            it.state == DavDeviceOperationState.DISPATCHING
        } && !recoverableCreation
        if (activeMutation) return@withLock false
        val activeCalendarKeep = current.calendarKeeps.any {
            it.state == DavDeviceOperationState.DISPATCHING ||
                it.nativeStep?.state == DavDeviceOperationState.DISPATCHING
        }
        if (activeCalendarKeep) return@withLock false
        // Contacts are released once per binding. The release callback is required here, and the
        // contactSourceReleased flag is stored so later calls skip the release.
        if (
            current.source.kind == DavDeviceKind.ADDRESS_BOOK &&
            current.contactSetup() != null &&
            !current.contactSourceReleased
        ) {
            requireNotNull(releaseContacts) { "contacts.device_bridge_pending" }(current)
            current = bindings.replace(
                current,
                current.copy(revision = current.revision + 1, contactSourceReleased = true),
            )
        }
        if (current.stopAction != DavDeviceStopAction.KEEP) {
            // A deletion already queued for this generation by an earlier call is reused, so
            // repeating finishStop does not queue a second one.
            val failedDeletion =
                current.operations.singleOrNull {
                    it.generation == current.generation &&
                        it.kind == DavDeviceOperationKind.DELETE_CONTAINER
                }
            val deletion =
                failedDeletion ?: DavDeviceOperation(
                    id = newCalendarRecordId(),
                    generation = current.generation,
                    kind = DavDeviceOperationKind.DELETE_CONTAINER,
                    origin = DavDeviceOperationOrigin.ADMINISTRATION,
                )
            if (failedDeletion == null) current = enqueue(current, deletion)
            // The deletion is run only while it is PREPARED. A deletion left NOT_APPLIED or
            // SUSPENDED needs retry first. runLocked is used because this method already holds the
            // lock, and calling run would never return.
            if (deletion.state == DavDeviceOperationState.PREPARED) {
                runLocked(current.id, deletion.id, executor)
            }
            // The result of runLocked is ignored. The reloaded state of the deletion decides the
            // outcome, and only CONFIRMED lets the stop continue.
            current = bindings.get(bindingId) ?: return@withLock true
            val confirmed =
                current.operations.first { it.id == deletion.id }
            if (confirmed.state != DavDeviceOperationState.CONFIRMED) return@withLock false
            // The unfinished creation is parked after the container deletion has been confirmed,
            // and before the binding is forgotten.
            if (recoverableCreation) {
                val suspended = current.operations.map {
                    if (
                        it.kind == DavDeviceOperationKind.CREATE_CONTAINER &&
                        it.state == DavDeviceOperationState.DISPATCHING
                    ) {
                        it.copy(state = DavDeviceOperationState.SUSPENDED)
                    } else {
                        it
                    }
                }
                current = bindings.replace(
                    current,
                    current.copy(revision = current.revision + 1, operations = suspended),
                )
            }
            bindings.forgetDeleted(current)
        } else if (current.provider == null) {
            bindings.forgetUncreated(current)
        } else {
            // KEEP with a provider leaves the container in place. The binding becomes DETACHED and
            // its stopAction is cleared.
            bindings.replace(
                current,
                current.copy(
                    phase = DavDevicePhase.DETACHED,
                    revision = current.revision + 1,
                    stopAction = null,
                ),
            )
        }
        true
    }
}
