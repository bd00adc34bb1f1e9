/*
 * Plans, runs and recovers the push of one device-side calendar deletion to the CalDAV server,
 * followed by removal of the matching native rows. pushDelete checks the binding, the local state,
 * the server copy and the principal, then builds a PREPARED PUSH_DELETE operation and enqueues it.
 * start marks that operation DISPATCHING, and progress then runs two phases: a remote delete that
 * ends by setting serverGone, then a native delete tracked by the payload's nativeState. Every
 * persisted step is a bindings.replace with revision+1, and update and reject retry it when the
 * binding changed underneath. davCalendarPushDeleteTransition describes the payload steps update
 * writes, and davCalendarPushDeleteSettled recognises operations that reject settled.
 */
package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Returns Unchanged when there is nothing to push, Blocked with a reason when a check fails, and
 * otherwise the result of start for a newly enqueued operation. A binding that is not ACTIVE at
 * exactly the given generation makes require throw instead.
 */
private suspend fun DavDeviceCalendarPushDelete.pushDelete(
    id: String,
    generation: Long,
    resource: String,
): DavDeviceCalendarPushDeleteResult {
    val b = current(id)
    require(b.phase == DavDevicePhase.ACTIVE && b.generation == generation)
    if (b.direction == DavDeviceDirection.DAV_TO_DEVICE) return DavDeviceCalendarPushDeleteResult.Unchanged
    owned(b); val n = contents.inventory(b)
    // singleOrNull yields null both when no keep matches and when several do, so duplicate keeps
    // fall through to the review path.
    val kept = b.calendarKeeps.singleOrNull { it.snapshot.resourceId == resource }
    // A kept resource is pushed only after the keep and its native step (when present) are
    // CONFIRMED and the kept resource is absent from the inventory n.
    if (kept != null && (kept.state != DavDeviceOperationState.CONFIRMED ||
            kept.nativeStep != null && kept.nativeStep.state != DavDeviceOperationState.CONFIRMED ||
            !davCalendarKeptResourceDeleted(b, kept, n))
    ) return DavDeviceCalendarPushDeleteResult.Unchanged
    // Review runs only for resources without a keep, so exactly one of kept and review is non-null
    // below.
    val review = if (kept != null) null else reviewDavDeviceCalendarLocalResource(b, resource, n, originals)
    if (review != null && !review.resourceDeleted) return DavDeviceCalendarPushDeleteResult.Unchanged
    val identity = source.identity(id, generation, principalReader)
    if (!identity.permits(b.direction)) return blocked("push_rights")
    val server = source.inventory(id, generation); val mappings = b.mappings.filter { it.resourceId == resource }
    // On the keep path the original comes from the first mapping of the resource, and first()
    // throws when the binding has no mapping for it.
    val original = review?.original ?: checkNotNull(mappings.first().original)
    // This etag becomes op.expectedRemoteVersion, the version that the remote delete in progress
    // is made against.
    val version = review?.expectedRemoteVersion ?: kept!!.snapshot.remoteVersion
    val participants = if (kept == null) davCalendarKeptParticipants(b, checkNotNull(review)) else kept.snapshot.participants
    val document = originals.load(kept?.snapshot?.remoteOriginal ?: original)
    // Server entries are matched by their member identity within the collection rather than by raw
    // href, and more than one match counts as no match.
    val remote = server.resources.singleOrNull {
        davDeviceCalendarMemberIdentity(b.source.collectionId, it.href) == davDeviceCalendarMemberIdentity(b.source.collectionId, resource)
    }
    // A resource already missing on the server does not block, but a present one must match both
    // the etag identity and the exact stored iCalendar text.
    if (remote != null &&
        (calendarMailEtagIdentity(remote.etag) != calendarMailEtagIdentity(version) || remote.icalendar != document.text)
    ) return blocked("remote_changed")
    // Sets are compared after lowercasing, so differences in case, order or duplicates between
    // participants and mailbox addresses do not block.
    val participantSet = participants.map { it.lowercase() }.toSet()
    val mailboxSet = identity.mailboxAddresses.map { it.lowercase() }.toSet()
    if (participantSet != mailboxSet) return blocked("push_principal_changed")
    // The encoded calendar becomes the signature that localIntent later compares against the live
    // inventory before any delete.
    val payload = DavDeviceCalendarDeletePayload(b.source, resource, original, mappings, n.calendar.encode())
    val principalUrl = identity.principal.principalUrl;     val mailboxAddresses = identity.mailboxAddresses
    // Empty strings mark an operation without a keep; payload() then requires that the binding
    // does not keep this resource.
    val keepRequestId = kept?.id ?: "";      val keepRequestVersion = kept?.let { davCalendarKeepPushVersion(it) } ?: ""
    val reference = kept?.snapshot?.remoteOriginal ?: original
    // Starts with serverGone false, nativeState PREPARED and an empty nativeVersion, which is the
    // state that progress expects for its first phase.
    val p = DavDeviceCalendarPushDeletePayload(payload, principalUrl, mailboxAddresses, false, DavDeviceOperationState.PREPARED, "", keepRequestId, keepRequestVersion, reference)
    // n.revision is stored as expectedProviderVersion, which payload() requires to be 64 lowercase
    // hex characters, and which progress compares before deleting remotely.
    val op = DavDeviceOperation(newCalendarRecordId(), generation, DavDeviceOperationKind.PUSH_DELETE, DavDeviceOperationOrigin.USER_CHANGE,
        davCalendarResourceKey(resource), p.encode(), version, n.revision)
    // Revalidation comes after every read; the following equality and revision checks throw
    // DavDeviceBindingChanged instead of enqueueing when anything moved during the checks.
    identity.revalidate(); server.revalidate()
    // The binding and the local inventory must be unchanged since the checks above before enqueueing.
    if (current(id) != b) throw DavDeviceBindingChanged()
    if (contents.inventory(b).revision != n.revision) throw DavDeviceBindingChanged(); bridge.enqueue(b, op); return start(id, op.id)
}

