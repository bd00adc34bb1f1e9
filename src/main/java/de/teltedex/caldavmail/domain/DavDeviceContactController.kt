package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * Runs the contact round of one device address book binding: the device container work, settling
 * of contact writes left in flight, the end of the first copy and the recovery of writes the
 * device did not take. The native contact side is read through [writer]; on the desktop the device
 * bridge reports no address books, so every round stops at [safetyFailure].
 */
class DavDeviceContactController(
    private val bindings: EncryptedDavDeviceBindings,
    private val deviceKey: String,
    private val repository: AddressBookRepository,
    private val gateway: AddressBookGateway,
    private val containers: DavDeviceContainers = defaultDavDeviceContainers(),
    private val writer: DavDeviceContactNativeWriter = defaultDavDeviceContactNativeWriter(),
) {
    private val bridge = DavDeviceBridge(bindings, deviceKey)
    private val executor = DavDeviceContainerExecutor(containers, "DAV Kontakte", 0)

    companion object {
        private val recoveries = MutableStateFlow<Map<String, List<DavDeviceContactRecoveryReview>>>(emptyMap())

        /** Reviews of contact writes the device did not take, per binding id. */
        val recoveryStates: StateFlow<Map<String, List<DavDeviceContactRecoveryReview>>> = recoveries.asStateFlow()
    }

    /** The reason this binding cannot be synchronized safely now, or null. */
    suspend fun safetyFailure(containers: DavDeviceContainers, binding: DavDeviceBinding): Exception? = when {
        binding.source.kind != DavDeviceKind.ADDRESS_BOOK || binding.source.deviceKey != deviceKey ->
            IllegalArgumentException("contacts.source_conflict_changed")
        !containers.supports(DavDeviceKind.ADDRESS_BOOK) || containers.deviceKey != deviceKey ->
            IllegalStateException("device.bridge.unavailable")
        !containers.hasPermission(DavDeviceKind.ADDRESS_BOOK) -> IllegalStateException("dav_device.permission")
        else -> null
    }

    /** One round for the binding; false while work is left that the device has not settled yet. */
    suspend fun synchronize(id: String): Boolean = withContext(Dispatchers.Default) {
        var binding = bindings.get(id) ?: return@withContext true
        safetyFailure(containers, binding)?.let { throw it }
        if (binding.phase == DavDevicePhase.STOPPING) return@withContext recoverStopped(id)
        if (binding.phase == DavDevicePhase.DETACHED) return@withContext true
        // The container comes first: a queued creation runs, one left dispatching is recovered.
        binding.operations.filter { it.kind == DavDeviceOperationKind.CREATE_CONTAINER }.forEach {
            when (it.state) {
                DavDeviceOperationState.PREPARED -> bridge.run(id, it.id, executor)
                DavDeviceOperationState.DISPATCHING -> bridge.recover(id, it.id, executor)
                else -> Unit
            }
        }
        binding = bindings.get(id) ?: return@withContext true
        if (binding.provider == null) return@withContext false
        val inventory = inventory(binding)
        settleDispatching(binding, inventory)
        binding = bindings.get(id) ?: return@withContext true
        publishRecoveries(binding)
        // The first copy ends once every seed operation has settled; the inventory read now is the
        // baseline of later rounds.
        if (binding.phase == DavDevicePhase.SEEDING && davDeviceInitialSeedOperationsSettled(binding)) {
            binding = bridge.finishInitialCopy(binding, inventory(binding).revision)
        }
        binding.phase == DavDevicePhase.ACTIVE && !binding.hasUnsettledContactOperations()
    }

    /** Applies the user's choice for one write the device did not take, then drops its review. */
    suspend fun resolveRecovery(recovery: DavDeviceContactRecoveryReview, choice: DavDeviceContactRecoveryChoice) {
        val binding = requireNotNull(bindings.get(recovery.bindingId))
        val operation = binding.operations.single { it.id == recovery.operation.id }
        // The review must still describe the stored operation; otherwise the user chose on stale data.
        require(operation == recovery.operation) { "contacts.source_conflict_changed" }
        when (choice) {
            // The saved version is written again.
            DavDeviceContactRecoveryChoice.SAVED -> bridge.retry(binding, operation.id)
            // The device keeps its copy; the write is set aside.
            DavDeviceContactRecoveryChoice.DEVICE -> bridge.suspendOperation(binding, operation.id)
            // The source copy is taken into the book and the write is set aside.
            DavDeviceContactRecoveryChoice.SOURCE -> {
                importRecoverySource(recovery)
                bridge.suspendOperation(requireNotNull(bindings.get(binding.id)), operation.id)
            }
        }
        recoveries.value = recoveries.value + (binding.id to recoveries.value[binding.id].orEmpty().filterNot {
            it.operation.id == operation.id
        })
    }

    /** Takes the source card of a recovery into the bound book. */
    suspend fun importRecoverySource(recovery: DavDeviceContactRecoveryReview) {
        val binding = requireNotNull(bindings.get(recovery.bindingId))
        val setup = requireNotNull(binding.contactSetup())
        require(setup.repositoryScope == repository.scope)
        val source = requireNotNull(recovery.source) { "contacts.source_conflict_changed" }
        val book = repository.books().single { it.id == setup.bookId }
        val card = VCardDocument(source.vcard).validate()
        val existing = repository.contacts(book.id).singleOrNull { it.id == recovery.operation.entityKey }
        repository.save(book, existing?.id, card, existing?.card)
    }

    /** Ends an active binding and keeps the device contacts. */
    suspend fun disconnect(binding: DavDeviceBinding, containers: DavDeviceContainers) {
        safetyFailure(containers, binding)?.let { throw it }
        val management = DavDeviceContactManagement(bindings, deviceKey, repository, this, containers)
        val name = binding.nativeAccountName.removeSuffix(" (${binding.id})")
        if (!management.stop(binding.id, DavDeviceStopAction.KEEP, name, false, binding.generation)) {
            throw IllegalStateException("contacts.device_bridge_pending")
        }
    }

    /** Records every editor and replacement intent of the bound book as an operation before a stop. */
    suspend fun restoreStopIntents(id: String) {
        val binding = bindings.get(id) ?: return
        val setup = binding.contactSetup() ?: return
        if (setup.repositoryScope != repository.scope) return
        val book = repository.books().singleOrNull { it.id == setup.bookId } ?: return
        val intents = repository.davDeviceContactEditorIntents(book, id) +
            repository.davDeviceContactReplacementIntents(book, id)
        var current = binding
        intents.filter { intent -> current.operations.none { it.id == intent.id } }.forEach { intent ->
            current = bridge.enqueue(current, intent.copy(state = DavDeviceOperationState.PREPARED))
        }
    }

    /**
     * Settles the contact writes of a stopping binding that were left in flight. False while one
     * of them cannot be decided yet.
     */
    suspend fun recoverStopped(id: String): Boolean {
        val binding = bindings.get(id) ?: return true
        val inFlight = binding.operations.filter {
            it.state == DavDeviceOperationState.DISPATCHING && binding.requiresContactController(it)
        }
        if (inFlight.isEmpty()) return true
        val inventory = runCatching { inventory(binding) }.getOrElse { return false }
        settleDispatching(binding, inventory)
        val after = bindings.get(id) ?: return true
        return after.operations.none { it.state == DavDeviceOperationState.DISPATCHING && after.requiresContactController(it) }
    }

    private suspend fun inventory(binding: DavDeviceBinding): DavDeviceContactInventory =
        readStableDavDeviceContactInventory(
            checkOwner = { if (bindings.get(binding.id)?.generation != binding.generation) throw DavDeviceBindingChanged() },
            capture = { writer.inspect(binding) },
        )

    /**
     * A native row is stamped with the id of the write that produced it. A write in flight whose
     * id no row carries never reached the device and is recorded as not applied; one whose id a
     * row carries reached it and is recorded as confirmed.
     */
    private suspend fun settleDispatching(binding: DavDeviceBinding, inventory: DavDeviceContactInventory) {
        binding.operations.filter {
            it.state == DavDeviceOperationState.DISPATCHING && binding.requiresContactController(it)
        }.forEach { operation ->
            if (inventory.rawContacts.none { it.text("sync3") == operation.id }) {
                recordDavDeviceContactNotApplied(bindings, binding.id, operation)
            } else {
                val current = bindings.get(binding.id) ?: return
                bindings.replace(current, current.copy(revision = current.revision + 1, operations = current.operations.map {
                    if (it == operation) it.copy(state = DavDeviceOperationState.CONFIRMED) else it
                }))
            }
        }
    }

    /** Publishes a review for each write of the bound book the device did not take. */
    private suspend fun publishRecoveries(binding: DavDeviceBinding) {
        val setup = binding.contactSetup() ?: return
        val book = repository.books().singleOrNull { it.id == setup.bookId }
        val sources = book?.source?.let { source -> runCatching { gateway.read(source) }.getOrNull() }
        val contacts = book?.let { repository.contacts(it.id) }.orEmpty()
        val reviews = binding.operations.filter {
            it.state == DavDeviceOperationState.NOT_APPLIED && binding.requiresContactController(it)
        }.map { operation ->
            val saved = contacts.singleOrNull { it.id == operation.entityKey }?.card
            val mapping = binding.mappings.singleOrNull { it.entityKey == operation.entityKey }
            val href = mapping?.resourceId.orEmpty()
            val source = sources?.singleOrNull { it.href == href }
            DavDeviceContactRecoveryReview(
                bindingId = binding.id,
                operation = operation,
                mappingDigest = mapping?.let(::davDeviceContactMappingDigest).orEmpty(),
                recordsDigest = "",
                href = href,
                source = source,
                sourceAvailable = sources != null,
                native = null,
                nativeAvailable = false,
                deviceCard = null,
                deviceProposal = null,
                savedPresent = saved != null,
                saved = saved,
                initial = operation.origin == DavDeviceOperationOrigin.INITIAL_SEED,
                sourceWritable = book?.writable == true,
            )
        }
        recoveries.value = recoveries.value + (binding.id to reviews)
    }
}
