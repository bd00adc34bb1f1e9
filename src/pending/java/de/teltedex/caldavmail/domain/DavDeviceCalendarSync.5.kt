package de.teltedex.caldavmail.domain

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class DavDeviceCalendarSync internal constructor(
    private val bindings: EncryptedDavDeviceBindings,
    private val deviceKey: String,
    private val keptNative: DavDeviceCalendarKeptNative,
    private val keepConfirmation: DavDeviceCalendarKeepConfirmation,
    private val confirmedContainers: DavDeviceCalendarConfirmedContainers,
    private val maximumSyncPages: Int,
    private val calendarKeepDispatcher: DavDeviceCalendarKeepDispatcher,
    private val nativeMarker: DavDeviceCalendarNativeMarker,
    private val containerDeleter: DavDeviceCalendarContainerDeleter,
    private val containerChangeNotifier: DavDeviceCalendarContainerChangeNotifier,
    private val disappearedConfirmations: DavDeviceCalendarDisappearedConfirmations,
    private val disappearedConfirmationIssuer: DavDeviceCalendarDisappearedConfirmationIssuer,
    private val pendingRestoreDestruction: DavDeviceCalendarPendingRestoreDestruction,
    private val pendingDestructions: DavDeviceCalendarPendingDestructions,
    private val resourceRetirer: DavDeviceCalendarResourceRetirer,
) {

    suspend fun recoverKept(id: String): List<DavDeviceCalendarSyncProblem> = syncLock.withLock {
        withContext(Dispatchers.Default) {
            val problems = mutableListOf<DavDeviceCalendarSyncProblem>()
            try {
                val binding = requireNotNull(bindings.get(id))
                require(binding.source.deviceKey == deviceKey && binding.source.kind == DavDeviceKind.CALENDAR)
                // Requests are only recovered once the container is ready; otherwise only the
                // readiness problems are returned.
                if (!containerReady(binding, problems)) {
                    return@withContext problems.distinct()
                }
                // The boolean result is ignored here; an unknown outcome is already recorded in
                // problems. Pending checkpoints are not reported from this entry point.
                recoverKeptRequests(id, problems, reportPending = false)
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                problems += problem("sync_unavailable")
            }
            // Duplicate problems, such as a repeated readiness problem, are collapsed.
            problems.distinct()
        }
    }

    // Returns false as soon as a kept request's outcome is still unknown after recovery.
    private suspend fun recoverKeptRequests(
        id: String,
        problems: MutableList<DavDeviceCalendarSyncProblem>,
        reportPending: Boolean = true,
    ): Boolean {
        val binding = requireNotNull(bindings.get(id))
        for (request in binding.calendarKeeps) {
            if (request.state == DavDeviceOperationState.DISPATCHING) {
                keepConfirmation.recover(id, request.id)
            }
            val refreshed = requireNotNull(bindings.get(id))
            // Re-reads the binding after each recovery step because recovery persists new state;
            // the loop's own copy is stale. single throws if the request vanished or duplicated,
            // which ends the whole call as sync_unavailable.
            val current = refreshed.calendarKeeps.single { it.id == request.id }
            val nativeStep = current.nativeStep
            if (nativeStep?.state == DavDeviceOperationState.DISPATCHING) {
                keptNative.recover(id, request.id)
            }
            val afterRecovery = requireNotNull(bindings.get(id))
            val recovered = afterRecovery.calendarKeeps.single { it.id == request.id }
            // If either the keep or its native step is still dispatching, later requests are not
            // attempted so nothing runs on an unknown outcome.
            if (recovered.state == DavDeviceOperationState.DISPATCHING ||
                recovered.nativeStep?.state == DavDeviceOperationState.DISPATCHING) {
                problems += problem("unknown_outcome", request.snapshot.resourceId)
                return false
            }
            if (reportPending && recovered.state != DavDeviceOperationState.CONFIRMED) {
                problems += problem("kept_checkpoint_pending", request.snapshot.resourceId)
            }
        }
        return true
    }

    private companion object {
        /**
         * One mutex for the companion, so every instance shares it and recovery and sync never run
         * concurrently in the process, even for different bindings.
         */
        val syncLock = Mutex()
    }
}
