package de.teltedex.caldavmail.domain

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 0)
class DavDeviceCalendarSync(
    private val bindings: EncryptedDavDeviceBindings,
    private val envelope: EncryptedRecordEnvelope,
    private val clock: Clock,
    private val uuid: UuidProvider,
) {
    private suspend fun confirmed(id: String, op: String, problems: MutableList<DavDeviceCalendarSyncProblem>): Boolean {
        // A binding that vanished between steps aborts the whole sync instead of being reported as
        // a per-item problem.
        val binding = bindings.get(id) ?: throw DavDeviceBindingChanged()
        val operation = binding.operations.single { it.id == op }
        if (operation.state == DavDeviceOperationState.CONFIRMED) return true
        // Any state other than CONFIRMED counts as failure; an empty errorKey falls back to the
        // unknown-outcome key so the problem always carries a reason.
        problems += DavDeviceCalendarSyncProblem(binding.errorKey.ifEmpty { "device.calendar.unknown_outcome" }, op = op)
        return false
    }

    private suspend fun acceptFollowing(
        bindingId: String,
        result: DavCalendarFollowingResult,
        problems: MutableList<DavDeviceCalendarSyncProblem>,
        attempted: MutableSet<String>,
    ): Boolean {
        // Both the old and the new resource count as attempted once the operation is known.
        result.operationId?.let { op ->
            val binding = requireNotNull(bindings.get(bindingId))
            // single throws if the binding holds no operation with this id, or more than one.
            val operation = binding.operations.single { it.id == op }
            DavCalendarFollowingPayload.decode(operation.payloadReference).let {
                attempted += davCalendarResourceKey(it.intent.resourceId)
                attempted += davCalendarResourceKey(it.intent.newResourceId)
            }
        }
        // Completed adds no problem; NotApplied and Pending both record their reason with the
        // operation id, which may be null.
        when (result) {
            is DavCalendarFollowingResult.Completed -> Unit
            is DavCalendarFollowingResult.NotApplied -> problems += DavDeviceCalendarSyncProblem(result.reasonKey, op = result.operationId)
            is DavCalendarFollowingResult.Pending -> problems += DavDeviceCalendarSyncProblem(result.reasonKey, op = result.operationId)
        }
        // Only Completed counts as accepted, so a pending following result is retried or reported
        // rather than treated as done.
        return when (result) {
            is DavCalendarFollowingResult.Completed -> true
            is DavCalendarFollowingResult.NotApplied,
            is DavCalendarFollowingResult.Pending,
            -> false
        }
    }

    private fun accept(result: DavDeviceCalendarPushResult, problems: MutableList<DavDeviceCalendarSyncProblem>): Boolean {
        // Blocked records its reason without resource or operation and returns false; every other
        // result is accepted.
        if (result is DavDeviceCalendarPushResult.Blocked) { problems += DavDeviceCalendarSyncProblem(result.reasonKey); return false }
        return true
    }

    private fun accept(result: DavDeviceCalendarPushDeleteResult, problems: MutableList<DavDeviceCalendarSyncProblem>): Boolean {
        if (result is DavDeviceCalendarPushDeleteResult.Blocked) { problems += DavDeviceCalendarSyncProblem(result.reasonKey); return false }
        return true
    }

    private fun accept(result: DavDeviceCalendarEchoResult, problems: MutableList<DavDeviceCalendarSyncProblem>): Boolean {
        if (result is DavDeviceCalendarEchoResult.Blocked) { problems += DavDeviceCalendarSyncProblem(result.reasonKey); return false }
        return true
    }

    /**
     * The code is prefixed, so "x" becomes the key "device.calendar.x".
     */
    private fun problem(code: String, resource: String? = null, op: String? = null, nativeId: String? = null) =
        DavDeviceCalendarSyncProblem("device.calendar.$code", resource, op, nativeId)

    private class BlockingAbort(val reasonKey: String) : RuntimeException()
    companion object
}
