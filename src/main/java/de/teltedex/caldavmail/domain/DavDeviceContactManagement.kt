/*
 * Stops the link between a device address book binding and a repository address book, then removes
 * the book's CardDAV connection. removeConnection finds the one address-book binding for this
 * repository scope and book, checks it against the caller's expected id and generation, and hands
 * it to stop. stop settles any pending reconnect, then re-reads the binding inside
 * bridge.contentBarrier and requests the stop. After the barrier it recovers container operations
 * still dispatching, retries an unapplied container delete and finishes the stop. Generation
 * checks throughout reject a binding that was replaced between these steps.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DavDeviceContactManagement(
    private val bindings: EncryptedDavDeviceBindings,
    private val deviceKey: String,
    private val repository: AddressBookRepository,
    controller: DavDeviceContactController,
    containers: DavDeviceContainers = defaultDavDeviceContainers(),
) {
    private val bridge = DavDeviceBridge(bindings, deviceKey)
    private val executor = DavDeviceContainerExecutor(containers, "DAV Kontakte", 0)

    suspend fun removeConnection(
        book: AddressBook,
        action: DavDeviceStopAction,
        backupName: String,
        confirmedDeletion: Boolean,
        expectedBinding: DavDeviceBinding?,
    ): Boolean {
        // singleOrNull gives null both when no binding matches and when more than one does.
        val binding = bindings.list(deviceKey).singleOrNull { current ->
            current.source.kind == DavDeviceKind.ADDRESS_BOOK &&
                current.contactSetup()?.let { it.repositoryScope == repository.scope && it.bookId == book.id } == true
        }
        // Passes when both sides are null, so a caller expecting no binding and finding none goes
        // straight to removing the connection.
        require(binding?.id == expectedBinding?.id && binding?.generation == expectedBinding?.generation)
        // Elvis binds tighter than &&, so the CardDAV connection is removed only when stop
        // returned true or there was no binding.
        return binding?.let { bound ->
            stop(bound.id, action, backupName, confirmedDeletion, bound.generation)
        } ?: true && repository.removeCardDavConnection(book)
    }

    private val controller = controller

    suspend fun stop(
        id: String,
        action: DavDeviceStopAction,
        backupName: String,
        confirmedDeletion: Boolean = false,
        expectedGeneration: Long? = null,
    ): Boolean = withContext(Dispatchers.Default) {
        // A binding that no longer exists counts as already stopped.
        var binding = bindings.get(id) ?: return@withContext true
        require(binding.source.deviceKey == deviceKey && binding.source.kind == DavDeviceKind.ADDRESS_BOOK)
        // DELETE is refused unless the caller confirmed the deletion.
        require(action != DavDeviceStopAction.DELETE || confirmedDeletion)
        expectedGeneration?.let { require(binding.generation == it) }
        // A pending reconnect is resumed if its stage was recorded, otherwise cancelled, so the
        // rest works on a settled binding.
        binding.pendingContactConnection()?.let {
            val reconnect = DavDeviceContactReconnect(bindings, deviceKey, repository, defaultAddressBookGateway())
            binding = when {
                repository.hasDavDeviceContactReconnectStage(it.id) -> reconnect.resume(id)
                else -> reconnect.cancel(id)
            }
        }
        // Checked again inside the barrier to detect a binding replaced in between.
        val preservedGeneration = binding.generation
        if (binding.phase == DavDevicePhase.DETACHED && action == DavDeviceStopAction.KEEP) {
            return@withContext true
        }
        if (binding.phase != DavDevicePhase.STOPPING &&
            binding.phase != DavDevicePhase.DETACHED
        ) {
            // Stop intents are restored only for bindings not yet stopping or detached.
            controller.restoreStopIntents(id)
        }
        bridge.contentBarrier {
            binding = requireNotNull(bindings.get(id))
            require(binding.generation == preservedGeneration)
            // A detached binding whose contact source is not yet marked released is verified, then
            // marked released with a revision bump.
            if (binding.phase == DavDevicePhase.DETACHED && !binding.contactSourceReleased) {
                repository.verifyDetachedDavDeviceContactRelease(binding)
                binding = bindings.replace(binding, binding.copy(
                    revision = binding.revision + 1,
                    contactSourceReleased = true,
                ))
            }
            // KEEP becomes DELETE when there is no provider and no container creation is
            // dispatching, e.g. a binding whose container was never created.
            val effective = if (action == DavDeviceStopAction.KEEP && binding.provider == null && binding.operations.none {
                it.kind == DavDeviceOperationKind.CREATE_CONTAINER &&
                    it.state == DavDeviceOperationState.DISPATCHING
            }
            ) DavDeviceStopAction.DELETE
            else action
            // While already stopping, only the same action or a confirmed upgrade from KEEP to
            // DELETE is accepted; the upgrade is stored with a revision bump.
            if (binding.phase == DavDevicePhase.STOPPING) {
                require(binding.stopAction == effective || (
                    confirmedDeletion &&
                        binding.stopAction == DavDeviceStopAction.KEEP &&
                        effective == DavDeviceStopAction.DELETE
                    ))
                if (binding.stopAction == effective) return@contentBarrier
                binding = bindings.replace(binding, binding.copy(
                    revision = binding.revision + 1,
                    stopAction = effective,
                ))
                return@contentBarrier
            }
            val setup = requireNotNull(binding.contactSetup())
            val book = repository.books().singleOrNull { it.id == setup.bookId }
            if (book != null && binding.phase != DavDevicePhase.DETACHED) {
                val durable = repository.davDeviceContactEditorIntents(book, id) +
                    repository.davDeviceContactReplacementIntents(book, id)
                // Every editor and replacement intent must already be recorded as an operation (compared as prepared).
                require(durable.all { intent ->
                    binding.operations.any { it.copy(state = DavDeviceOperationState.PREPARED) == intent }
                })
            }
            binding = bridge.requestStop(binding, effective)
        }
        // Re-read because the barrier may have replaced the binding.
        binding = requireNotNull(bindings.get(id))
        // Create operations caught mid-dispatch are recovered, delete operations resumed; other
        // kinds are left alone.
        binding.operations.filter { it.state == DavDeviceOperationState.DISPATCHING }.forEach {
            when (it.kind) {
                DavDeviceOperationKind.CREATE_CONTAINER -> bridge.recover(id, it.id, executor)
                DavDeviceOperationKind.DELETE_CONTAINER -> bridge.resumeContainer(id, it.id, executor)
                else -> Unit
            }
        }
        // Returns false when the controller cannot recover the stopped binding.
        if (!controller.recoverStopped(id)) return@withContext false
        binding = bindings.get(id) ?: return@withContext true
        // Only a delete of the current generation that was not applied is retried.
        val delete = binding.operations.singleOrNull {
            it.kind == DavDeviceOperationKind.DELETE_CONTAINER &&
                it.generation == binding.generation &&
                it.state == DavDeviceOperationState.NOT_APPLIED
        }
        if (delete != null) bridge.retry(binding, delete.id)
        // The finished binding's contacts are released under the given backup name.
        bridge.finishStop(id, executor) { finished ->
            repository.releaseStoppedDavDeviceContacts(finished, backupName)
        }
    }
}
