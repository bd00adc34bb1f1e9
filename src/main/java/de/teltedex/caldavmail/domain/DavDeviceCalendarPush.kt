/*
 * Pushes a calendar change made on the device to its DAV binding as a queued PUSH_UPSERT
 * operation, then reports what happened to it. Each public entry point takes one shared mutex and
 * runs on the default dispatcher. It re-reads the binding, refuses to act while earlier operations
 * are unsettled, and builds a payload from the device inventory, the signed-in identity and any
 * scheduling reply. It then enqueues the operation and runs it through the bridge with a new
 * executor. outcome then reads the stored operation back and may hand a client reply to the mail
 * outbox. davCalendarPushResultTransition accepts only the narrow store change that records a push
 * result.
 */
package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Coordinates user-initiated calendar pushes for one device key; remoteFactory and outbox are
 * optional, and remote and outcome fall back to source.remote and defaultMailOutbox when they are
 * absent.
 */
class DavDeviceCalendarPush(
    private val bindings: EncryptedDavDeviceBindings,
    internal val deviceKey: String,
    private val source: DavDeviceCalendarSourceReader,
    internal val originals: CalendarOriginalDocuments,
    internal val contents: DavDeviceCalendarContents = defaultDavDeviceCalendarContents(),
    private val principalReader:
        suspend (AccountDraft, CalendarCollection) -> CalendarPrincipalIdentity =
        ::readDefaultDavCalendarPrincipal,
    private val remoteFactory: (suspend (DavDeviceBinding, DavDeviceOperation) -> DavDeviceCalendarRemote?)? =
        null,
    private val replyReader: AccountCalendarEventReader = defaultCalendarEventReader(),
    private val outbox: MailOutbox? = null,
) {
    /**
     * Shares the bindings store and device key with this instance, so the operations it enqueues
     * and runs are the ones outcome later reads back.
     */
    private val bridge = DavDeviceBridge(bindings, deviceKey)

    /**
     * Succeeds only if the stored binding still belongs to this device, is a calendar binding,
     * keeps the caller's generation, is ACTIVE and has finished its initial seed; any other case,
     * including a missing binding, throws DavDeviceBindingChanged.
     */
    private suspend fun current(id: String, generation: Long): DavDeviceBinding {
        val current = bindings.get(id) ?: throw DavDeviceBindingChanged()
        if (
            current.source.deviceKey != deviceKey ||
            current.source.kind != DavDeviceKind.CALENDAR ||
            current.generation != generation ||
            current.phase != DavDevicePhase.ACTIVE || !current.initialSeedComplete
        ) {
            throw DavDeviceBindingChanged()
        }
        return current
    }

    /**
     * A factory that is absent or returns null for this binding and operation falls back to the
     * source reader's remote.
     */
    internal suspend fun remote(
        binding: DavDeviceBinding,
        operation: DavDeviceOperation,
    ): DavDeviceCalendarRemote =
        remoteFactory?.invoke(binding, operation) ?: source.remote(binding.id, operation)

    /**
     * Returns Blocked, Unchanged or the outcome of the queued operation; a binding that changed
     * underneath throws instead of returning.
     */
    suspend fun push(
        bindingId: String,
        generation: Long,
        resourceId: String,
    ): DavDeviceCalendarPushResult = pushLock.withLock { withContext(Dispatchers.Default) {
        val binding = current(bindingId, generation)
        if (binding.keepsCalendarResource(resourceId)) {
            // Resources held by a keep request must go through pushKept or syncKept, not this
            // path.
            return@withContext DavDeviceCalendarPushResult.Blocked("device.calendar.kept_transfer_required")
        }
        if (binding.direction == DavDeviceDirection.DAV_TO_DEVICE) {
            return@withContext DavDeviceCalendarPushResult.Blocked("device.calendar.push_direction")
        }
        // An operation blocks the push only if it is both unconfirmed and not settled by
        // davCalendarOperationSettled.
        if (binding.operations.any {
                it.state != DavDeviceOperationState.CONFIRMED && !davCalendarOperationSettled(binding, it)
            }
        ) return@withContext DavDeviceCalendarPushResult.Blocked("device.calendar.push_pending")
        if (
            binding.operations.any {
                // A confirmed push that still needs its echo also blocks, so a second push does
                // not start before the first is seen back.
                it.kind == DavDeviceOperationKind.PUSH_UPSERT &&
                    it.state == DavDeviceOperationState.CONFIRMED &&
                    davCalendarPushNeedsEcho(binding, it)
            }
        ) return@withContext DavDeviceCalendarPushResult.Blocked("device.calendar.native_confirmation_pending")
        val inventory = contents.inventory(binding)
        // Uses one revision time for both the update and the reply, so both are stamped alike.
        val revisionMillis = davCalendarEditRevisionMillis()
        // A null update means nothing in the inventory differs for this resource, so the push ends
        // as Unchanged without reading the identity.
        val update = prepareDavDeviceCalendarOriginalUpdate(
            binding = binding,
            resourceId = resourceId,
            inventory = inventory,
            originals = originals,
            revisionEpochMillis = revisionMillis,
        ) ?: return@withContext DavDeviceCalendarPushResult.Unchanged
        val identity = source.identity(bindingId, generation, principalReader)
        // The identity must allow this direction and carry a principal URL, because that URL is
        // written into the payload.
        if (!identity.permits(binding.direction) || identity.principal.principalUrl.isBlank()) {
            return@withContext DavDeviceCalendarPushResult.Blocked("device.calendar.push_rights")
        }
        val confirmedSource = davCalendarConfirmedSource(
            binding,
            resourceId,
            update.previous,
            update.expectedRemoteVersion,
        ) ?: throw IllegalArgumentException("Required value was null.")
        // Compares the participant sets without regard to case, order or duplicates, so "Box" and
        // "box" match; any other difference means the principal has changed since the source was
        // confirmed.
        if (
            confirmedSource.participantAddresses.map(String::lowercase).toSet() !=
            identity.mailboxAddresses.map(String::lowercase).toSet()
        ) return@withContext DavDeviceCalendarPushResult.Blocked(
            "device.calendar.push_principal_changed",
        )
        identity.revalidate()
        val scheduled = try {
            // A reply that cannot be prepared becomes a Blocked key built from its error code.
            source.prepareReply(bindingId, generation, update, revisionMillis, replyReader)
        } catch (error: DavDeviceCalendarReplyUnavailable) {
            return@withContext DavDeviceCalendarPushResult.Blocked("device.calendar.${error.code}")
        }
        val proposed = originals.publish(scheduled.first, update.previous)
        identity.revalidate()
        // Re-reads the binding with the same generation checks and compares inventory revisions
        // with the first read, so device edits made during reply preparation stop the push.
        val currentInventory = contents.inventory(current(bindingId, generation))
        if (currentInventory.revision != inventory.revision) {
            return@withContext DavDeviceCalendarPushResult.Blocked("device.calendar.version_changed")
        }
        val operation = DavDeviceOperation(
            id = newCalendarRecordId(),
            generation = generation,
            kind = DavDeviceOperationKind.PUSH_UPSERT,
            origin = DavDeviceOperationOrigin.USER_CHANGE,
            entityKey = davCalendarResourceKey(resourceId),
            payloadReference = DavDeviceCalendarPushPayload(
                source = binding.source,
                resourceId = resourceId,
                previous = update.previous,
                proposed = proposed.reference,
                participantAddresses = confirmedSource.participantAddresses,
                principalUrl = identity.principal.principalUrl,
                nativeFields = update.nativeFields,
                nativeFrames = update.nativeFrames,
                schemaVersion = 2,
                // Frames for entities that have no surviving mapping on this resource yet.
                nativeAdditions = update.nativeFrames.keys - binding.mappings.filter {
                    // A mapping survives if it is on this resource and is not listed in
                    // nativeRemovals. For example, with frames {e1, e2}, mappings {e1, e3} and
                    // removals {e1}, only e3 survives, so the additions are {e1, e2}.
                    it.resourceId == resourceId && !update.nativeRemovals.containsKey(it.entityKey)
                }.map { it.entityKey }.toSet(),
                nativeRemovals = update.nativeRemovals,
                reply = scheduled.second,
            ).encode(),
            expectedRemoteVersion = update.expectedRemoteVersion,
            expectedProviderVersion = inventory.revision,
        )
        // Enqueues before running, so the operation is stored in the binding while the executor
        // works on it; outcome then reads the result from the store, not from the run.
        bridge.enqueue(binding, operation)
        bridge.run(bindingId, operation.id, pushExecutor())
        outcome(bindingId, operation.id)
    } }

    /**
     * Pushes a confirmed keep request using a freshly read identity and server inventory.
     */
    suspend fun pushKept(
        bindingId: String,
        generation: Long,
        requestId: String,
    ): DavDeviceCalendarPushResult = pushKept(
        bindingId = bindingId,
        generation = generation,
        requestId = requestId,
        snapshot = null,
    )

    /**
     * Does the same from an identity and inventory the caller already holds. This path is not
     * stopped by DAV_TO_DEVICE direction and can return ReadyForNative.
     */
    suspend fun syncKept(
        bindingId: String,
        generation: Long,
        requestId: String,
        snapshot: DavDeviceCalendarKeptServer,
    ): DavDeviceCalendarPushResult = pushKept(
        bindingId = bindingId,
        generation = generation,
        requestId = requestId,
        snapshot = snapshot,
    )

    /**
     * Shared by pushKept and syncKept; snapshot being null or not picks between fresh reads and
     * the caller's preflight data.
     */
    private suspend fun pushKept(
        bindingId: String,
        generation: Long,
        requestId: String,
        snapshot: DavDeviceCalendarKeptServer?,
    ): DavDeviceCalendarPushResult = pushLock.withLock {
        withContext(Dispatchers.Default) {
            val binding = current(bindingId, generation)
            // single throws when the request id matches no keep request or matches more than one.
            val request = binding.calendarKeeps.single { it.id == requestId }
            if (request.state != DavDeviceOperationState.CONFIRMED) {
                return@withContext DavDeviceCalendarPushResult.Blocked(
                    "device.calendar.kept_confirmation_pending",
                )
            }
        // Only the plain push is stopped by DAV_TO_DEVICE direction; a sync with a snapshot goes
        // on.
        if (snapshot == null && binding.direction == DavDeviceDirection.DAV_TO_DEVICE) {
            return@withContext DavDeviceCalendarPushResult.Blocked("device.calendar.push_direction")
        }
            // A native step still dispatching means the device side of this request is not yet
            // confirmed.
            if (request.nativeStep?.state == DavDeviceOperationState.DISPATCHING) {
                return@withContext DavDeviceCalendarPushResult.Blocked(
                    "device.calendar.native_confirmation_pending",
                )
            }
            if (binding.operations.any {
                    it.state != DavDeviceOperationState.CONFIRMED && !davCalendarOperationSettled(binding, it)
                }
            ) return@withContext DavDeviceCalendarPushResult.Blocked("device.calendar.push_pending")
            if (
                binding.operations.any {
                    it.kind == DavDeviceOperationKind.PUSH_UPSERT &&
                        it.state == DavDeviceOperationState.CONFIRMED &&
                        davCalendarPushNeedsEcho(binding, it)
                }
            ) return@withContext DavDeviceCalendarPushResult.Blocked("device.calendar.native_confirmation_pending")
            val identity = snapshot?.identity
                ?: source.identity(bindingId, generation, principalReader)
            // A snapshot taken for another source or generation fails this require with
            // IllegalArgumentException and does not return Blocked.
            require(identity.source == binding.source && identity.generation == generation)
            if (!identity.permits(binding.direction) || identity.principal.principalUrl.isBlank()) {
                return@withContext DavDeviceCalendarPushResult.Blocked("device.calendar.push_rights")
            }
            // Checks the current mailbox addresses against the participants recorded when the keep
            // request was made, not against a newly confirmed source.
            if (
                identity.mailboxAddresses.map(String::lowercase).toSet() !=
                request.snapshot.participants.map(String::lowercase).toSet()
            ) return@withContext DavDeviceCalendarPushResult.Blocked(
                "device.calendar.push_principal_changed",
            )
            val observed = snapshot?.inventory
                ?: source.inventory(bindingId, generation)
            require(observed.source == binding.source && observed.generation == generation)
            identity.revalidate()
            observed.revalidate()
            // Zero or several resources with the requested href both count as missing.
            val desired = observed.resources.singleOrNull {
                it.href == request.snapshot.resourceId
            } ?: return@withContext DavDeviceCalendarPushResult.Blocked(
                "device.calendar.resource_missing",
            )
            // Reuses the stored remote original when its text equals the observed iCalendar.
            // Otherwise it publishes the observed text, passing the old reference as the previous
            // document, so the mapping points at what the server holds now.
            val mappingReference = originals.load(request.snapshot.remoteOriginal).text.let { text ->
                if (text == desired.icalendar) request.snapshot.remoteOriginal else originals.publish(
                    desired.icalendar,
                    request.snapshot.remoteOriginal,
                ).reference
            }
            val inventory = contents.inventory(binding)
            val revisionMillis = davCalendarEditRevisionMillis()
            val transfer = prepareDavDeviceCalendarKeptTransfer(
                binding = binding,
                requestId = requestId,
                inventory = inventory,
                resource = desired,
                reference = mappingReference,
                originals = originals,
                revisionEpochMillis = revisionMillis,
            )
            // With no outgoing change, a sync hands the whole observation back for the native
            // step, while a plain push reports Unchanged.
            val outgoing = transfer.outgoing ?: if (snapshot != null) {
                return@withContext DavDeviceCalendarPushResult.ReadyForNative(
                    DavDeviceCalendarKeptObservation(
                        binding = binding,
                        requestId = requestId,
                        inventory = inventory,
                        desired = desired,
                        mappingReference = mappingReference,
                        transfer = transfer,
                        nativePreflight = snapshot,
                    ),
                )
            } else return@withContext DavDeviceCalendarPushResult.Unchanged
            val scheduled = try {
                source.prepareReply(
                    bindingId = bindingId,
                    generation = generation,
                    update = outgoing,
                    revisionEpochMillis = revisionMillis,
                    reader = replyReader,
                )
            } catch (error: DavDeviceCalendarReplyUnavailable) {
                return@withContext DavDeviceCalendarPushResult.Blocked("device.calendar.${error.code}")
            }
            // The proposed document is published against the mapping reference from above, so
            // previous and proposed in the payload form one pair.
            val proposed = originals.publish(scheduled.first, mappingReference)
            identity.revalidate()
            observed.revalidate()
            // Same concurrent-edit guard as in push: a new inventory revision means the transfer
            // was computed from stale device data.
            val currentInventory = contents.inventory(current(bindingId, generation))
            if (currentInventory.revision != inventory.revision) {
                return@withContext DavDeviceCalendarPushResult.Blocked("device.calendar.version_changed")
            }
            val operation = DavDeviceOperation(
                id = newCalendarRecordId(),
                generation = generation,
                kind = DavDeviceOperationKind.PUSH_UPSERT,
                origin = DavDeviceOperationOrigin.USER_CHANGE,
                entityKey = davCalendarResourceKey(desired.href),
                payloadReference = DavDeviceCalendarPushPayload(
                    source = binding.source,
                    resourceId = desired.href,
                    previous = mappingReference,
                    proposed = proposed.reference,
                    participantAddresses = request.snapshot.participants,
                    principalUrl = identity.principal.principalUrl,
                    nativeFields = outgoing.nativeFields,
                    nativeFrames = outgoing.nativeFrames.ifEmpty {
                        // When no frames were captured but a native field value mentions
                        // "reminders", frames are taken from the pre-transfer native state, so the
                        // reminder change has frames to apply.
                        if (outgoing.nativeFields.values.any { "reminders" in it }) {
                            captureDavCalendarKeptOperationFrames(transfer.nativeBefore, inventory)
                        } else emptyMap()
                    },
                    schemaVersion = 2,
                    reply = scheduled.second,
                    keepRequestId = requestId,
                    keepRequestVersion = transfer.requestVersion,
                    keptTargets = transfer.nativeTargets,
                    keptBefore = transfer.nativeBefore,
                    revisionEpochMillis = revisionMillis,
                    keptCreates = transfer.nativeCreates,
                ).encode(),
                expectedRemoteVersion = desired.etag,
                expectedProviderVersion = inventory.revision,
            )
            bridge.enqueue(binding, operation)
            bridge.run(bindingId, operation.id, pushExecutor())
            outcome(bindingId, operation.id)
        }
    }

    suspend fun recover(
        bindingId: String,
        operationId: String,
    ): DavDeviceCalendarPushResult = pushLock.withLock { withContext(Dispatchers.Default) {
        // Unlike push, this checks neither generation nor phase, so an operation can still be
        // recovered after its binding has moved on.
        val binding = bindings.get(bindingId) ?: throw DavDeviceBindingChanged()
        val operation = binding.operations.single { it.id == operationId }
        // Confirmed operations skip the bridge and only have their outcome read, which also
        // retries a reply handoff that failed earlier.
        if (operation.state != DavDeviceOperationState.CONFIRMED) {
            bridge.recover(bindingId, operationId, pushExecutor())
        }
        outcome(bindingId, operationId)
    } }

    suspend fun resumePrepared(
        bindingId: String,
        operationId: String,
    ): DavDeviceCalendarPushResult = pushLock.withLock { withContext(Dispatchers.Default) {
        val binding = bindings.get(bindingId) ?: throw DavDeviceBindingChanged()
        val operation = binding.operations.single { it.id == operationId }
        // Only a PREPARED PUSH_UPSERT from a user change or a reconnect update may be resumed;
        // anything else throws IllegalArgumentException.
        require(
            operation.kind == DavDeviceOperationKind.PUSH_UPSERT &&
                (operation.origin == DavDeviceOperationOrigin.USER_CHANGE ||
                    davCalendarReconnectUpdateOperation(binding, operation)) &&
                operation.state == DavDeviceOperationState.PREPARED,
        )
        // Reconnect updates are cleared by their own write check; user changes need the binding to
        // be still current at the operation's own generation.
        if (davCalendarReconnectUpdateOperation(binding, operation)) {
            require(davCalendarReconnectUpdateCanWrite(binding, operation))
        } else {
            current(bindingId, operation.generation)
        }
        bridge.run(bindingId, operationId, pushExecutor())
        outcome(bindingId, operationId)
    } }

    private suspend fun outcome(
        bindingId: String,
        operationId: String,
    ): DavDeviceCalendarPushResult {
        // A var, so that a successful handoff returns the binding as rewritten with the
        // acknowledged operation.
        var binding = bindings.get(bindingId) ?: throw DavDeviceBindingChanged()
        require(
            binding.source.deviceKey == deviceKey &&
                binding.source.kind == DavDeviceKind.CALENDAR
        )
        val operation = binding.operations.single { it.id == operationId }
        require(
            operation.kind == DavDeviceOperationKind.PUSH_UPSERT &&
                (operation.origin == DavDeviceOperationOrigin.USER_CHANGE ||
                    davCalendarReconnectUpdateOperation(binding, operation))
        )
        val payload = DavDeviceCalendarPushPayload.decode(operation.payloadReference)
        require(payload.source == binding.source)
        // An unconfirmed operation or one without a result reports the binding's error key, or
        // push_unknown when that key is empty.
        if (
            operation.state != DavDeviceOperationState.CONFIRMED || payload.result == null
        ) return DavDeviceCalendarPushResult.Blocked(binding.errorKey.ifEmpty {
            "device.calendar.push_unknown"
        })
        val reply = payload.reply ?: return DavDeviceCalendarPushResult.AwaitingNative(
            binding = binding,
            operationId = operation.id,
        )
        // Only replies that the client must send itself are handed to the mail outbox here; other
        // agents just wait for the native side.
        if (reply.agent != DavCalendarReplyAgent.CLIENT) {
            return DavDeviceCalendarPushResult.AwaitingNative(binding, operation.id)
        }
        val mailOutbox = outbox ?: defaultMailOutbox()
        // The mail operation id is derived from the push operation id, so a retry finds the same
        // outbox entry instead of making a second one.
        val replyOperationId = davCalendarReplyMailOperation(operationId)
        try {
            if (reply.handoffPending) {
                val existing = mailOutbox.preparedCalendarReply(
                    reply.mailAccountKey,
                    replyOperationId,
                )
                if (existing != null) {
                    // A reply already prepared must retain its receipt; if not, the check throws
                    // and the catch below reports a pending handoff.
                    check(existing.retainCalendarReplyReceipt)
                } else {
                    val event = originals.load(payload.proposed)
                    val prepared = prepareDavCalendarDeviceReply(
                        plan = reply,
                        document = event,
                        participants = payload.participantAddresses,
                        schemaVersion = payload.schemaVersion,
                        operationId = operationId,
                    )
                    // The message is enqueued with its receipt retained, which is released only
                    // after the binding records the handoff.
                    mailOutbox.enqueuePreparedCalendarReplyOnce(
                        message = prepared,
                        retainReceipt = true,
                    )
                }
                val current = bindings.get(bindingId) ?: throw DavDeviceBindingChanged()
                // Aborts if the stored operation differs from the one read at the top, so a
                // concurrent change to it is never overwritten.
                check(current.operations.single { it.id == operationId } == operation)
                val acknowledged = operation.copy(
                    payloadReference = payload
                        .copy(reply = reply.copy(handedOff = true))
                        .encode(),
                )
                // Bumps the binding revision and swaps in only the acknowledged operation, leaving
                // every other operation as it was.
                binding = bindings.replace(
                    current,
                    current.copy(
                        revision = current.revision + 1,
                        operations = current.operations.map {
                            if (it.id == operationId) acknowledged else it
                        },
                    ),
                )
            }
            // Runs whether or not a handoff happened in this call, so a repeated outcome after a
            // partial failure still releases the receipt.
            mailOutbox.releaseCalendarReplyReceipt(reply.mailAccountKey, replyOperationId)
        } catch (error: CancellationException) {
            // Cancellation is rethrown, so cancelling the coroutine is not reported as a pending
            // handoff.
            throw error
        } catch (_: Exception) {
            // Any other failure leaves the operation confirmed with the reply not yet handed off,
            // so a later recover call retries it through outcome.
            return DavDeviceCalendarPushResult.Blocked(
                "device.calendar.reply_handoff_pending",
            )
        }
        return DavDeviceCalendarPushResult.AwaitingNative(binding, operation.id)
    }

    /**
     * Each run gets a new executor tied to this instance.
     */
    private fun pushExecutor(): DavDeviceCalendarPushExecutor =
        DavDeviceCalendarPushExecutor(this)

    companion object {
        // Held in the companion, so pushes, recoveries and resumes from every instance in the
        // process run one at a time. The lock is not reentrant, so code that holds it must not
        // call another locked method.
        private val pushLock = Mutex()
    }
}

