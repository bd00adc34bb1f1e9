package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class DavDeviceCalendarEcho(
    private val bindings: EncryptedDavDeviceBindings,
    private val deviceKey: String,
    private val source: DavDeviceCalendarSourceReader,
    private val originals: CalendarOriginalDocuments,
    private val contents: DavDeviceCalendarContents = defaultDavDeviceCalendarContents(),
    private val writer: DavDeviceCalendarWriter = defaultDavDeviceCalendarWriter(),
) {
    private val bridge = DavDeviceBridge(bindings, deviceKey)

    /**
     * Serialised by the shared lock. Calling again for the same push completes without a second
     * write once an echo of it is retained.
     */
    suspend fun acknowledge(bindingId: String, generation: Long, pushOperationId: String): DavDeviceCalendarEchoResult = echoLock.withLock {
        withContext(Dispatchers.Default) {
            var binding = bindings.get(bindingId) ?: throw DavDeviceBindingChanged()
            require(binding.source.deviceKey == deviceKey)
            require(binding.source.kind == DavDeviceKind.CALENDAR)
            require(binding.generation == generation)
            require(binding.phase == DavDevicePhase.ACTIVE)
            // single throws when the id is missing or duplicated, so an unknown push fails instead
            // of being skipped.
            val push = binding.operations.single { it.id == pushOperationId }
            require(push.kind == DavDeviceOperationKind.PUSH_UPSERT)
            require(push.state == DavDeviceOperationState.CONFIRMED)
            val parent = DavDeviceCalendarPushPayload.decode(push.payloadReference)
            require(parent.source == binding.source && parent.result != null)
            // While a reply handoff is pending, nothing is echoed yet.
            if (parent.reply?.handoffPending == true) {
                return@withContext DavDeviceCalendarEchoResult.Blocked("device.calendar.reply_handoff_pending")
            }
            // This check runs before the keep and snapshot checks, so a push already echoed still
            // completes even if those would now block.
            if (binding.operations.any { davCalendarEchoRetained(binding, it) &&
                    DavDeviceCalendarWritePayload.decode(it.payloadReference).pushOperationId == pushOperationId
            }) {
                return@withContext DavDeviceCalendarEchoResult.Complete(binding)
            }
            if (parent.keepRequestId.isNotEmpty()) {
                return@withContext DavDeviceCalendarEchoResult.Blocked("device.calendar.kept_transfer_required")
            }
            if (parent.nativeFields == null) {
                return@withContext DavDeviceCalendarEchoResult.Blocked("device.calendar.echo_snapshot_metadata_missing")
            }
            val existing = binding.operations.filter {
                it.kind == DavDeviceOperationKind.PULL_UPSERT &&
                    DavDeviceCalendarWritePayload.decode(it.payloadReference).pushOperationId == pushOperationId
            }
            val latest = existing.lastOrNull()
            if (latest?.state == DavDeviceOperationState.CONFIRMED) return@withContext outcome(bindingId, latest.id)
            // A rolled-back echo is not resumed; a fresh one is created instead.
            val pending = latest?.takeUnless {
                it.state == DavDeviceOperationState.NOT_APPLIED &&
                    binding.errorKey in setOf("device.calendar.version_changed", "device.calendar.batch_rolled_back")
            }
            // Taken before branching. Only a freshly created echo is run with it; recovery runs
            // without it.
            val checkpoint = source.localCheckpoint(bindingId, generation)
            // An echo left mid-dispatch is recovered, not started again.
            if (pending?.state == DavDeviceOperationState.DISPATCHING) {
                bridge.recover(bindingId, pending.id, DavDeviceCalendarExecutor(originals, contents, writer))
                return@withContext outcome(bindingId, pending.id)
            }
            if (pending != null && pending.state != DavDeviceOperationState.PREPARED) {
                return@withContext DavDeviceCalendarEchoResult.Blocked("device.calendar.echo_explicit_retry")
            }
            val op = if (pending == null) {
                // No other operation may be confirmed, settled or a rolled-back echo of this push.
                require(binding.operations.none {
                    it.state == DavDeviceOperationState.CONFIRMED || davCalendarOperationSettled(binding, it) ||
                        it.state == DavDeviceOperationState.NOT_APPLIED && davCalendarEchoParent(binding, it) != null &&
                            DavDeviceCalendarWritePayload.decode(it.payloadReference).pushOperationId == pushOperationId
                })
                // The inventory is read before the checkpoint, and its revision is stored as the
                // operation's contentRevision.
                val before = contents.inventory(binding)
                checkpoint()
                val payload = DavDeviceCalendarWritePayload(
                    source = binding.source,
                    resourceId = parent.resourceId,
                    result = parent.result,
                    participantAddresses = parent.participantAddresses,
                    pushOperationId = pushOperationId,
                    schemaVersion = parent.schemaVersion,
                )
                DavDeviceOperation(
                    id = newCalendarRecordId(),
                    bindingGeneration = generation,
                    kind = DavDeviceOperationKind.PULL_UPSERT,
                    origin = DavDeviceOperationOrigin.USER_CHANGE,
                    identityKey = davCalendarResourceKey(parent.resourceId),
                    payloadReference = payload.encode(),
                    expectedVersion = parent.resultVersion,
                    contentRevision = before.revision,
                ).also { created -> binding = bridge.enqueue(binding, created) }
            } else pending
            bridge.run(bindingId, op.id, DavDeviceCalendarExecutor(originals, contents, writer, checkpoint))
            outcome(bindingId, op.id)
        }
    }

    suspend fun recover(bindingId: String, operationId: String): DavDeviceCalendarEchoResult = echoLock.withLock {
        withContext(Dispatchers.Default) {
            val binding = bindings.get(bindingId) ?: throw DavDeviceBindingChanged()
            require(binding.source.deviceKey == deviceKey)
            val op = binding.operations.single { it.id == operationId }
            // Only operations whose echo parent resolves may be recovered here.
            require(davCalendarEchoParent(binding, op) != null)
            bridge.recover(bindingId, operationId, DavDeviceCalendarExecutor(originals, contents, writer))
            outcome(bindingId, operationId)
        }
    }

    /**
     * Rereads the binding because run or recover stored a new state. An empty errorKey maps to
     * device.calendar.echo_unknown.
     */
    private suspend fun outcome(id: String, operationId: String): DavDeviceCalendarEchoResult {
        val binding = bindings.get(id) ?: throw DavDeviceBindingChanged()
        val op = binding.operations.single { it.id == operationId }
        return if (op.state == DavDeviceOperationState.CONFIRMED) DavDeviceCalendarEchoResult.Complete(binding) else DavDeviceCalendarEchoResult.Blocked(binding.errorKey.ifEmpty { "device.calendar.echo_unknown" })
    }

    companion object {
        // Shared by all instances so echoes never run concurrently.
        private val echoLock = Mutex()
    }
}
