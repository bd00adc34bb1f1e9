package de.teltedex.caldavmail.domain

// A stopping binding whose only work is a container creation still in flight (plus container deletions).
fun davDeviceUnfinishedContainerCreation(binding: DavDeviceBinding): Boolean =
    binding.phase == DavDevicePhase.STOPPING &&
        binding.provider == null &&
        !binding.initialSeedComplete &&
        binding.mappings.isEmpty() &&
        binding.calendarKeeps.isEmpty() &&
        binding.operations.any {
            // Requires at least one creation still dispatching; finished creations alone do not
            // count.
            it.kind == DavDeviceOperationKind.CREATE_CONTAINER &&
                it.state == DavDeviceOperationState.DISPATCHING
        } &&
        binding.operations.all {
            // Any other operation kind means real work remains, so the binding is excluded.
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
            // The confirmed deletion must already exist unchanged in before, not be added by this
            // change.
            it.kind == DavDeviceOperationKind.DELETE_CONTAINER &&
                it.generation == after.generation &&
                it.state == DavDeviceOperationState.CONFIRMED &&
                before.operations.any { old -> old == it }
        }
