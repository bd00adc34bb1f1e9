package de.teltedex.caldavmail.domain

internal class AbortUnstartedBinding(
    private val controller: DavDeviceCalendarDirectionController,
    private val id: String,
    private val generation: Long,
) {
    suspend operator fun invoke(): DavDeviceBinding {
        val binding = controller.switching(id, generation)
        val operation = controller.op(binding)
        // Only a prepared or not-applied operation can be aborted.
        require(operation.state in setOf(DavDeviceOperationState.PREPARED, DavDeviceOperationState.NOT_APPLIED))
        val payload = DavDeviceCalendarDirectionPayload.decode(operation.payloadReference)
        // Rejects rollbacks and payloads not describing this switch: source, previous and target
        // must match the binding.
        require(payload.rollbackOf.isEmpty() && payload.source == binding.source &&
            payload.previous == binding.direction && payload.target == binding.pendingDirection)
        controller.owner(binding)
        val configuration = controller.configuration
        // A binding without a provider fails here.
        val provider = checkNotNull(binding.provider)
        val state = configuration.read(binding, provider) ?: throw DavDeviceCalendarDirectionReviewChanged()
        // The device calendar must still carry the marker recorded before the switch.
        if (!state.matches(binding, payload.setup) || !state.values.containsKey("cal_sync3") ||
            state.values["cal_sync3"] != payload.previousMarker) {
            throw DavDeviceCalendarDirectionReviewChanged()
        }
        val suspended = operation.copy(state = DavDeviceOperationState.SUSPENDED)
        val revision = binding.revision + 1L
        val phase = davCalendarDirectionCompletionPhase(suspended)
        val operations = binding.operations.map { if (it.id == operation.id) suspended else it }
        val next = binding.copy(
            phase = phase,
            revision = revision,
            pendingDirection = null,
            operations = operations,
        )
        // Needs both the old binding and the aborted copy, so it follows next.
        val updated = next.copy(calendarKeeps = davCalendarKeepsAfterDirection(binding, next))
        return controller.bindings.replace(binding, updated)
    }
}
