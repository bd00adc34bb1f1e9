/*
 * Keeps a device binding's list of kept-calendar requests. It can stage a request from a
 * checkpoint or from a presence snapshot, rebuild a checkpoint from a stored request, and withdraw
 * a pending request. Both staging paths and cancel run inside the bridge's calendar direction
 * barrier on Dispatchers.Default. Each writes a copy of the binding with revision raised by one
 * through bindings.replace. The staging paths also re-read the stored binding, and reject the
 * caller's copy if it differs from the stored one.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DavDeviceCalendarKeptRequests(
    private val bindings: EncryptedDavDeviceBindings,
    private val deviceKey: String,
    private val originals: CalendarOriginalDocuments,
) {
    /**
     * Built from the same bindings and deviceKey. Only stage, stagePresence and cancel use it, for
     * the barrier; reopen does not.
     */
    private val bridge = DavDeviceBridge(bindings, deviceKey)

    suspend fun stage(
        expected: DavDeviceBinding,
        checkpoint: DavDeviceCalendarKeptCheckpoint,
        inventory: DavDeviceCalendarInventory,
        resource: CalDavResource,
        reference: CalendarOriginalReference
    ): DavDeviceBinding = withContext(Dispatchers.Default) {
        bridge.calendarDirectionBarrier {
            require(expected.source.deviceKey == deviceKey)
            // A stale caller copy fails here, before the checkpoint builds the request; publish
            // repeats the same check just before writing.
            if (bindings.get(expected.id) != expected) throw DavDeviceBindingChanged()
            val request = checkpoint.request(expected, inventory, resource, reference, originals)
            publish(expected, request)
        }
    }

    internal suspend fun stagePresence(
        expected: DavDeviceBinding,
        snapshot: DavDeviceCalendarKeptSnapshot,
        inventory: DavDeviceCalendarInventory
    ): DavDeviceBinding = withContext(Dispatchers.Default) {
        bridge.calendarDirectionBarrier {
            // Presence staging needs an open calendar connection review and allows at most one
            // keep per resourceId. A second snapshot for the same resource fails with
            // IllegalArgumentException.
            require(
                expected.calendarConnectionReview() != null &&
                    expected.calendarKeeps.none { item -> item.snapshot.resourceId == snapshot.resourceId }
            )
            // The snapshot must match this binding's source, id and generation, the inventory's
            // current calendar encoding and revision, and the current mapping signature; any drift
            // since capture fails.
            require(
                snapshot.source == expected.source &&
                    snapshot.bindingId == expected.id &&
                    snapshot.generation == expected.generation &&
                    snapshot.calendarSignature == inventory.calendar.encode() &&
                    snapshot.localRevision == inventory.revision &&
                    snapshot.commonSignature == davCalendarKeptMappingSignature(expected, snapshot.resourceId)
            )
            loadDavCalendarKeptOriginal(expected, snapshot, originals)
            // Each request gets a new record id. Reminder identities come from the inventory
            // passed in now.
            val request = DavDeviceCalendarKeptRequest(
                id = newCalendarRecordId(),
                snapshot = snapshot,
                nativeReminderIds = captureDavCalendarReminderIdentities(snapshot, inventory),
            )
            publish(expected, request)
        }
    }

    private suspend fun publish(
        expected: DavDeviceBinding,
        request: DavDeviceCalendarKeptRequest
    ): DavDeviceBinding {
        require(expected.source.deviceKey == deviceKey)
        if (bindings.get(expected.id) != expected) throw DavDeviceBindingChanged()
        request.validate(expected)
        // Example: a binding at revision 7 holding two keeps becomes revision 8 holding three,
        // with the new request appended last.
        val next = expected.copy(
            revision = expected.revision + 1L,
            calendarKeeps = expected.calendarKeeps + request
        )
        return bindings.replace(expected, next)
    }

    suspend fun reopen(
        binding: DavDeviceBinding,
        requestId: String,
        inventory: DavDeviceCalendarInventory
    ): DavDeviceCalendarKeptCheckpoint = withContext(Dispatchers.Default) {
        require(binding.source.deviceKey == deviceKey)
        if (bindings.get(binding.id) != binding) throw DavDeviceBindingChanged()
        // single throws when no request, or more than one, has this id.
        val request = binding.calendarKeeps.single { item -> item.id == requestId }
        DavDeviceCalendarKeptCheckpoint.restore(
            snapshot = request.snapshot,
            binding = binding,
            inventory = inventory,
            originals = originals
        )
    }

    suspend fun cancel(
        expected: DavDeviceBinding,
        requestId: String
    ): DavDeviceBinding = withContext(Dispatchers.Default) {
        bridge.calendarDirectionBarrier {
            // Cancel is allowed on ACTIVE bindings or during a connection review. Unlike staging,
            // it does not re-read the stored binding before calling replace.
            require(expected.source.deviceKey == deviceKey && (expected.phase == DavDevicePhase.ACTIVE || expected.calendarConnectionReview() != null))
            require(expected.calendarKeeps.any { item -> item.id == requestId })
            // Requests already dispatching or confirmed can no longer be withdrawn.
            require(
                expected.calendarKeeps.single { item -> item.id == requestId }.state !in
                    setOf(DavDeviceOperationState.DISPATCHING, DavDeviceOperationState.CONFIRMED)
            )
            // filterNot drops every keep carrying requestId.
            val next = expected.copy(
                revision = expected.revision + 1L,
                calendarKeeps = expected.calendarKeeps.filterNot { item -> item.id == requestId }
            )
            bindings.replace(expected, next)
        }
    }
}