/**
 * True only when a dispatching push-carrying operation becomes confirmed by changing just its
 * state and payload, and the new payload differs from the old one only by an added result. Any
 * other change, or a payload that fails to decode, returns false.
 */
fun davCalendarPushResultTransition(
    binding: DavDeviceBinding,
    before: DavDeviceOperation,
    after: DavDeviceOperation
): Boolean {
    if (binding.source.kind != DavDeviceKind.CALENDAR) return false
    // Carries a push if it is a PUSH_UPSERT from a user change or a reconnect update, the same
    // kinds that outcome and resumePrepared accept.
    val carrierChange = before.kind == DavDeviceOperationKind.PUSH_UPSERT && (
        before.origin == DavDeviceOperationOrigin.USER_CHANGE ||
            davCalendarReconnectUpdateOperation(binding, before)
        )
    // Copying the new payload and state onto the old operation must give the new operation
    // exactly, so no other field may change in the same step.
    if (!carrierChange ||
        before.state != DavDeviceOperationState.DISPATCHING ||
        after.state != DavDeviceOperationState.CONFIRMED ||
        before.copy(payloadReference = after.payloadReference, state = after.state) != after
    ) {
        return false
    }
    // A payload that fails to decode makes the transition invalid instead of throwing.
    val old = runCatching { DavDeviceCalendarPushPayload.decode(before.payloadReference) }.getOrNull()
        ?: return false
    val next = runCatching { DavDeviceCalendarPushPayload.decode(after.payloadReference) }.getOrNull()
        ?: return false
    // Clearing the result fields of the new payload must re-encode to the old payload string
    // exactly, so the result is the only thing added and the source still matches the binding.
    return old.source == binding.source &&
        old.result == null &&
        next.result != null &&
        next.copy(result = null, resultVersion = "").encode() == before.payloadReference
}
