/*
 * Runs administrative create and delete operations for a binding's local device container through
 * DavDeviceContainers. execute and resume validate the operation, then perform inspects the
 * container, returns at once if the outcome already holds, otherwise acts and re-inspects to
 * confirm a creation. When the device bridge cannot be used, execute returns NotApplied, resume
 * throws, and inspect throws, because inspect only observes. The top-level predicates recognise a
 * stopping binding whose only pending work is an in-flight creation, and a transition in which a
 * confirmed deletion suspends that creation.
 */
package de.teltedex.caldavmail.domain



// A stopping binding whose only work is a container creation still in flight (plus container deletions).
fun davDeviceUnfinishedContainerCreation(binding: DavDeviceBinding): Boolean =
    binding.phase == DavDevicePhase.STOPPING &&
        binding.provider == null &&
        !binding.initialSeedComplete &&
        binding.mappings.isEmpty() &&
        binding.calendarKeeps.isEmpty() &&
        binding.operations.any {
            // At least one creation must still be dispatching.
            it.kind == DavDeviceOperationKind.CREATE_CONTAINER &&
                it.state == DavDeviceOperationState.DISPATCHING
        } &&
        binding.operations.all {
            // Any operation of another kind makes the binding fail this test.
            it.kind in setOf(
                DavDeviceOperationKind.CREATE_CONTAINER,
                DavDeviceOperationKind.DELETE_CONTAINER,
            )
        }

fun davCalendarUnfinishedContainerCreation(binding: DavDeviceBinding): Boolean =
    binding.source.kind == DavDeviceKind.CALENDAR && davDeviceUnfinishedContainerCreation(binding)

// True when the only change from before to after is suspending the in-flight creation,
// while an already confirmed container deletion of the same generation stays in place.
fun davDeviceContainerDeletionRetiresCreation(
    before: DavDeviceBinding,
    after: DavDeviceBinding,
    operation: DavDeviceOperation,
): Boolean =
    davDeviceUnfinishedContainerCreation(before) &&
        before.stopAction == DavDeviceStopAction.DELETE &&
        before.source == after.source &&
        before.generation == after.generation &&
        after.copy(revision = before.revision, operations = before.operations) == before &&
        after.phase == DavDevicePhase.STOPPING &&
        after.stopAction == DavDeviceStopAction.DELETE &&
        after.provider == null &&
        operation.kind == DavDeviceOperationKind.CREATE_CONTAINER &&
        operation.state == DavDeviceOperationState.DISPATCHING &&
        after.operations.singleOrNull { it.id == operation.id } ==
        operation.copy(state = DavDeviceOperationState.SUSPENDED) &&
        after.operations.any {
            // Equality with an entry of before means the transition did not add or change this
            // deletion.
            it.kind == DavDeviceOperationKind.DELETE_CONTAINER &&
                it.generation == after.generation &&
                it.state == DavDeviceOperationState.CONFIRMED &&
                before.operations.any { old -> old == it }
        }

