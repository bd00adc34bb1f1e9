package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class DavDeviceCalendarTracking(
    private val bindings: EncryptedDavDeviceBindings,
    private val deviceKey: String,
    private val source: DavDeviceCalendarSourceReader,
    private val originals: CalendarOriginalDocuments,
    private val contents: DavDeviceCalendarContents =
        defaultDavDeviceCalendarContents(),
    private val writer: DavDeviceCalendarWriter =
        defaultDavDeviceCalendarWriter(),
    private val principalReader: suspend (AccountDraft, CalendarCollection) ->
    CalendarPrincipalIdentity = ::readDefaultDavCalendarPrincipal
) {
    suspend fun confirm(
        id: String,
        generation: Long,
        resourceId: String
    ): DavDeviceCalendarEchoResult = lock.withLock {
        withContext(Dispatchers.Default) {
            val binding = bindings.get(id) ?: throw DavDeviceBindingChanged()
            // Fails with IllegalArgumentException if the stored binding has moved to another
            // generation since the caller read it.
            require(binding.source.deviceKey == deviceKey &&
                    binding.source.kind == DavDeviceKind.CALENDAR &&
                    binding.phase == DavDevicePhase.ACTIVE &&
                    binding.generation == generation
            )
            val batch = contents.inventory(binding)
            val review = reviewDavDeviceCalendarLocalResource(
                binding,
                resourceId,
                batch,
                originals
            )
            // Any pending local edit blocks the whole resource; only tracking-only events may be
            // confirmed here.
            if (review.hasChanges) return@withContext DavDeviceCalendarEchoResult.Blocked(
                "device.calendar.local_changes_pending"
            )
            val echoes = review.events.filter { it.trackingOnly }
            // Nothing to echo, so the binding is reported complete without any write.
            if (echoes.isEmpty()) return@withContext DavDeviceCalendarEchoResult.Complete(
                binding
            )
            val baseline = requireNotNull(
                davCalendarConfirmedSource(
                    binding,
                    resourceId,
                    review.original,
                    review.expectedRemoteVersion
                )
            )
            val payload = DavDeviceCalendarWritePayload(
                source = binding.source,
                localResourceToken = resourceId,
                original = baseline.original,
                participantAddresses = baseline.participantAddresses,
                tombstone = true,
                baselineSchemaVersion = baseline.schemaVersion
            )
            val operation = DavDeviceOperation(
                id = newCalendarRecordId(),
                generation = generation,
                kind = DavDeviceOperationKind.PULL_UPSERT,
                origin = DavDeviceOperationOrigin.USER_CHANGE,
                identityKey = davCalendarResourceKey(resourceId),
                payloadReference = payload.encode(),
                expectedResourceVersion = review.expectedRemoteVersion,
                expectedDeviceRevision = batch.revision
            )
            val projection = loadDavDeviceCalendarWriteProjection(operation, originals)
            val dispatching = operation.copy(
                state = DavDeviceOperationState.DISPATCHING
            )
            // Prepared against a copy that already lists the operation as DISPATCHING; the stored
            // binding is not changed by this call.
            prepareDavDeviceCalendarBatch(
                binding.copy(
                    operations = binding.operations + dispatching
                ),
                dispatching,
                projection,
                batch
            )
            // A null checkpoint returns Blocked before the operation is enqueued or run.
            val checkpoint = checkpoint(binding, operation)
                ?: return@withContext DavDeviceCalendarEchoResult.Blocked(
                    "device.calendar.principal_changed"
                )
            val bridge = DavDeviceBridge(bindings, deviceKey)
            bridge.enqueue(binding, operation)
            val executor = DavDeviceCalendarExecutor(
                originals,
                contents,
                writer,
                checkpoint
            )
            bridge.run(id, operation.id, executor)
            // Re-reads the binding, because the outcome is judged from the stored operation state
            // and not from this local copy.
            outcome(id, operation)
        }
    }

    suspend fun resumePrepared(
        id: String,
        operationId: String
    ): DavDeviceCalendarEchoResult = lock.withLock {
        withContext(Dispatchers.Default) {
            val binding = bindings.get(id) ?: throw DavDeviceBindingChanged()
            // Throws unless exactly one operation has this id.
            val operation = binding.operations.single { item ->
                item.id == operationId
            }
            // Only a PREPARED operation of the current generation can be resumed.
            require(
                binding.source.deviceKey == deviceKey &&
                        binding.phase == DavDevicePhase.ACTIVE &&
                        operation.generation == binding.generation &&
                        operation.state == DavDeviceOperationState.PREPARED &&
                        davCalendarTrackingRequest(binding, operation)
            )
            val checkpoint = checkpoint(binding, operation) ?: return@withContext DavDeviceCalendarEchoResult.Blocked(
                "device.calendar.principal_changed"
            )
            val bridge = DavDeviceBridge(bindings, deviceKey)
            val executor = DavDeviceCalendarExecutor(
                originals,
                contents,
                writer,
                checkpoint
            )
            bridge.run(id, operation.id, executor)
            outcome(id, operation)
        }
    }

    // Returns null when the principal no longer permits DAV-to-device writes
    // or its mailbox addresses differ from the payload's participants.
    private suspend fun checkpoint(
        binding: DavDeviceBinding,
        operation: DavDeviceOperation
    ): (suspend () -> Unit)? {
        val payload = DavDeviceCalendarWritePayload.decode(
            operation.payloadReference
        )
        val identity = source.identity(
            binding.id,
            binding.generation,
            principalReader
        )
        if (!identity.permits(DavDeviceDirection.DAV_TO_DEVICE)) return null
        // Compared as lowercase sets, so letter case, order and duplicates do not count as a
        // principal change.
        if (identity.mailboxAddresses.map(String::lowercase).toSet() !=
            payload.participantAddresses.map(String::lowercase).toSet()
        ) return null
        val inventory = source.inventory(binding.id, binding.generation)
        identity.revalidate()
        inventory.revalidate()
        // The executor gets this closure, so each time it calls it the identity and inventory are
        // checked again, not only once here.
        return {
            identity.revalidate()
            inventory.revalidate()
        }
    }

    private suspend fun outcome(
        id: String,
        operation: DavDeviceOperation
    ): DavDeviceCalendarEchoResult {
        val refreshed = bindings.get(id) ?: throw DavDeviceBindingChanged()
        val current = refreshed.operations.single { item ->
            item.id == operation.id
        }
        // Every state other than CONFIRMED is Blocked, with a fallback key when no error key is
        // stored.
        return if (current.state == DavDeviceOperationState.CONFIRMED)
            DavDeviceCalendarEchoResult.Complete(refreshed)
        else DavDeviceCalendarEchoResult.Blocked(
            refreshed.errorKey.ifEmpty { "device.calendar.unknown_outcome" }
        )
    }

    companion object {
        /**
         * Shared by every instance, so confirm and resumePrepared run one at a time across all
         * bindings and device keys in the process.
         */
        private val lock = Mutex()
    }
}