class DavDeviceCalendarPushDelete(private val bindings: EncryptedDavDeviceBindings, private val device: String, internal val source: DavDeviceCalendarSourceReader, internal val originals: CalendarOriginalDocuments, internal val contents: DavDeviceCalendarContents = defaultDavDeviceCalendarContents(), private val transactions: DavDeviceCalendarNativeTransactions = defaultDavDeviceCalendarNativeTransactions(), private val containers: DavDeviceContainers = defaultDavDeviceContainers(), internal val principalReader: suspend (AccountDraft, CalendarCollection) -> CalendarPrincipalIdentity = ::readDefaultDavCalendarPrincipal, private val remoteFactory: (suspend (DavDeviceBinding, DavDeviceOperation) -> DavDeviceCalendarRemote?)? = null) {
    /**
     * Shared by enqueueing in pushDelete and by the calendarDirectionBarrier that push, resume and
     * recover run inside.
     */
    internal val bridge = DavDeviceBridge(bindings, device)

    /**
     * Prefixes the code, so blocked("remote_changed") gives "device.calendar.remote_changed";
     * reject, by contrast, receives the full key.
     */
    internal fun blocked(code: String): DavDeviceCalendarPushDeleteResult.Blocked = DavDeviceCalendarPushDeleteResult.Blocked("device.calendar.$code")
    /**
     * Throws when the binding is missing or belongs to another device.
     */
    internal suspend fun current(id: String): DavDeviceBinding = requireNotNull(bindings.get(id)).also { require(it.source.deviceKey == device) }
    /**
     * Requires platform support, the same device key and calendar permission, and a ready
     * container inspected from the binding's own provider.
     */
    internal suspend fun owned(b: DavDeviceBinding) { require(containers.supported && containers.deviceKey == device && containers.hasPermission(DavDeviceKind.CALENDAR)); containers.inspect(b).also { require(it.ready && it.provider == b.provider) } }
    /**
     * Decodes and checks that the payload still fits the binding: same source and entity key,
     * mappings identical to the binding's current ones for the resource, and a keep id present
     * exactly when a keep request resolves. Without a keep, every mapping must also carry the same
     * etag identity as the expected remote version.
     */
    private fun payload(b: DavDeviceBinding, op: DavDeviceOperation): DavDeviceCalendarPushDeletePayload { require(op.kind == DavDeviceOperationKind.PUSH_DELETE && op.origin == DavDeviceOperationOrigin.USER_CHANGE); val p = DavDeviceCalendarPushDeletePayload.decode(op.payloadReference); require(p.native.source == b.source && op.entityKey == davCalendarResourceKey(p.native.resourceId) && b.mappings.filter { it.resourceId == p.native.resourceId } == p.native.mappings); val kept = davCalendarKeptDeleteRequest(b, op); require(if (p.keepRequestId.isEmpty()) !b.keepsCalendarResource(p.native.resourceId) else kept != null); require(op.generation <= b.generation && op.expectedProviderVersion.matches(Regex("[a-f0-9]{64}")) && calendarMailEtagIdentity(op.expectedRemoteVersion) != null && (kept != null || p.native.mappings.all{ calendarMailEtagIdentity(it.remoteVersion)==calendarMailEtagIdentity(op.expectedRemoteVersion) })); return p }
    /**
     * The principal URL must match exactly, while addresses are compared as lowercase sets.
     */
    private fun samePrincipal(p: DavDeviceCalendarPushDeletePayload, identity: CalendarPrincipalIdentity): Boolean = p.principalUrl==identity.principalUrl && p.participants.map{it.lowercase()}.toSet()==identity.mailboxAddresses.map{it.lowercase()}.toSet()
    /**
     * Answers whether the device still shows the deletion this operation was created for, against
     * the inventory n.
     */
    private suspend fun localIntent(b: DavDeviceBinding, op: DavDeviceOperation, n: DavDeviceCalendarInventory): Boolean {
        val p = payload(b, op)
        // Any change to the calendar itself since planning counts as a lost intent.
        if (n.calendar.encode() != p.native.calendarSignature) return false
        davCalendarKeptDeleteRequest(b, op)?.let { return davCalendarKeptResourceDeleted(b, it, n) }
        // Reviews a view of the binding as ACTIVE, with this operation CONFIRMED and an empty
        // inventoryRevision replaced by the expected provider version, so the pending operation
        // itself does not hide the deletion.
        val view = b.copy(phase = DavDevicePhase.ACTIVE, pendingDirection = null, stopAction = null, inventoryRevision = b.inventoryRevision.ifEmpty { op.expectedProviderVersion }, operations = b.operations.map { if (it.id==op.id) it.copy(state = DavDeviceOperationState.CONFIRMED) else it })
        return reviewDavDeviceCalendarLocalResource(view, p.native.resourceId, n, originals).resourceDeleted
    }
    /**
     * Compare-and-swap loop: re-reads the binding, requires the stored payload to still equal
     * expected, then writes next. With complete it also marks the operation CONFIRMED and drops
     * the resource's mappings and its keep. The errorKey is overwritten every time, so the default
     * "" clears an earlier error.
     */
    private suspend fun update(id: String, opId: String, expected: DavDeviceCalendarPushDeletePayload, next: DavDeviceCalendarPushDeletePayload, complete: Boolean = false, error: String = ""): DavDeviceBinding { while (true) { val b = current(id); val op = b.operations.single { it.id == opId }; require(payload(b,op) == expected); val replacement = b.copy(revision = b.revision + 1, mappings = if (complete) b.mappings.filterNot { it.resourceId == expected.native.resourceId } else b.mappings, operations = b.operations.map { if (it.id == opId) it.copy(payloadReference = next.encode(), state = if (complete) DavDeviceOperationState.CONFIRMED else it.state) else it }, errorKey = error, calendarKeeps = if (complete && expected.keepRequestId.isNotEmpty()) b.calendarKeeps.filterNot{it.id==expected.keepRequestId} else b.calendarKeeps); try { return bindings.replace(b, replacement) } catch (_: DavDeviceBindingChanged) { continue } } }
    /**
     * Marks a DISPATCHING operation NOT_APPLIED with the reason and returns Blocked. This is
     * allowed only before serverGone is set. An operation that is already NOT_APPLIED returns the
     * same Blocked without writing, so a repeated call is harmless.
     */
    private suspend fun reject(id: String, opId: String, reason: String): DavDeviceCalendarPushDeleteResult { while (true) { val b = current(id); val op = b.operations.single { it.id == opId }; require(!payload(b,op).serverGone); if (op.state == DavDeviceOperationState.NOT_APPLIED) return DavDeviceCalendarPushDeleteResult.Blocked(reason); require(op.state == DavDeviceOperationState.DISPATCHING); try { bindings.replace(b, b.copy(revision=b.revision+1, operations=b.operations.map{ if(it.id==opId) it.copy(state=DavDeviceOperationState.NOT_APPLIED) else it }, errorKey=reason)) } catch (_: DavDeviceBindingChanged) { continue }; return DavDeviceCalendarPushDeleteResult.Blocked(reason) } }
    /**
     * Runs on the Default dispatcher inside the bridge's direction barrier, so a push does not
     * overlap resume or recover through the same bridge.
     */
    suspend fun push(id: String, generation: Long, resource: String): DavDeviceCalendarPushDeleteResult = withContext(Dispatchers.Default) { bridge.calendarDirectionBarrier { pushDelete(id, generation, resource) } }
    suspend fun resume(id: String, opId: String): DavDeviceCalendarPushDeleteResult = withContext(Dispatchers.Default) { bridge.calendarDirectionBarrier { resumeDavDeviceCalendarPushDelete(this@DavDeviceCalendarPushDelete, id, opId) } }
    suspend fun recover(id: String, opId: String): DavDeviceCalendarPushDeleteResult = withContext(Dispatchers.Default) { bridge.calendarDirectionBarrier { recoverDavDeviceCalendarPushDeleteCompletion(this@DavDeviceCalendarPushDelete, id, opId) } }
    /**
     * The operation must be PREPARED and dispatchable. The replace here has no retry loop, and
     * after the operation becomes DISPATCHING, progress runs in pushing mode.
     */
    internal suspend fun start(id: String, opId: String): DavDeviceCalendarPushDeleteResult { val b = current(id); val op = b.operations.single { it.id == opId }; payload(b,op); require(op.state == DavDeviceOperationState.PREPARED && op.canDispatch(b)); bindings.replace(b, b.copy(revision=b.revision+1, operations=b.operations.map{ if(it.id==opId) it.copy(state=DavDeviceOperationState.DISPATCHING) else it })); return progress(id,opId,true) }
    /**
     * Phase one, while serverGone is false: with pushing, the principal, write rights, inventory
     * revision and local intent are checked, and the remote delete runs with a callback that
     * repeats the local checks. Failures call reject. Without pushing, any failure returns
     * Blocked, and a resource still readable remotely gives push_unknown. Both paths then set
     * serverGone. Phase two: a resource already absent is confirmed; an earlier native DISPATCHING
     * that is not absent gives unknown_outcome. Otherwise the rows are deleted and the native
     * state is marked CONFIRMED, or NOT_APPLIED when a write precondition changed or the write
     * rolled back.
     */
    internal suspend fun progress(id: String, opId: String, pushing: Boolean): DavDeviceCalendarPushDeleteResult { var b = current(id); val op = b.operations.single { it.id == opId }; var p = payload(b,op); require(op.state == DavDeviceOperationState.DISPATCHING); try { owned(b) } catch (e: CancellationException) { throw e } catch (_: Exception) { return if (!pushing || p.serverGone) blocked("permission_required") else reject(id,opId,"device.calendar.permission_required") }; originals.load(p.native.original); val zone = p.native.original.interpretationTimeZone; if (!p.serverGone) { val remote: DavDeviceCalendarRemote; val identity: CalendarPrincipalIdentity; try { remote = remoteFactory?.invoke(b,op) ?: source.remote(id,op); identity = remote.principal() } catch (e: CancellationException) { throw e } catch (_: Exception) { return if (pushing) reject(id,opId,"device.calendar.sync_unavailable") else blocked("sync_unavailable") }; if (!samePrincipal(p,identity) || identity.collectionIsCalendar != true) return if (pushing) reject(id,opId,"device.calendar.push_principal_changed") else blocked("push_principal_changed"); if (pushing && identity.collectionWritable != true) return reject(id,opId,"device.calendar.push_rights"); val resourceId = p.native.resourceId; if (pushing) { val before = contents.inventory(b); if (before.revision != op.expectedProviderVersion || !localIntent(b,op,contents.inventory(b))) return reject(id,opId,"device.calendar.version_changed"); try { val original = originals.load(p.remoteOriginal); remote.delete(CalDavResource(resourceId, op.expectedRemoteVersion, original.text), zone) { val n = contents.inventory(b); if (n.revision != op.expectedProviderVersion || !localIntent(b,op,contents.inventory(b))) throw DavDeviceCalendarPushRejected("device.calendar.version_changed") } } catch (e: CancellationException) { throw e } catch (e: DavDeviceCalendarPushRejected) { return reject(id,opId,e.reasonKey) } catch (_: CalendarMailImportChanged) { return reject(id,opId,"device.calendar.remote_changed") } } else if (remote.readOrNull(resourceId, zone) != null) return blocked("push_unknown"); b = update(id,opId,p,p.copy(serverGone=true)); p = payload(b, b.operations.single{it.id==opId}) }; val n = if (p.nativeState == DavDeviceOperationState.DISPATCHING) transactions.inspect(b) else contents.inventory(b); val prepared = p.native.copy(keepRequestId=p.keepRequestId, keepRequestVersion=p.keepRequestVersion, remoteOriginal=p.remoteOriginal); if (observeDavCalendarResourceAbsent(b, prepared, n)) { val native = p.copy(nativeState=DavDeviceOperationState.CONFIRMED, nativeVersion=p.nativeVersion.ifEmpty{n.revision}); return DavDeviceCalendarPushDeleteResult.Completed(update(id,opId,p,native,complete=true)) }; if (p.nativeState == DavDeviceOperationState.DISPATCHING) return blocked("unknown_outcome"); if (!localIntent(b,op,n)) return blocked("local_changes_pending"); val ids = davCalendarResourceDeleteIds(b, prepared); val rows = n.events.filter{ it.id.toString() in ids }; val changes = davCalendarResourceDeleteChanges(b, prepared, n, rows); val dispatching = p.copy(nativeState=DavDeviceOperationState.DISPATCHING, nativeVersion=n.revision); b = update(id,opId,p,dispatching); val after = try { transactions.apply(b,n,changes) } catch (_: DavDeviceCalendarWritePreconditionChanged) { update(id,opId,dispatching,dispatching.copy(nativeState=DavDeviceOperationState.NOT_APPLIED),error="device.calendar.version_changed"); return blocked("version_changed") } catch (_: DavDeviceCalendarWriteRolledBack) { update(id,opId,dispatching,dispatching.copy(nativeState=DavDeviceOperationState.NOT_APPLIED),error="device.calendar.native_rollback"); return blocked("native_rollback") }; check(observeDavCalendarResourceAbsent(b,prepared,after)); return DavDeviceCalendarPushDeleteResult.Completed(update(id,opId,dispatching,dispatching.copy(nativeState=DavDeviceOperationState.CONFIRMED),complete=true)) }
}