class DavDeviceContainerExecutor(
    private val containers: DavDeviceContainers,
    private val displayName: String,
    private val color: Int,
) : DavDeviceExecutor {
    /**
     * The secondary constructor replaces this default after the primary init has run, so the
     * displayName check applies to both constructors.
     */
    private var calendarConfiguration: DavDeviceCalendarConfiguration =
        defaultDavDeviceCalendarConfiguration()

    init {
        require(displayName.isNotBlank())
    }

    constructor(
        containers: DavDeviceContainers,
        displayName: String,
        color: Int,
        configuration: DavDeviceCalendarConfiguration,
    ) : this(containers, displayName, color) {
        calendarConfiguration = configuration
    }

    override suspend fun execute(
        binding: DavDeviceBinding,
        operation: DavDeviceOperation,
    ): DavDeviceReceipt {
        validateOperation(binding, operation)
        // The operation is already DISPATCHING, so the check runs on a PREPARED copy to ask
        // whether it could have been dispatched from this binding.
        require(operation.copy(state = DavDeviceOperationState.PREPARED).canDispatch(binding))
        rejection(binding)?.let { reason ->
            return DavDeviceReceipt.NotApplied(reason)
        }
        return perform(binding, operation)
    }

    override suspend fun inspect(
        binding: DavDeviceBinding,
        operation: DavDeviceOperation,
    ): DavDeviceReceipt? {
        validateOperation(binding, operation)
        // Throws rather than returning null, because null from observed already means the outcome
        // is not yet visible.
        rejection(binding)?.let {
            throw IllegalStateException(
                "Der Ausgang der lokalen Geräteoperation kann derzeit nicht geprüft werden.",
            )
        }
        return observed(binding, operation, containers.inspect(binding))
    }

    suspend fun resume(
        binding: DavDeviceBinding,
        operation: DavDeviceOperation,
    ): DavDeviceReceipt {
        validateOperation(binding, operation)
        require(operation.copy(state = DavDeviceOperationState.PREPARED).canDispatch(binding))
        // Unlike execute, an unusable bridge is an error here rather than a NotApplied receipt.
        check(rejection(binding) == null) {
            "Die lokale Geräteoperation kann derzeit nicht sicher fortgesetzt werden."
        }
        return perform(binding, operation)
    }

    private fun setup(
        binding: DavDeviceBinding,
        operation: DavDeviceOperation,
    ): DavDeviceCalendarSetup? {
        val payload = operation.payloadReference
        // An empty payload means no setup; a non-empty payload is allowed only for container
        // creation.
        if (payload.isEmpty()) return null
        require(operation.kind == DavDeviceOperationKind.CREATE_CONTAINER)
        if (binding.source.kind == DavDeviceKind.ADDRESS_BOOK) {
            // Address-book payloads are decoded only to validate them; they carry no calendar setup.
            DavDeviceContactSetup.decode(payload)
            return null
        }
        return DavDeviceCalendarSetup.decode(payload)
    }

    private fun validateOperation(
        binding: DavDeviceBinding,
        operation: DavDeviceOperation,
    ) {
        binding.validate()
        // Uses data equality, so the operation must match the binding's stored entry field for
        // field.
        require(
            binding.operations.contains(operation) &&
                operation.state == DavDeviceOperationState.DISPATCHING,
        )
        require(operation.origin == DavDeviceOperationOrigin.ADMINISTRATION)
        require(
            operation.kind in setOf(
                DavDeviceOperationKind.CREATE_CONTAINER,
                DavDeviceOperationKind.DELETE_CONTAINER,
            ),
        )
    }

    /**
     * The checks run in order and the first failure wins; for example, an unsupported bridge
     * reports unavailable even when the device key also differs.
     */
    private suspend fun rejection(binding: DavDeviceBinding): String? = when {
        !containers.supported -> "device.bridge.unavailable"
        containers.deviceKey != binding.source.deviceKey -> "device.bridge.other_device"
        !containers.hasPermission(binding.source.kind) -> "device.bridge.permission_missing"
        else -> null
    }

    /**
     * Accepts a provider only if it validates for the binding's kind, belongs to the binding's
     * native account name and type, and equals any provider already stored on the binding.
     */
    private fun checkedProvider(
        binding: DavDeviceBinding,
        provider: DavDeviceProvider,
    ): DavDeviceProvider = provider.also {
        it.validate(binding.source.kind)
        require(
            it.accountName == binding.nativeAccountName &&
                it.accountType == binding.source.kind.nativeAccountType,
        )
        binding.provider?.let { stored -> require(it == stored) }
    }

    private suspend fun observed(
        binding: DavDeviceBinding,
        operation: DavDeviceOperation,
        state: DavDeviceContainerState,
    ): DavDeviceReceipt? {
        // Any provider that is present is checked, even for a deletion, so a foreign provider
        // fails the whole call.
        state.provider?.let { checkedProvider(binding, it) }
        return when (operation.kind) {
            DavDeviceOperationKind.CREATE_CONTAINER -> {
                // Not ready means the account, the provider or the configuration is missing.
                if (!state.ready) return null
                val provider = checkedProvider(
                    binding,
                    checkNotNull(state.provider),
                )
                val configuration = setup(binding, operation)
                // If there is a calendar setup, the stored configuration must also match it;
                // otherwise null is returned and perform goes on to create.
                if (configuration != null &&
                    calendarConfiguration.read(binding, provider)?.matches(binding, configuration) != true
                ) return null
                DavDeviceReceipt.ContainerCreated(provider)
            }

            DavDeviceOperationKind.DELETE_CONTAINER -> {
                // A partial state, such as an account without a provider, gives null and is not
                // treated as deleted.
                if (state.absent) DavDeviceReceipt.ContainerAbsent
                else null
            }

            else -> error("Keine lokale Containeroperation.")
        }
    }

    private suspend fun perform(
        binding: DavDeviceBinding,
        operation: DavDeviceOperation,
    ): DavDeviceReceipt {
        val before = containers.inspect(binding)
        // Makes repeated or resumed runs idempotent: an outcome that already holds is returned
        // without touching the device.
        observed(binding, operation, before)?.let { return it }
        when (operation.kind) {
            DavDeviceOperationKind.CREATE_CONTAINER -> {
                val created = checkedProvider(
                    binding,
                    containers.create(binding, displayName, color),
                )
                // A creation must yield the same provider that the earlier inspection already saw.
                before.provider?.let { stored -> require(created == stored) }
                setup(binding, operation)?.let { configuration ->
                    calendarConfiguration.initialize(
                        binding,
                        created,
                        operation,
                        configuration,
                    )
                }
            }

            DavDeviceOperationKind.DELETE_CONTAINER -> {
                // A deletion returns ContainerAbsent without inspecting the container again.
                containers.delete(binding)
                return DavDeviceReceipt.ContainerAbsent
            }

            else -> error("Keine lokale Containeroperation.")
        }
        val after = containers.inspect(binding)
        // If creation or configuration is still incomplete, this throws IllegalStateException
        // instead of returning a receipt.
        return checkNotNull(observed(binding, operation, after)) {
            "Die eigene Kalenderanlage wurde nicht vollständig bestätigt."
        }
    }
}
