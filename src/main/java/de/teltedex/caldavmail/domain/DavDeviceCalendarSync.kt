/*
 * Runs one sync round between a server calendar collection and a device calendar for one binding,
 * and hands each kind of operation to a helper built from the same binding store, source reader,
 * original store and device contents. The public calls, sync and recoverKept, both run under one
 * mutex shared by every instance, on the Default dispatcher, so two rounds never overlap. A round
 * checks the device container and recovers kept requests. It then settles operations left open by
 * an earlier round and claims earlier creations, and after that pushes device changes and pulls
 * server changes as the binding's direction allows. Operations are enqueued on the stored binding
 * before they run. The stored binding is then read again to see whether each one reached
 * CONFIRMED. Failures become problem keys in the result, while cancellation is rethrown.
 */
package de.teltedex.caldavmail.domain

import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * remoteFactory, replyReader and outbox are not kept as properties; they are only passed to the
 * helpers built below.
 */
class DavDeviceCalendarSync(
    private val bindings: EncryptedDavDeviceBindings,
    private val deviceKey: String,
    private val source: DavDeviceCalendarSourceReader,
    private val originals: CalendarOriginalDocuments,
    private val contents: DavDeviceCalendarContents = defaultDavDeviceCalendarContents(),
    private val writer: DavDeviceCalendarWriter = defaultDavDeviceCalendarWriter(),
    private val containers: DavDeviceContainers = defaultDavDeviceContainers(),
    private val principalReader: suspend (AccountDraft, CalendarCollection) -> CalendarPrincipalIdentity =
        ::readDefaultDavCalendarPrincipal,
    remoteFactory: (suspend (DavDeviceBinding, DavDeviceOperation) -> DavDeviceCalendarRemote)? = null,
    private val native: DavDeviceCalendarNativeTransactions = defaultDavDeviceCalendarNativeTransactions(),
    replyReader: AccountCalendarEventReader = defaultCalendarEventReader(),
    outbox: MailOutbox? = null,
) {
    /**
     * Enqueues operations on the stored binding and runs or recovers them with an executor; this
     * class uses it for pull upserts and pull deletes.
     */
    private val bridge = DavDeviceBridge(bindings, deviceKey)

    /**
     * Handles PUSH_UPSERT operations; it is the only helper here that gets replyReader and outbox.
     */
    private val push = DavDeviceCalendarPush(
        bindings = bindings,
        deviceKey = deviceKey,
        source = source,
        originals = originals,
        contents = contents,
        principalReader = principalReader,
        remoteFactory = remoteFactory,
        replyReader = replyReader,
        outbox = outbox,
    )
    /**
     * Handles PUSH_DELETE operations, and it is the only helper that is given the device
     * containers.
     */
    private val pushDelete = DavDeviceCalendarPushDelete(
        bindings = bindings,
        device = deviceKey,
        source = source,
        originals = originals,
        contents = contents,
        transactions = native,
        containers = containers,
        principalReader = principalReader,
        remoteFactory = remoteFactory,
    )

    /**
     * Handles PUSH_CREATE operations and the claim of creations confirmed in earlier rounds.
     */
    private val creation = DavDeviceCalendarCreate(
        bindings = bindings,
        device = deviceKey,
        source = source,
        originals = originals,
        contents = contents,
        writer = writer,
        principalReader = principalReader,
        remoteFactory = remoteFactory,
    )

    /**
     * Acknowledges confirmed pushes back on the device and recovers PULL_UPSERT operations that
     * have an echo parent.
     */
    private val echo = DavDeviceCalendarEcho(
        bindings = bindings,
        deviceKey = deviceKey,
        source = source,
        originals = originals,
        contents = contents,
        writer = writer,
    )

    /**
     * Confirms and resumes tracking-only changes, where rows are marked as changed but their
     * content is not.
     */
    private val tracking = DavDeviceCalendarTracking(
        bindings = bindings,
        deviceKey = deviceKey,
        source = source,
        originals = originals,
        contents = contents,
        writer = writer,
        principalReader = principalReader,
    )

    /**
     * Recovers the native step of a kept request when that step is still DISPATCHING.
     */
    private val keptNative = DavDeviceCalendarKeptNative(
        bindings = bindings,
        deviceKey = deviceKey,
        source = source,
        originals = originals,
        contents = contents,
        nativeTransactions = native,
    )
    /**
     * Starts and resumes PUSH_FOLLOWING operations, which involve both an old and a new resource
     * id.
     */
    private val following = DavDeviceCalendarFollowing(
        bindings = bindings,
        device = deviceKey,
        source = source,
        originals = originals,
        contents = contents,
        native = native,
        remoteFactory = remoteFactory,
        principalReader = principalReader,
    )
    /**
     * Unlike creation, echo and tracking, this helper writes through an adapter over originals and
     * the native transactions rather than the plain writer.
     */
    private val keepConfirmation = DavDeviceCalendarKeepConfirmation(
        bindings = bindings,
        deviceKey = deviceKey,
        source = source,
        originals = originals,
        contents = contents,
        writer = DavDeviceCalendarKeepWriterAdapter(originals, native),
    )

    /**
     * Builds a new delete executor on each call and passes validateDeleteSource as its check for
     * the binding and operation it handles.
     */
    private fun deletion() = DavDeviceCalendarDeleteExecutor(originals, contents, native) { binding, operation ->
        validateDeleteSource(binding, operation)
    }

    /**
     * Throws DavDeviceCalendarSourceChanged in several cases: the source no longer allows
     * server-to-device writes, the participants differ from the mailboxes, the server revision
     * moved, or the resource is listed again. The binding itself is checked both first and last.
     */
    internal suspend fun validateDeleteSource(binding: DavDeviceBinding, operation: DavDeviceOperation) {
        current(binding.id, operation.generation)
        val payload = DavDeviceCalendarDeletePayload.decode(operation.payloadReference)
        val identity = source.identity(binding.id, operation.generation, principalReader)
        val kept = davCalendarKeptPullDeleteRequest(binding, operation)
        // Participants come from the kept request's snapshot when this delete came from a kept
        // pull, and otherwise from the confirmed source; requireNotNull throws when neither
        // exists.
        val allowed = kept?.snapshot?.participants ?: run {
            val confirmed = davCalendarConfirmedSource(binding, payload.resourceId, payload.original)
            requireNotNull(confirmed).participantAddresses
        }
        if (!identity.permits(DavDeviceDirection.DAV_TO_DEVICE)) throw DavDeviceCalendarSourceChanged()
        // The comparison ignores case, order and duplicates. For example, {"Ann"} against {"ann",
        // "ann"} passes, but {"Ann"} against {"ann", "bob"} throws.
        if (allowed.map { it.lowercase() }.toSet() != identity.mailboxAddresses.map { it.lowercase() }.toSet()) {
            throw DavDeviceCalendarSourceChanged()
        }
        val inventory = source.inventory(binding.id, operation.generation)
        // The revision must equal the inventory revision that pullDeletion stored as
        // expectedRemoteVersion when it created the operation.
        if (inventory.revision != operation.expectedRemoteVersion) throw DavDeviceCalendarSourceChanged()
        // If the resource to delete is still listed, the server has it again, so the delete must
        // not run; member identities within the collection are compared rather than raw strings.
        if (inventory.resources.any {
                davDeviceCalendarMemberIdentity(binding.source.collectionId, it.href) ==
                    davDeviceCalendarMemberIdentity(binding.source.collectionId, payload.resourceId)
            }
        ) {
            throw DavDeviceCalendarSourceChanged()
        }
        // The reads are revalidated only after every check has passed, and the binding is checked
        // again at the end so a change made during the checks is caught.
        identity.revalidate()
        inventory.revalidate()
        current(binding.id, operation.generation)
    }

     /**
      * Deletes on the device a mapped resource that the server no longer lists. The deletion is
      * prepared, queued and run through the bridge, and the result is true only if the stored
      * operation ends up CONFIRMED.
      */
     private suspend fun pullDeletion(
  binding: DavDeviceBinding,resourceId: String,before: DavDeviceCalendarInventory,identity: DavDeviceCalendarIdentity,
  inventory: DavDeviceCalendarSourceInventory,problems: MutableList<DavDeviceCalendarSyncProblem>,kept: DavDeviceCalendarKeptRequest? = null,
 ): Boolean{
   // At least one mapping for the resource is required, and its original must not be null; first()
   // and checkNotNull throw otherwise.
   val mappings = binding.mappings.filter{it.resourceId == resourceId}
   val original = checkNotNull(mappings.first().original)
   // The payload holds the encoded device calendar from before the delete, plus the kept request
   // id and push version, which are empty strings without a kept request. It also holds the kept
   // remote original, or the mapping's original when there is none.
   val payload = DavDeviceCalendarDeletePayload(
    binding.source,resourceId,original,mappings,before.calendar.encode(),kept?.id.orEmpty(),kept?.let(::davCalendarKeepPushVersion).orEmpty(),
    kept?.snapshot?.remoteOriginal ?: original)
   // expectedRemoteVersion is the server inventory revision, which validateDeleteSource compares
   // later, and expectedProviderVersion is the device revision read before the delete.
   val op = DavDeviceOperation(newCalendarRecordId(),binding.generation,DavDeviceOperationKind.PULL_DELETE,DavDeviceOperationOrigin.USER_CHANGE,davCalendarResourceKey(resourceId),payload.encode(),
    inventory.revision,before.revision)
   // The device deletion is prepared against a copy of the binding that already holds the
   // operation as DISPATCHING; the unchanged binding and operation are what get enqueued below.
   val started = op.copy(state=DavDeviceOperationState.DISPATCHING)
   val bound = binding.copy(operations = binding.operations + started)
   prepareDavDeviceCalendarDelete(bound,started,before,originals)
   identity.revalidate()
   inventory.revalidate()
   bridge.enqueue(binding,op)
   bridge.run(binding.id,op.id,deletion())
   // The Boolean result tells whether the delete was confirmed; on failure confirmed has already
   // added the problem.
   return confirmed(binding.id,op.id,problems)
  }
 // Throws DavDeviceBindingChanged unless the stored binding is still the active, seeded calendar binding of this device and generation.
 private suspend fun current(id: String,gen: Long) = bindings.get(id).takeIf{it != null && it.source.deviceKey == deviceKey &&
  it.source.kind == DavDeviceKind.CALENDAR && it.generation == gen && it.phase == DavDevicePhase.ACTIVE && it.initialSeedComplete} ?: throw DavDeviceBindingChanged()

    // Runs one calendar sync under the lock, collects the problems found and builds the result.
    suspend fun sync(
        id: String,
        generation: Long,
    ): DavDeviceCalendarSyncResult = syncLock.withLock {
        // Every exception from the round except cancellation is turned into a problem here, so
        // sync itself only throws when cancelled.
        withContext(Dispatchers.Default) {
            val problems = mutableListOf<DavDeviceCalendarSyncProblem>().apply {
                try {
                    cycle(id, generation, this)
                } catch (error: CancellationException) {
                    // Cancellation is rethrown so the coroutine stops, instead of being reported
                    // as a failed sync.
                    throw error
                } catch (_: DavDeviceBindingChanged) {
                    add(problem("source_changed"))
                } catch (_: DavDeviceCalendarSourceChanged) {
                    add(problem("source_changed"))
                } catch (error: DavDeviceCalendarProjectionUnsupported) {
                    // The exception's code is appended to the key prefix; a code of "rrule", for
                    // example, becomes "device.calendar.projection.rrule".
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
            // The binding is read again after the round so the result shows what is stored now; if
            // it is gone, the reply and open-operation checks are skipped and the result holds
            // null.
            val current = bindings.get(id)
            current?.let { addReplyDeliveryProblems(it, problems) }
            val withoutUnknown = buildList {
                addAll(problems)
                // Any operation still DISPATCHING after the round has an unknown outcome;
                // following operations report their own pending reason instead.
                current?.operations?.filter { it.state == DavDeviceOperationState.DISPATCHING }?.forEach { operation ->
                    add(
                        if (operation.kind == DavDeviceOperationKind.PUSH_FOLLOWING) {
                            DavDeviceCalendarSyncProblem(
                                reasonKey = davCalendarFollowingPendingReason(operation),
                                operationId = operation.id,
                            )
                        } else {
                            problem("unknown_outcome", op = operation.id)
                        },
                    )
                }
                // A keep counts as open when either it or its native step is still DISPATCHING;
                // the native step id is reported when there is one, otherwise the keep id.
                current?.calendarKeeps?.filter {
                    it.state == DavDeviceOperationState.DISPATCHING
                        || it.nativeStep?.state == DavDeviceOperationState.DISPATCHING
                }?.forEach { keep ->
                    add(
                        problem(
                            "unknown_outcome",
                            resource = keep.snapshot.resourceId,
                            op = keep.nativeStep?.stepId ?: keep.id,
                        ),
                    )
                }
            }
            // distinct uses the problem type's equals, so a problem added both in the round and
            // here appears once.
            DavDeviceCalendarSyncResult(current, withoutUnknown.distinct())
        }
    }

    companion object {
        // Shared by all instances so that only one sync runs at a time.
        private val syncLock = Mutex()
    }

    // Reports confirmed server-delivered replies whose organizer delivery failed or could not be checked.
    private suspend fun addReplyDeliveryProblems(
        binding: DavDeviceBinding,
        problems: MutableList<DavDeviceCalendarSyncProblem>,
    ) {
        // Only confirmed PUSH_UPSERT operations whose payload decodes and carries a reply are
        // kept; payloads that fail to decode are dropped through runCatching and the result is
        // grouped by resource.
        val replyPushes = binding.operations
            .filter { operation ->
                operation.kind == DavDeviceOperationKind.PUSH_UPSERT &&
                    operation.state == DavDeviceOperationState.CONFIRMED
            }
            .mapNotNull { operation ->
                runCatching {
                    DavDeviceCalendarPushPayload.decode(operation.payloadReference)
                }.getOrNull()
                    ?.takeIf { payload -> payload.reply != null }
                    ?.let { payload -> operation to payload }
            }
            .groupBy { push -> push.second.resourceId }

        // The last entry of each group, which is the latest in operations order, is the only one
        // checked per resource.
        replyPushes.forEach { (resourceId, pushes) ->
            val (operation, payload) = pushes.last()
            // The reply is non-null because of the takeIf filter above.
            val reply = payload.reply!!
            if (reply.agent != DavCalendarReplyAgent.SERVER) {
                return@forEach
            }

            // singleOrNull also yields null when two or more confirmed keeps match, which then
            // takes the non-keep path below.
            val keep = binding.calendarKeeps.singleOrNull { kept ->
                kept.snapshot.resourceId == resourceId &&
                    kept.state == DavDeviceOperationState.CONFIRMED
            }
            // A confirmed keep whose snapshot shows the resource as absent on the server leaves
            // nothing to check.
            if (keep != null && keep.snapshot?.remotePresent == false) {
                return@forEach
            }
            // This starts as the one original shared by the resource's mappings, and is null when
            // there is none or when there are several distinct ones.
            var evidence = binding.mappings
                .filter { mapping -> mapping.resourceId == resourceId }
                .mapNotNull { mapping -> mapping.original }
                .distinct()
                .singleOrNull()
            // A push still awaiting its echo is checked against its own result; otherwise the
            // keep's remote original is preferred, then the mapping's original. A resource with
            // none of these is skipped.
            evidence = when {
                davCalendarPushNeedsEcho(binding, operation) -> {
                    payload.result ?: return@forEach
                }
                keep != null -> keep.snapshot?.remoteOriginal ?: evidence ?: return@forEach
                else -> evidence ?: return@forEach
            }

            // A load or parse failure adds reply_status_unavailable for this resource only, and
            // the loop goes on with the others.
            try {
                val loaded = originals.load(evidence)
                if (davCalendarOrganizerDeliveryFailed(loaded.text, reply.actor)) {
                    problems += problem(
                        "reply_delivery_failed",
                        resourceId,
                        operation.id,
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                problems += problem(
                    "reply_status_unavailable",
                    resourceId,
                    operation.id,
                )
            }
        }
    }

    /**
     * Checks run in order and the first failure adds exactly one problem; for example, a missing
     * calendar permission gives "device.calendar.permission_required" and stops there.
     */
    private suspend fun containerReady(
        binding: DavDeviceBinding,
        problems: MutableList<DavDeviceCalendarSyncProblem>,
    ): Boolean {
        if (!containers.supported || containers.deviceKey != deviceKey) {
            problems += problem("device_unavailable")
            return false
        }
        if (!containers.hasPermission(DavDeviceKind.CALENDAR)) {
            problems += problem("permission_required")
            return false
        }
        val current = containers.inspect(binding)
        // The container must be ready and still belong to the provider recorded on the binding.
        if (!current.ready || current.provider != binding.provider) {
            problems += problem("container_changed")
            return false
        }
        return true
    }

    /**
     * Runs only the kept-request recovery, under the same lock as sync, and does not report
     * pending checkpoints.
     */
    suspend fun recoverKept(id: String): List<DavDeviceCalendarSyncProblem> = syncLock.withLock {
        withContext(Dispatchers.Default) {
            val problems = mutableListOf<DavDeviceCalendarSyncProblem>()
            try {
                // A missing binding or a foreign device or kind throws here, and the catch below
                // reports that as sync_unavailable.
                val binding = requireNotNull(bindings.get(id))
                require(binding.source.deviceKey == deviceKey && binding.source.kind == DavDeviceKind.CALENDAR)
                if (!containerReady(binding, problems)) {
                    // Returns from the withContext block, so recovery is skipped when the
                    // container is not ready.
                    return@withContext problems.distinct()
                }
                recoverKeptRequests(id, problems, reportPending = false)
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                problems += problem("sync_unavailable")
            }
            problems.distinct()
        }
    }

    // Returns false as soon as a kept request's outcome is still unknown after recovery.
    private suspend fun recoverKeptRequests(
        id: String,
        problems: MutableList<DavDeviceCalendarSyncProblem>,
        reportPending: Boolean = true,
    ): Boolean {
        // The binding is read again after every recover call because those calls change the stored
        // binding; the first snapshot only supplies request ids and resource ids.
        val binding = requireNotNull(bindings.get(id))
        for (request in binding.calendarKeeps) {
            if (request.state == DavDeviceOperationState.DISPATCHING) {
                keepConfirmation.recover(id, request.id)
            }
            val refreshed = requireNotNull(bindings.get(id))
            // single throws when the keep has vanished or appears twice, and that ends the whole
            // round.
            val current = refreshed.calendarKeeps.single { it.id == request.id }
            val nativeStep = current.nativeStep
            if (nativeStep?.state == DavDeviceOperationState.DISPATCHING) {
                keptNative.recover(id, request.id)
            }
            val afterRecovery = requireNotNull(bindings.get(id))
            val recovered = afterRecovery.calendarKeeps.single { it.id == request.id }
            // The loop stops at the first keep still in flight, so later keeps are not looked at
            // in this round.
            if (recovered.state == DavDeviceOperationState.DISPATCHING ||
                recovered.nativeStep?.state == DavDeviceOperationState.DISPATCHING) {
                problems += problem("unknown_outcome", request.snapshot.resourceId)
                return false
            }
            // Keeps that finished without being CONFIRMED are reported only when reportPending is
            // set; recoverKept passes false.
            if (reportPending && recovered.state != DavDeviceOperationState.CONFIRMED) {
                problems += problem("kept_checkpoint_pending", request.snapshot.resourceId)
            }
        }
        return true
    }


    /**
     * Returns true only if the stored operation is CONFIRMED. Otherwise the binding's errorKey is
     * used as the problem key, or "device.calendar.unknown_outcome" when errorKey is empty; a
     * missing binding throws DavDeviceBindingChanged.
     */
    private suspend fun confirmed(id: String, op: String, problems: MutableList<DavDeviceCalendarSyncProblem>): Boolean {
        val binding = bindings.get(id) ?: throw DavDeviceBindingChanged()
        val operation = binding.operations.single { it.id == op }
        if (operation.state == DavDeviceOperationState.CONFIRMED) return true
        problems += DavDeviceCalendarSyncProblem(binding.errorKey.ifEmpty { "device.calendar.unknown_outcome" }, operationId = op)
        return false
    }

    /**
     * Records the problem for a following result and returns true only for Completed, which lets
     * settleOpen go on.
     */
    private suspend fun acceptFollowing(
        bindingId: String,
        result: DavCalendarFollowingResult,
        problems: MutableList<DavDeviceCalendarSyncProblem>,
        attempted: MutableSet<String>,
    ): Boolean {
        // Both the old and the new resource count as attempted once the operation is known.
        result.operationId?.let { op ->
            val binding = requireNotNull(bindings.get(bindingId))
            // The payload decoded here gives both resource ids of the split.
            val operation = binding.operations.single { it.id == op }
            DavCalendarFollowingPayload.decode(operation.payloadReference).let {
                attempted += davCalendarResourceKey(it.intent.resourceId)
                attempted += davCalendarResourceKey(it.intent.newResourceId)
            }
        }
        when (result) {
            is DavCalendarFollowingResult.Completed -> Unit
            is DavCalendarFollowingResult.NotApplied -> problems += DavDeviceCalendarSyncProblem(result.reasonKey, operationId = result.operationId)
            is DavCalendarFollowingResult.Pending -> problems += DavDeviceCalendarSyncProblem(result.reasonKey, operationId = result.operationId)
        }
        return when (result) {
            is DavCalendarFollowingResult.Completed -> true
            is DavCalendarFollowingResult.NotApplied,
            is DavCalendarFollowingResult.Pending,
            -> false
        }
    }

    /**
     * Only Blocked adds a problem, using its reason key unchanged without a prefix, and returns
     * false; every other result counts as settled.
     */
    private fun accept(result: DavDeviceCalendarPushResult, problems: MutableList<DavDeviceCalendarSyncProblem>): Boolean {
        if (result is DavDeviceCalendarPushResult.Blocked) { problems += DavDeviceCalendarSyncProblem(result.reasonKey); return false }
        return true
    }

    /**
     * Same rule for delete pushes: Blocked adds its reason key and returns false.
     */
    private fun accept(result: DavDeviceCalendarPushDeleteResult, problems: MutableList<DavDeviceCalendarSyncProblem>): Boolean {
        if (result is DavDeviceCalendarPushDeleteResult.Blocked) { problems += DavDeviceCalendarSyncProblem(result.reasonKey); return false }
        return true
    }

    /**
     * Same rule for echo results.
     */
    private fun accept(result: DavDeviceCalendarEchoResult, problems: MutableList<DavDeviceCalendarSyncProblem>): Boolean {
        if (result is DavDeviceCalendarEchoResult.Blocked) { problems += DavDeviceCalendarSyncProblem(result.reasonKey); return false }
        return true
    }

    /**
     * Prefixes the code with "device.calendar."; for example, problem("create_pending", nativeId =
     * "42") gives the key "device.calendar.create_pending" with native id "42".
     */
    private fun problem(code: String, resource: String? = null, op: String? = null, nativeId: String? = null) =
        DavDeviceCalendarSyncProblem("device.calendar.$code", resource, op, nativeId)

    /**
     * Ends a round from any depth with a reason key; cycle catches it, so it never reaches the
     * catch-all in sync.
     */
    private class BlockingAbort(val reasonKey: String) : RuntimeException()

    /**
     * One sync round: what an earlier round left open is settled first, then the device's changes
     * go to the server and the server's changes to the device, each only in the binding's
     * direction. A step that cannot go on ends the round with its reason.
     */
    private suspend fun cycle(id: String, generation: Long, problems: MutableList<DavDeviceCalendarSyncProblem>) {
        try {
            val binding = current(id, generation)
            if (!containerReady(binding, problems)) return
            // A kept request whose outcome is still unknown stops the round before anything else
            // runs.
            if (!recoverKeptRequests(id, problems)) return
            settleOpen(id, generation, problems)
            // Creations confirmed earlier are claimed before new device rows are looked at.
            if (!creation.claimKnown(id)) throw BlockingAbort("device.calendar.create_claim_pending")
            // Shared by the push and pull steps, so a resource handled while pushing in this round
            // is not pulled in the same round.
            val attempted = mutableSetOf<String>()
            // Pushing is skipped only for DAV_TO_DEVICE, and pulling only for DEVICE_TO_DAV.
            if (binding.direction != DavDeviceDirection.DAV_TO_DEVICE) pushLocal(id, generation, problems, attempted)
            if (binding.direction != DavDeviceDirection.DEVICE_TO_DAV) pullRemote(id, generation, problems, attempted)
        } catch (abort: BlockingAbort) {
            problems += DavDeviceCalendarSyncProblem(abort.reasonKey)
        }
    }

    // Drives the operations an interrupted round left prepared or dispatching, oldest first.
    private suspend fun settleOpen(id: String, generation: Long, problems: MutableList<DavDeviceCalendarSyncProblem>) {
        // The list is taken from one snapshot and keeps only this generation's PREPARED or
        // DISPATCHING operations that are not already settled.
        val open = current(id, generation).let { b ->
            b.operations.filter {
                it.generation == generation && !davCalendarOperationSettled(b, it) &&
                    (it.state == DavDeviceOperationState.PREPARED || it.state == DavDeviceOperationState.DISPATCHING)
            }
        }
        val attempted = mutableSetOf<String>()
        for (op in open) {
            // Reading the binding again on each pass throws DavDeviceBindingChanged if it stopped
            // being the active binding in the meantime.
            val b = current(id, generation)
            // Operations left DISPATCHING are recovered because their outcome is unknown, while
            // PREPARED ones are resumed or run from the start.
            val dispatching = op.state == DavDeviceOperationState.DISPATCHING
            val settled = when (op.kind) {
                DavDeviceOperationKind.PUSH_UPSERT ->
                    accept(if (dispatching) push.recover(id, op.id) else push.resumePrepared(id, op.id), problems)
                DavDeviceOperationKind.PUSH_DELETE ->
                    accept(if (dispatching) pushDelete.recover(id, op.id) else pushDelete.resume(id, op.id), problems)
                DavDeviceOperationKind.PUSH_CREATE ->
                    if (dispatching) creation.recover(id, op.id) else creation.resumePrepared(id, op.id)
                DavDeviceOperationKind.PUSH_FOLLOWING ->
                    following.resume(id, op.id)?.let { acceptFollowing(id, it, problems, attempted) } ?: true
                DavDeviceOperationKind.PULL_UPSERT -> when {
                    // Dispatching echo writes go back to the echo helper, prepared tracking-only
                    // writes go to tracking, and every other pull upsert is recovered or run with
                    // a plain executor.
                    davCalendarEchoParent(b, op) != null && dispatching -> accept(echo.recover(id, op.id), problems)
                    DavDeviceCalendarWritePayload.decode(op.payloadReference).trackingOnly && !dispatching ->
                        accept(tracking.resumePrepared(id, op.id), problems)
                    else -> {
                        val executor = DavDeviceCalendarExecutor(originals, contents, writer)
                        if (dispatching) bridge.recover(id, op.id, executor) else bridge.run(id, op.id, executor)
                        confirmed(id, op.id, problems)
                    }
                }
                DavDeviceOperationKind.PULL_DELETE -> {
                    // The delete executor from deletion() checks the source again through
                    // validateDeleteSource.
                    if (dispatching) bridge.recover(id, op.id, deletion()) else bridge.run(id, op.id, deletion())
                    confirmed(id, op.id, problems)
                }
                // Direction changes and administration run through their own controllers.
                else -> true
            }
            // Later operations may build on this one, so the round stops at the first open one.
            if (!settled) throw BlockingAbort("device.calendar.pending_operation")
        }
        // Confirmed pushes whose result has not come back to the device yet are echoed first.
        current(id, generation).let { b ->
            b.operations.filter {
                // Pushes tied to a keep request, meaning those with a non-empty keepRequestId, are
                // left out here.
                it.kind == DavDeviceOperationKind.PUSH_UPSERT && it.state == DavDeviceOperationState.CONFIRMED &&
                    davCalendarPushNeedsEcho(b, it) && DavDeviceCalendarPushPayload.decode(it.payloadReference).keepRequestId.isEmpty()
            }
        }.forEach { accept(echo.acknowledge(id, generation, it.id), problems) }
    }

    // Each mapped resource is offered to the following split first, then to a delete or an
    // update; device rows that belong to no resource become creations.
    private suspend fun pushLocal(
        id: String,
        generation: Long,
        problems: MutableList<DavDeviceCalendarSyncProblem>,
        attempted: MutableSet<String>,
    ) {
        // Resource ids come from one snapshot; each pass re-reads the binding and skips resources
        // already attempted, kept, or no longer mapped.
        val resources = current(id, generation).mappings.map { it.resourceId }.distinct()
        for (resourceId in resources) {
            val b = current(id, generation)
            if (davCalendarResourceKey(resourceId) in attempted || b.keepsCalendarResource(resourceId) ||
                b.mappings.none { it.resourceId == resourceId }
            ) continue
            // A non-null result means the following helper took the resource, and acceptFollowing
            // marks both its ids as attempted.
            following.start(id, generation, resourceId)?.let {
                acceptFollowing(id, it, problems, attempted)
                continue
            }
            // The resource is marked before it is reviewed, so the pull step skips it even when
            // the push below is blocked.
            attempted += davCalendarResourceKey(resourceId)
            val review = reviewDavDeviceCalendarLocalResource(b, resourceId, contents.inventory(b), originals)
            if (!review.hasChanges) {
                // Rows marked changed without a change of content only need their tracking confirmed.
                if (review.events.any { it.trackingOnly }) accept(tracking.confirm(id, generation, resourceId), problems)
                continue
            }
            if (review.resourceDeleted) {
                accept(pushDelete.push(id, generation, resourceId), problems)
                continue
            }
            // A push that is waiting for its native echo is acknowledged at once; any other result
            // goes through accept.
            when (val result = push.push(id, generation, resourceId)) {
                is DavDeviceCalendarPushResult.AwaitingNative ->
                    accept(echo.acknowledge(id, generation, result.operationId), problems)
                else -> accept(result, problems)
            }
        }
        val b = current(id, generation)
        val local = contents.inventory(b)
        // Rows already mapped are matched by provider id as a string.
        val mapped = b.mappings.mapTo(hashSetOf()) { it.providerId }
        // New device rows are those not mapped, with an empty or null original_id, not flagged
        // deleted as "1", and not already marked by a native creation.
        val masters = local.events.filter { row ->
            row.id.toString() !in mapped && row["original_id"].isNullOrEmpty() &&
                row["deleted"] != "1" && davCalendarNativeCreationUnmarked(row)
        }
        for (master in masters) {
            // A creation that does not finish adds create_pending for that row, and the loop goes
            // on with the other rows.
            if (!creation.create(id, generation, master.id.toString())) {
                problems += problem("create_pending", nativeId = master.id.toString())
            }
        }
    }

    // Server resources that are new or carry another version are written to the device; mapped
    // resources the server no longer lists are removed from it.
    private suspend fun pullRemote(
        id: String,
        generation: Long,
        problems: MutableList<DavDeviceCalendarSyncProblem>,
        attempted: Set<String>,
    ) {
        // The server identity and inventory are read once and used for the whole pull.
        val identity = source.identity(id, generation, principalReader)
        if (!identity.permits(DavDeviceDirection.DAV_TO_DEVICE)) throw BlockingAbort("device.calendar.source_changed")
        val inventory = source.inventory(id, generation)
        val remoteById = inventory.resources.associateBy { it.href }
        for (resourceId in current(id, generation).mappings.map { it.resourceId }.distinct()) {
            val b = current(id, generation)
            // A mapped resource is deleted on the device only when the server no longer lists it
            // and it was not attempted in this round.
            if (resourceId in remoteById || davCalendarResourceKey(resourceId) in attempted) continue
            val kept = b.calendarKeeps.singleOrNull {
                it.snapshot.resourceId == resourceId && it.state == DavDeviceOperationState.CONFIRMED
            }
            // A resource with a keep that is not confirmed is left alone; a confirmed keep is
            // passed on so the delete can use its snapshot.
            if (kept == null && b.keepsCalendarResource(resourceId)) continue
            pullDeletion(b, resourceId, contents.inventory(b), identity, inventory, problems, kept)
        }
        // This executor revalidates the server identity and inventory through its callback for
        // every write it runs.
        val executor = DavDeviceCalendarExecutor(originals, contents, writer) {
            identity.revalidate()
            inventory.revalidate()
        }
        for (remote in inventory.resources) {
            val b = current(id, generation)
            if (davCalendarResourceKey(remote.href) in attempted || b.keepsCalendarResource(remote.href)) continue
            val mappings = b.mappings.filter { it.resourceId == remote.href }
            // The resource is skipped only when every mapping's version has the same etag identity
            // as the server's. If one of two mappings differs, the resource is written again.
            if (mappings.isNotEmpty() &&
                mappings.all { calendarMailEtagIdentity(it.remoteVersion) == calendarMailEtagIdentity(remote.etag) }
            ) continue
            val local = contents.inventory(b)
            // A resource changed on both sides is left for the keep review.
            if (mappings.isNotEmpty() && b.direction == DavDeviceDirection.BOTH &&
                reviewDavDeviceCalendarLocalResource(b, remote.href, local, originals).hasChanges
            ) {
                problems += problem("local_changes_pending", remote.href)
                continue
            }
            // The first mapping's original is passed as the reference, or null for a resource the
            // device has not seen.
            val reference = mappings.firstOrNull()?.original
            val original = originals.publish(remote.icalendar, reference)
            val projection = prepareDavDeviceCalendarProjection(remote, originals, original.reference, identity.mailboxAddresses)
            validateDavCalendarCapabilities(b, local.calendar, projection)
            // expectedRemoteVersion comes from the projection, and expectedProviderVersion from
            // the device revision read just above.
            val operation = DavDeviceOperation(
                id = newCalendarRecordId(),
                generation = generation,
                kind = DavDeviceOperationKind.PULL_UPSERT,
                origin = DavDeviceOperationOrigin.USER_CHANGE,
                entityKey = davCalendarResourceKey(remote.href),
                payloadReference = DavDeviceCalendarWritePayload.of(b.source, projection).encode(),
                expectedRemoteVersion = projection.remoteVersion,
                expectedProviderVersion = local.revision,
            )
            // The server side must still be the one read above right before the write is queued.
            revalidateSourceBeforeQueuedPull(identity, inventory)
            bridge.enqueue(b, operation)
            bridge.run(id, operation.id, executor)
            // A write that is not confirmed adds its problem, and the loop goes on with the next
            // server resource.
            confirmed(id, operation.id, problems)
        }
        // The round rests on the server state read at its start.
        revalidateSourceAfterRound(identity, inventory)
    }

}
