package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

class DavDeviceCalendarSync(
    private val bindings: EncryptedDavDeviceBindings,
) {
    // Runs one calendar sync under the lock, collects the problems found and builds the result.
    suspend fun sync(
        id: String,
        generation: Long,
    ): DavDeviceCalendarSyncResult = syncLock.withLock {
        withContext(Dispatchers.Default) {
            // At most one problem comes from the cycle itself, because the first exception ends
            // it; problems it adds before throwing are kept.
            val problems = buildList {
                try {
                    cycle(id, generation, this)
                } catch (error: CancellationException) {
                    // Cancellation is rethrown before the generic Exception catch below, which
                    // would otherwise turn a cancelled sync into a "sync_unavailable" problem.
                    throw error
                } catch (_: DavDeviceBindingChanged) {
                    add(problem("source_changed"))
                } catch (_: DavDeviceCalendarSourceChanged) {
                    add(problem("source_changed"))
                } catch (error: DavDeviceCalendarProjectionUnsupported) {
                    add(problem("projection.${error.code}"))
                } catch (error: DavDeviceCalendarOriginalUpdateUnsupported) {
                    add(problem("update.${error.code}"))
                } catch (error: DavDeviceCalendarBaselineUnavailable) {
                    add(problem("baseline.${error.code}"))
                } catch (error: DavDeviceCalendarKeptChangesUnavailable) {
                    add(problem("kept.${error.code}"))
                } catch (_: Exception) {
                    add(problem("sync_unavailable"))
                }
            }
            // The binding is read again after the cycle, so the result reflects what the cycle
            // left behind, and it may be null.
            val current = bindings.get(id)
            current?.let { addReplyDeliveryProblems(it, problems) }
            val withoutUnknown = buildList {
                addAll(problems)
                // Operations still DISPATCHING have no known outcome, so each gets its own problem
                // keyed by operation id.
                current?.operations?.filter { it.state == DavDeviceOperationState.DISPATCHING }?.forEach { operation ->
                    add(
                        if (operation.kind == DavDeviceOperationKind.PUSH_FOLLOWING) {
                            DavDeviceCalendarSyncProblem(
                                reason = operation.davCalendarFollowingPendingReason(),
                                operationId = operation.id,
                            )
                        } else {
                            problem("unknown_outcome", operationId = operation.id)
                        },
                    )
                }
                // A keep counts if either it or its native step is still dispatching; the step id
                // is preferred as the operation id when present.
                current?.calendarKeeps?.filter {
                    it.state == DavDeviceOperationState.DISPATCHING
                        || it.nativeStep?.state == DavDeviceOperationState.DISPATCHING
                }?.forEach { keep ->
                    add(
                        problem(
                            "unknown_outcome",
                            resourceId = keep.snapshot.resourceId,
                            operationId = keep.nativeStep?.stepId ?: keep.id,
                        ),
                    )
                }
            }
            // distinct() drops identical problems, such as the same reason reported twice for one
            // operation.
            DavDeviceCalendarSyncResult(current, withoutUnknown.distinct())
        }
    }

    companion object {
        // Shared by all instances so that only one sync runs at a time.
        private val syncLock = Mutex()
    }
}
