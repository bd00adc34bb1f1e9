package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Ends device calendar bindings: the stop is recorded first, then the native calendar is kept or deleted. */
class DavDeviceCalendarManagement(
    private val bindings: EncryptedDavDeviceBindings,
    private val deviceKey: String,
    private val containers: DavDeviceContainers = defaultDavDeviceContainers(),
) {
    private val bridge = DavDeviceBridge(bindings, deviceKey)
    private val executor = DavDeviceContainerExecutor(containers, "DAV Kalender", 0xff224466.toInt())

    /** False means work is still pending (or the permission was refused); the caller may retry. */
    suspend fun stop(
        bindingId: String,
        action: DavDeviceStopAction,
        allowPermissionPrompt: Boolean = false,
    ): Boolean = withContext(Dispatchers.Default) {
        var binding = bindings.get(bindingId) ?: return@withContext true
        require(binding.source.deviceKey == deviceKey && binding.source.kind == DavDeviceKind.CALENDAR)
        if (binding.phase == DavDevicePhase.DETACHED && action == DavDeviceStopAction.KEEP) return@withContext true
        // Removing the device calendar needs the calendar permission; it is only asked for when allowed.
        if (action == DavDeviceStopAction.DELETE && !containers.hasPermission(DavDeviceKind.CALENDAR) &&
            !(allowPermissionPrompt && containers.requestPermission(DavDeviceKind.CALENDAR))
        ) return@withContext false
        // KEEP without a provider and without a dispatching container creation has nothing to keep.
        val effective = if (action == DavDeviceStopAction.KEEP && binding.provider == null && binding.operations.none {
                it.kind == DavDeviceOperationKind.CREATE_CONTAINER && it.state == DavDeviceOperationState.DISPATCHING
            }
        ) DavDeviceStopAction.DELETE else action
        bridge.calendarDirectionBarrier {
            binding = requireNotNull(bindings.get(bindingId))
            if (binding.phase != DavDevicePhase.STOPPING) {
                binding = bridge.requestStop(binding, effective)
            } else if (binding.stopAction != effective) {
                // A stop in progress keeps its action; only KEEP may become DELETE.
                require(binding.stopAction == DavDeviceStopAction.KEEP && effective == DavDeviceStopAction.DELETE)
                binding = bindings.replace(binding, binding.copy(revision = binding.revision + 1, stopAction = effective))
            }
        }
        binding = bindings.get(bindingId) ?: return@withContext true
        // Container operations interrupted while dispatching are settled before the stop finishes.
        binding.operations.filter { it.state == DavDeviceOperationState.DISPATCHING }.forEach {
            when (it.kind) {
                DavDeviceOperationKind.CREATE_CONTAINER -> bridge.recover(bindingId, it.id, executor)
                DavDeviceOperationKind.DELETE_CONTAINER -> bridge.resumeContainer(bindingId, it.id, executor)
                else -> Unit
            }
        }
        bridge.finishStop(bindingId, executor)
    }

    /** Stops every calendar binding of the account on this device; true once all of them are stopped. */
    suspend fun stopAccount(
        accountKey: String,
        action: DavDeviceStopAction,
        allowPermissionPrompt: Boolean = false,
    ): Boolean = bindings.list(deviceKey)
        .filter { it.source.kind == DavDeviceKind.CALENDAR && it.calendarConnectionSource().accountKey == accountKey }
        .map { stop(it.id, action, allowPermissionPrompt) }
        .all { it }
}
