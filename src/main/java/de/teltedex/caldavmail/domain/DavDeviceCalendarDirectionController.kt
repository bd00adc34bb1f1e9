/*
 * Switches a device calendar binding from one sync direction to another, and recovers or resumes
 * that switch. finishPrevious syncs the current direction and then reviews the switch to produce a
 * plan. request, retry, abortUnstarted and requestRollback each do their work inside the bridge's
 * calendarDirectionBarrier. resume drives the generation's configure-calendar operation through an
 * executor and turns every blocker into a coded problem instead of throwing. State is shared
 * through the bindings store, which is read again after each step that can change a binding's
 * operations.
 */
package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs, recovers and resumes a calendar direction switch. */
public class DavDeviceCalendarDirectionController(
    internal val bindings: EncryptedDavDeviceBindings,
    internal val deviceKey: String,
    internal val source: DavDeviceCalendarSourceReader,
    private val originals: CalendarOriginalDocuments,
    internal val contents: DavDeviceCalendarContents = defaultDavDeviceCalendarContents(),
    internal val configuration: DavDeviceCalendarConfiguration = defaultDavDeviceCalendarConfiguration(),
    private val containers: DavDeviceContainers = defaultDavDeviceContainers(),
    private val writer: DavDeviceCalendarWriter = defaultDavDeviceCalendarWriter(),
    internal val principalReader: suspend (AccountDraft, CalendarCollection) -> CalendarPrincipalIdentity = ::readDefaultDavCalendarPrincipal,
    private val remoteFactory: (
        suspend (DavDeviceBinding, DavDeviceOperation) -> DavDeviceCalendarRemote
    )? = null,
) {
    /**
     * Built once per controller from the same bindings store and device key, so every barrier, run
     * and recover in this class goes through one bridge.
     */
    internal val bridge = DavDeviceBridge(bindings, deviceKey)
    /**
     * A fresh review is built on each call from the same collaborators; unlike the sync it gets no
     * writer or remoteFactory.
     */
    private fun review() = DavDeviceCalendarDirectionReview(
        bindings,
        deviceKey,
        source,
        originals,
        contents,
        containers,
        principalReader,
    )

    /** Syncs the previous direction first, then reviews the switch; sync problems are merged into the plan. */
    public suspend fun finishPrevious(
        id: String,
        generation: Long,
        target: DavDeviceDirection,
    ): DavDeviceCalendarDirectionPlan {
        val sync = DavDeviceCalendarSync(
            bindings,
            deviceKey,
            source,
            originals,
            contents,
            writer,
            containers,
            principalReader,
            remoteFactory,
        )
        // The sync runs first so the review sees the state left by the previous direction; sync
        // problems are collected here, not thrown.
        val result = sync.sync(id, generation)
        val plan = review().review(id, generation, target)
        // When the sync reported problems, the plan is rebuilt with both problem lists merged and
        // duplicates removed. Its trailing block throws DavDeviceCalendarDirectionReviewChanged
        // rather than reusing the reviewed plan's block.
        return if (result.problems.isEmpty()) plan
        else DavDeviceCalendarDirectionPlan(
            id,
            generation,
            plan.revision,
            plan.previous,
            target,
            plan.nativeRevision,
            plan.remoteRevision,
            result.problems.plus(plan.problems).distinct(),
        ) { throw DavDeviceCalendarDirectionReviewChanged() }
    }

    /**
     * Runs on the default dispatcher inside the barrier; a request block is built from the plan
     * and this controller and then invoked.
     */
    public suspend fun request(plan: DavDeviceCalendarDirectionPlan): DavDeviceBinding =
        withContext(Dispatchers.Default) {
            bridge.calendarDirectionBarrier { DavDeviceCalendarDirectionRequestBarrierBlock(plan, this@DavDeviceCalendarDirectionController)() }
        }

    /**
     * Fails with code direction_permission if the containers are unsupported, belong to another
     * device key or lack calendar permission; resume reports that as
     * device.calendar.direction.direction_permission. A container that is not ready, or whose
     * provider differs from the binding's, counts as a changed binding.
     */
    internal suspend fun owner(b: DavDeviceBinding) {
        if (
            !containers.supported ||
            containers.deviceKey != deviceKey ||
            !containers.hasPermission(DavDeviceKind.CALENDAR)
        ) {
            throw DavDeviceCalendarProjectionUnsupported("direction_permission")
        }
        val state = containers.inspect(b)
        if (!state.ready || state.provider != b.provider) throw DavDeviceBindingChanged()
    }

    internal suspend fun sourceCheckpoint(b: DavDeviceBinding, op: DavDeviceOperation) {
        owner(b)
        // The payload must describe exactly this binding's transition: same source, previous equal
        // to the current direction, target equal to the pending direction and a non-blank
        // principal URL. A failed require throws IllegalArgumentException, which resume reports as
        // unavailable.
        val p = DavDeviceCalendarDirectionPayload.decode(op.payloadReference)
        require(
            p.source == b.source &&
                p.previous == b.direction &&
                p.target == b.pendingDirection &&
                p.principalUrl.isNotBlank(),
        )
        // A reconnect rollback is checked against its confirmed forward operation only.
        if (p.reconnect != null && p.rollbackOf.isNotEmpty()) {
            // single throws unless exactly one operation carries the referenced id.
            val parent = b.operations.single { it.id == p.rollbackOf }
            val original = DavDeviceCalendarDirectionPayload.decode(parent.payloadReference)
            // The parent must be a confirmed forward configure operation that has a reconnect of
            // its own. The rollback's reconnect must equal one built from the parent's target and
            // previous account keys, in that order.
            require(
                parent.kind == DavDeviceOperationKind.CONFIGURE_CALENDAR &&
                    parent.state == DavDeviceOperationState.CONFIRMED &&
                    original.source == b.source &&
                    original.rollbackOf.isEmpty() &&
                    original.reconnect != null &&
                    p.reconnect == DavCalendarConnectionChange(
                        original.reconnect.targetAccountKey,
                        original.reconnect.previousAccountKey,
                    )
            )
            // A valid reconnect rollback skips the identity, participant and inventory checks
            // below.
            return
        }
        val identity = source.identity(b.id, b.generation, principalReader)
        // The source identity must still permit the target direction and still report the same
        // principal URL as the payload.
        if (!identity.permits(p.target) || identity.principal.principalUrl != p.principalUrl) {
            throw DavDeviceCalendarSourceChanged()
        }
        // Addresses are compared as lower-cased sets, so two spellings that differ only in letter
        // case count as one address.
        val addresses = identity.mailboxAddresses.map { it.lowercase() }.toSet()
        // Each distinct resource id is checked once. A missing confirmed source point fails the
        // check, and so does any difference between the two sets, including a subset.
        b.mappings.map { it.resourceId }.distinct().forEach { href ->
            val point = davCalendarConfirmedSource(b, href) ?: throw DavDeviceCalendarSourceChanged()
            if (point.participantAddresses.map { it.lowercase() }.toSet() != addresses) {
                throw DavDeviceCalendarSourceChanged()
            }
        }
        val remote = source.inventory(b.id, b.generation)
        // The remote inventory revision must equal the one recorded on the operation when it was
        // prepared.
        if (remote.revision != op.expectedRemoteVersion) throw DavDeviceCalendarSourceChanged()
        identity.revalidate()
        remote.revalidate()
    }

    /**
     * Recomputes the revision that the after-inventory would have had under the pre-switch
     * settings. The three keys added on the right of the map plus override the same keys in the
     * calendar row, while events, attendees, reminders and extended properties stay unchanged.
     */
    internal fun beforeRevision(
        b: DavDeviceBinding,
        op: DavDeviceOperation,
        after: DavDeviceCalendarInventory,
    ): String {
        val p = DavDeviceCalendarDirectionPayload.decode(op.payloadReference)
        val values = after.calendar.values + mapOf(
            "calendar_access_level" to p.setup.access(b).toString(),
            "cal_sync2" to p.setup.token(b),
            "cal_sync3" to p.previousMarker,
        )
        val calendar = DavDeviceCalendarRow.of(values)
        return DavDeviceCalendarInventory.create(
            b,
            calendar,
            after.events,
            after.attendees,
            after.reminders,
            after.extendedProperties,
        ).revision
    }

    /**
     * A missing binding throws DavDeviceBindingChanged. A binding of another device, another kind,
     * another phase or another generation fails the require.
     */
    internal suspend fun switching(id: String, generation: Long): DavDeviceBinding {
        val binding = bindings.get(id) ?: throw DavDeviceBindingChanged()
        require(
            binding.source.deviceKey == deviceKey &&
                binding.source.kind == DavDeviceKind.CALENDAR &&
                binding.phase == DavDevicePhase.SWITCHING &&
                binding.generation == generation
        )
        return binding
    }

    /**
     * Expects exactly one CONFIGURE_CALENDAR operation for the binding's current generation; none
     * or several make single throw.
     */
    internal fun op(b: DavDeviceBinding) = b.operations.single {
        it.generation == b.generation && it.kind == DavDeviceOperationKind.CONFIGURE_CALENDAR
    }

    public suspend fun retry(id: String, generation: Long): DavDeviceBinding =
        withContext(Dispatchers.Default) {
            bridge.calendarDirectionBarrier { retrySwitchedOperation(this@DavDeviceCalendarDirectionController, id, generation) }
        }

    public suspend fun abortUnstarted(id: String, generation: Long): DavDeviceBinding =
        withContext(Dispatchers.Default) {
            bridge.calendarDirectionBarrier { AbortUnstartedBinding(this@DavDeviceCalendarDirectionController, id, generation)() }
        }

    public suspend fun requestRollback(id: String, generation: Long): DavDeviceBinding =
        withContext(Dispatchers.Default) {
            // These reads and any recovery run outside the barrier. Only the rollback request
            // itself runs inside it.
            val b = switching(id, generation)
            val forward = op(b)
            // An in-flight forward operation is recovered first, using an executor whose
            // checkpoint does nothing.
            if (forward.state == DavDeviceOperationState.DISPATCHING) {
                DavDeviceCalendarDirectionExecutor(
                    contents,
                    configuration,
                ) { _, _ -> }.also { bridge.recover(id, forward.id, it) }
            }
            bridge.calendarDirectionBarrier { requestRollbackBinding(id, generation) }
        }

    /** Recovers the calendar direction operation of [generation] and reports what still blocks it. */
    public suspend fun resume(id: String, generation: Long): DavDeviceCalendarSyncResult =
        withContext(Dispatchers.Default) {
            // Collects blockers; blocked prefixes each code, so "unavailable" becomes
            // device.calendar.direction.unavailable.
            val problems = ArrayList<DavDeviceCalendarSyncProblem>()

            fun blocked(code: String) {
                problems += DavDeviceCalendarSyncProblem("device.calendar.direction.$code")
            }

            try {
                val b = bindings.get(id) ?: throw DavDeviceBindingChanged()
                require(
                    b.source.deviceKey == deviceKey &&
                        b.source.kind == DavDeviceKind.CALENDAR &&
                        b.generation == generation
                )
                val operation = op(b)
                // A connection review operation stops the resume at once, before any executor
                // runs.
                if (operation.isCalendarConnectionReview()) {
                    blocked("reconciliation_required")
                    return@withContext DavDeviceCalendarSyncResult(b, problems)
                }
                // && binds tighter than ||, so this branch covers any ACTIVE binding, and a
                // DETACHED binding only when its confirmed operation completes in DETACHED. In
                // both cases nothing is run: the operation only has to be confirmed with a target
                // equal to the binding's direction.
                if (
                    b.phase == DavDevicePhase.ACTIVE ||
                    b.phase == DavDevicePhase.DETACHED &&
                    operation.state == DavDeviceOperationState.CONFIRMED &&
                    davCalendarDirectionCompletionPhase(operation) == DavDevicePhase.DETACHED
                ) {
                    require(
                        operation.state == DavDeviceOperationState.CONFIRMED &&
                            DavDeviceCalendarDirectionPayload.decode(operation.payloadReference)
                                .target == b.direction
                    )
                } else {
                    require(b.phase == DavDevicePhase.SWITCHING)
                    // The executor is given sourceCheckpoint as its checkpoint callback.
                    val executor = DavDeviceCalendarDirectionExecutor(
                        contents,
                        configuration,
                        ::sourceCheckpoint,
                    )
                    // PREPARED operations are run and DISPATCHING ones recovered. A CONFIRMED one
                    // needs no action, and any other state waits for an explicit retry.
                    when (operation.state) {
                        DavDeviceOperationState.PREPARED -> bridge.run(id, operation.id, executor)
                        DavDeviceOperationState.DISPATCHING -> bridge.recover(id, operation.id, executor)
                        DavDeviceOperationState.CONFIRMED -> Unit
                        else -> blocked("explicit_retry_required")
                    }
                    // Read again because run or recover may have changed the stored operation
                    // state.
                    val recovered = bindings.get(id) ?: throw DavDeviceBindingChanged()
                    val confirmed = recovered.operations.single { it.id == operation.id }
                    // Still dispatching after recovery means the outcome is unknown; any other
                    // unconfirmed state needs an explicit retry. The same code can be added twice
                    // here, and distinct removes the copy at the end.
                    if (confirmed.state != DavDeviceOperationState.CONFIRMED) {
                        blocked(
                            if (confirmed.state == DavDeviceOperationState.DISPATCHING) {
                                "unknown_outcome"
                            } else {
                                "explicit_retry_required"
                            }
                        )
                    }
                    // The barrier only runs once the operation is confirmed and nothing is
                    // blocked; it checks that the same operation is still the current one for
                    // this generation and finishes the switch.
                    if (problems.isEmpty()) {
                        bridge.calendarDirectionBarrier {
                            require(op(switching(id, generation)).id == confirmed.id)
                            resumeConfirmedBinding(id, generation, confirmed)
                        }
                    }
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that a cancelled coroutine is not reported as a
                // problem.
                throw error
            } catch (changed: DavDeviceBindingChanged) {
                // A changed binding and a changed source both map to source_changed.
                blocked("source_changed")
            } catch (changed: DavDeviceCalendarSourceChanged) {
                blocked("source_changed")
            } catch (changed: DavDeviceCalendarDirectionReviewChanged) {
                blocked("review_changed")
            } catch (error: DavDeviceCalendarProjectionUnsupported) {
                // The exception's own code is used, for example direction_permission from owner.
                blocked(error.code)
            } catch (error: Exception) {
                // Any other failure is reported as unavailable, including failed require checks
                // and single calls that found no match or several matches.
                blocked("unavailable")
            }
            // Read after the try block, so this also runs when an exception was caught. The
            // binding can be null here, in which case no operation problems are added.
            val binding = bindings.get(id)
            // Every dispatching operation of the binding, whatever its generation, adds an
            // unknown_outcome problem that carries its operation id.
            binding?.operations
                ?.filter { it.state == DavDeviceOperationState.DISPATCHING }
                ?.forEach {
                    problems += DavDeviceCalendarSyncProblem(
                        "device.calendar.direction.unknown_outcome",
                        operationId = it.id,
                    )
                }
            DavDeviceCalendarSyncResult(binding, problems.distinct())
        }
}