/**
 * Checks whether [next] is a legal successor of [old] for a user-initiated
 * push-delete on a CALENDAR binding.
 *
 * The operation itself may only change its payloadReference and its state
 * (DISPATCHING or CONFIRMED). The payload is decoded on both sides; apart
 * from `serverGone`, `nativeState` and `nativeVersion` it must stay the same,
 * and its embedded native source must match the binding.
 *
 * While `serverGone` is still false, the only allowed step is setting it to
 * true with the operation staying DISPATCHING. Once it is set, the native
 * state may only move along the allowed settlements, and the operation is
 * CONFIRMED exactly when the native state is CONFIRMED.
 *
 * Any decoding error or failed requirement yields false.
 */
internal fun davCalendarPushDeleteTransition(
    binding: DavDeviceBinding,
    old: DavDeviceOperation,
    next: DavDeviceOperation,
): Boolean = try {
    // Comparing the copy with next means only payloadReference and state may differ; for example,
    // a changed generation or entity key fails.
    require(
        run {
            binding.source.kind == DavDeviceKind.CALENDAR &&
                old.kind == DavDeviceOperationKind.PUSH_DELETE &&
                old.origin == DavDeviceOperationOrigin.USER_CHANGE &&
                old.state == DavDeviceOperationState.DISPATCHING &&
                (next.state == DavDeviceOperationState.DISPATCHING ||
                    next.state == DavDeviceOperationState.CONFIRMED) &&
                old.copy(
                    payloadReference = next.payloadReference,
                    state = next.state,
                ) == next        },
    )
    val oldPayload = DavDeviceCalendarPushDeletePayload.decode(old.payloadReference)
    val nextPayload = DavDeviceCalendarPushDeletePayload.decode(next.payloadReference)
    // Copying the three mutable fields from old forces every other payload field, including
    // mappings, keep ids and remoteOriginal, to stay equal.
    require(
        oldPayload.native.source == binding.source &&
            nextPayload.copy(
                serverGone = oldPayload.serverGone,
                nativeState = oldPayload.nativeState,
                nativeVersion = oldPayload.nativeVersion,
            ) == oldPayload,
    )
    // Before the server delete the native state cannot move, so a next payload with nativeState
    // DISPATCHING fails here.
    if (!oldPayload.serverGone) {
        // Pre-dispatch facet: only the marker change against DISPATCHING.
        require(
            nextPayload == oldPayload.copy(serverGone = true) &&
                next.state == DavDeviceOperationState.DISPATCHING,
        )
    } else {
        require(nextPayload.serverGone)
        // For example, the sequence PREPARED to DISPATCHING to NOT_APPLIED to DISPATCHING is
        // accepted, which allows the native delete to be retried after a failed write.
        when (nextPayload.nativeState) {
            DavDeviceOperationState.DISPATCHING -> {
                // Dispatching may only follow PREPARED or NOT_APPLIED.
                require(
                    oldPayload.nativeState == DavDeviceOperationState.PREPARED ||
                        oldPayload.nativeState == DavDeviceOperationState.NOT_APPLIED,
                )
            }
            // This matches progress, which writes NOT_APPLIED as a copy of the dispatching payload
            // and so keeps its nativeVersion.
            DavDeviceOperationState.NOT_APPLIED -> {
                // Only from DISPATCHING, with the native version unchanged.
                require(
                    oldPayload.nativeState == DavDeviceOperationState.DISPATCHING &&
                        nextPayload.nativeVersion == oldPayload.nativeVersion,
                )
            }
            // No version rule applies here, so progress may fill an empty nativeVersion when it
            // finds the resource already absent.
            DavDeviceOperationState.CONFIRMED -> {
                // Confirmation may only be reached once.
                require(oldPayload.nativeState != DavDeviceOperationState.CONFIRMED)
            }
            else -> require(false)
        }
        require(
            (next.state == DavDeviceOperationState.CONFIRMED) ==
                (nextPayload.nativeState == DavDeviceOperationState.CONFIRMED),
        )
    }
    true
} catch (e: Throwable) {
    false
}

/**
 * True iff [op] is a NOT_APPLIED push-delete whose payload belongs to the
 * binding's source and whose `serverGone` marker is not set. A payload that
 * cannot be decoded yields false.
 */
internal fun davCalendarPushDeleteSettled(
    binding: DavDeviceBinding,
    op: DavDeviceOperation,
): Boolean =
    op.kind == DavDeviceOperationKind.PUSH_DELETE && op.state == DavDeviceOperationState.NOT_APPLIED &&
        runCatching {
            val p = DavDeviceCalendarPushDeletePayload.decode(op.payloadReference)
            // reject writes NOT_APPLIED only while serverGone is false, so only operations stopped
            // before the server delete count. A native NOT_APPLIED leaves the operation
            // DISPATCHING and never matches.
            p.native.source == binding.source && !p.serverGone
        }.getOrElse { false }
