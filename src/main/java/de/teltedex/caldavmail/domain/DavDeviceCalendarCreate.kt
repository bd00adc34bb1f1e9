/*
 * Creates new server calendar resources from native device events that have no server counterpart,
 * and acknowledges them once the server confirms. createInternal runs under a mutex shared by
 * every instance in the process. It resolves the binding, either active or from a reviewed
 * proposal, and continues any unfinished creation of the same master. Otherwise it validates the
 * master row and its overrides, captures their frames, checks push rights and UID collisions, and
 * publishes the composed original. It then preflights a PUSH_CREATE operation, enqueues it and
 * runs it through the bridge with the executor. Acknowledgment goes either to the plain claim or,
 * for recreation payloads, to a kept-native continuation. The top-level functions are predicates
 * and matchers that gate when a creation may start, how its result may change, and whether native
 * rows agree with projected events.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Pushes native calendar events as new server resources and claims them once confirmed. */
class DavDeviceCalendarCreate(
  private val bindings: EncryptedDavDeviceBindings,
  private val device: String,
  internal val source: DavDeviceCalendarSourceReader,
  private val originals: CalendarOriginalDocuments,
  private val contents: DavDeviceCalendarContents,
  writer: DavDeviceCalendarWriter,
  private val principalReader: suspend (
    AccountDraft,
    CalendarCollection,
  ) -> CalendarPrincipalIdentity,
  /** Overrides how the remote for a creation is built. */
  remoteFactory:
    (suspend (DavDeviceBinding, DavDeviceOperation) -> DavDeviceCalendarRemote)? = null,
) {
  /**
   * Used only when acknowledging recreation payloads; it keeps the default unless the secondary
   * constructor replaces it.
   */
  private var recreationTransactions: DavDeviceCalendarNativeTransactions =
    defaultDavDeviceCalendarNativeTransactions()
  private val bridge = DavDeviceBridge(bindings, device)
  /**
   * The executor's remote comes from remoteFactory when one is given, otherwise from source.remote
   * using the binding ID and the operation.
   */
  private val executor = DavDeviceCalendarCreateExecutor(
    originals = originals,
    contents = contents,
    remote = { resolved, confirmation ->
      remoteFactory?.invoke(resolved, confirmation) ?: source.remote(resolved.id, confirmation)
    },
  )
  private val claim = DavDeviceCalendarCreateClaim(
    bindings = bindings,
    device = device,
    originals = originals,
    contents = contents,
    nativeWriter = writer,
  )

  /**
   * Assigns the transactions after the primary constructor has run; the executor and claim do not
   * read this field, so the late assignment does not affect them.
   */
  constructor(
    bindings: EncryptedDavDeviceBindings,
    device: String,
    source: DavDeviceCalendarSourceReader,
    originals: CalendarOriginalDocuments,
    contents: DavDeviceCalendarContents,
    writer: DavDeviceCalendarWriter,
    principalReader: suspend (
      AccountDraft,
      CalendarCollection,
    ) -> CalendarPrincipalIdentity,
    transactions: DavDeviceCalendarNativeTransactions,
    remoteFactory:
      (suspend (DavDeviceBinding, DavDeviceOperation) -> DavDeviceCalendarRemote)? = null,
  ) : this(bindings, device, source, originals, contents, writer, principalReader, remoteFactory) {
    recreationTransactions = transactions
  }

  /** Acknowledges every creation still awaiting its claim; stops at the first refusal. */
  suspend fun claimKnown(id: String): Boolean {
    val current = current(id)
    // `all` stops at the first false acknowledgment, leaving later creations unclaimed; an empty
    // list yields true.
    return davCalendarCreatesAwaitingClaim(current).all { acknowledge(id, it) }
  }

  private suspend fun acknowledge(id: String, operation: DavDeviceOperation): Boolean {
    val payload = DavDeviceCalendarCreatePayload.decode(
      operation.payloadReference,
    )
    // A payload without recreation data goes straight to the plain claim path.
    if (payload.recreation == null) {
      return claim.acknowledge(id, operation.id)
    }
    val continuation = DavDeviceCalendarKeptNative(
      bindings = bindings,
      deviceKey = device,
      source = source,
      originals = originals,
      contents = contents,
      nativeTransactions = recreationTransactions,
    )
    // The result is whether the updated binding records this exact operation as an acknowledged
    // recreation; `single` throws if the operation is missing.
    val updated = continuation.acknowledgeRecreation(id, operation.id)
    return davCalendarRecreationAcknowledged(
      updated,
      updated.operations.single { it.id == operation.id },
    )
  }

  /** Recovers an interrupted creation and then reuses the same claim acknowledgment path. */
  suspend fun recover(id: String, operationId: String): Boolean {
    val operation = current(id).operations.single { it.id == operationId }
    require(operation.kind == DavDeviceOperationKind.PUSH_CREATE)
    // Only a DISPATCHING creation is handed back to the bridge; a failed recovery returns false
    // without acknowledging, and other states are simply re-read.
    if (operation.state == DavDeviceOperationState.DISPATCHING && !bridge.recover(id, operation.id, executor)) return false
    // Re-read, because recovery may have replaced the operation's state.
    val result = current(id).operations.single { it.id == operation.id }
    return result.state == DavDeviceOperationState.CONFIRMED && acknowledge(id, result)
  }

  /** Runs a prepared creation by its ID and acknowledges it once confirmed. */
  suspend fun resumePrepared(id: String, operationId: String): Boolean {
    // The run's return value is ignored; only the operation state stored afterwards decides the
    // outcome.
    bridge.run(id, operationId, executor)
    val operation = current(id).operations.single { it.id == operationId }
    return operation.state == DavDeviceOperationState.CONFIRMED && acknowledge(id, operation)
  }

  /** Creates the server resource for the native event rooted at [masterId]. */
  suspend fun create(id: String, generation: Long, masterId: String): Boolean =
    createInternal(id, generation, masterId, null)

  /** Continues a retained no-resource creation only from its reviewed current state. */
  suspend fun createReviewed(proposal: DavCalendarUnmappedRetentionProposal): Boolean =
    createInternal(
      proposal.binding.id,
      proposal.binding.generation,
      proposal.payload.masterId,
      proposal,
    )

  /**
   * The companion-object lock serialises creations across every instance; resumePrepared and
   * recover, called inside it, do not take the lock themselves.
   */
  @Suppress("CyclomaticComplexMethod", "LongMethod")
  private suspend fun createInternal(
    id: String,
    generation: Long,
    masterId: String,
    proposal: DavCalendarUnmappedRetentionProposal?,
  ) = lock.withLock {
    // For a reviewed proposal, the stored binding must still equal the reviewed one, and the
    // payload must have no resource, a master, and the same review parent; otherwise active()
    // applies the usual phase and generation checks.
    val binding = proposal?.let {
      proposal.revalidate()
      val reviewed = current(id)
      require(
        reviewed == it.binding &&
          it.payload.resourceId.isEmpty() &&
          it.payload.masterId.isNotEmpty() &&
          reviewed.calendarConnectionReview()?.id == it.payload.reviewParentId,
      )
      reviewed
    } ?: active(id, generation)
    // Finds the most recent creation whose captured frames include this master; a payload that
    // fails to decode throws here.
    val previous = binding.operations.lastOrNull {
      it.kind == DavDeviceOperationKind.PUSH_CREATE &&
        DavDeviceCalendarCreatePayload.decode(
          it.payloadReference,
        ).nativeFrames.containsKey(masterId)
    }
    // A creation of this master that is still under way is continued rather than started again.
    if (previous != null && previous.state !in setOf(
        DavDeviceOperationState.NOT_APPLIED,
        DavDeviceOperationState.SUSPENDED,
      )
    ) {
      // PREPARED is run again; any other unfinished state goes to recover, which re-dispatches
      // DISPATCHING, acknowledges CONFIRMED, and returns false for everything else.
      return@withLock when (previous.state) {
        DavDeviceOperationState.PREPARED -> resumePrepared(id, previous.id)
        else -> recover(id, previous.id)
      }
    }
    // This snapshot's revision becomes the operation's expected provider version, so later native
    // edits are detected.
    val before = contents.inventory(binding)
    if (proposal != null && before.revision != proposal.nativeRevision) {
      throw DavDeviceCalendarWritePreconditionChanged()
    }
    // Throws unless exactly one row carries the master ID.
    val master = before.events.single { it.id.toString() == masterId }
    // Only a master row, not an override, can root a creation.
    if (!master.get("original_id").isNullOrEmpty() ||
      !master.get("originalInstanceTime").isNullOrEmpty()
    ) {
      throw DavDeviceCalendarProjectionUnsupported("master_identity")
    }
    // The component is the master plus every override row whose original_id points at it.
    val component = before.events.filter { it.id == master.id || it.get("original_id") == masterId }
    if (component.any { !davCalendarNativeCreationUnmarked(it) }) {
      throw DavDeviceCalendarProjectionUnsupported("resource_identity")
    }
    val ids = component.map { it.id.toString() }.toSet()
    // No row of the component may already be mapped to a server resource.
    require(binding.mappings.none { it.providerId in ids })
    val frames = captureDavCalendarCreateFrames(before, ids)
    val identity = source.identity(id, generation, principalReader)
    if (!identity.permits(DavDeviceDirection.DEVICE_TO_DAV)) {
      throw DavDeviceCalendarPushRejected("device.calendar.push_rights")
    }
    val server = source.inventory(id, generation)
    // Only NOT_APPLIED or SUSPENDED creations reach this point, so a retry reuses their time zone,
    // UID, resource ID and published original.
    val priorPayload = previous?.payloadReference?.let(DavDeviceCalendarCreatePayload::decode)
    val token = newCalendarRecordId()
    val creationTimeZone = priorPayload?.proposed?.interpretationTimeZone
      ?: normalizeCalendarOriginalTimeZone(calendarOriginalDefaultTimeZone())
    // Collects the distinct non-empty UIDs. For example, a master with "a" and an override with
    // "b" give two UIDs and are rejected, as is any UID that differs from the retained one.
    val identifiers = component.mapNotNull { it.get("uid2445")?.takeIf(String::isNotEmpty) }.toSet()
    val retainedUid = priorPayload?.let { originals.load(it.proposed).components.first().uid }
    if (identifiers.size > 1 || retainedUid != null && identifiers.any { it != retainedUid }) {
      throw DavDeviceCalendarProjectionUnsupported("resource_identity")
    }
    // Falls back to a generated UID built from the fresh token when neither a retained nor a
    // native UID exists.
    val uid = retainedUid ?: identifiers.singleOrNull()
    ?: "morga-device-$token"
    // Any existing server resource already using this UID blocks the creation.
    if (server.resources.any { resource ->
      inspectCalendarOriginal(resource.icalendar, creationTimeZone).any { it.uid == uid }
    }) {
      throw DavDeviceCalendarProjectionUnsupported("resource_identity")
    }
    val resourceId = priorPayload?.resourceId ?: davCalendarCreationResourceId(
      binding.source.collectionId,
      token,
    )
    val text = composeDavCalendarNativeOriginal(
      frames.values.map(DavDeviceCalendarNativeBaseline::decode),
      uid,
      creationTimeZone,
    )
    // A first attempt publishes a new original; a retry republishes into the earlier reference.
    val published = if (priorPayload == null) {
      originals.publish(
        text,
        interpretationTimeZone = creationTimeZone,
      )
    } else {
      originals.publish(
        text,
        priorPayload.proposed,
      )
    }
    // reviewParentId stays empty for user-initiated creations.
    val payload = DavDeviceCalendarCreatePayload(
      source = binding.source,
      resourceId = resourceId,
      proposed = published.reference,
      calendarSignature = before.calendar.encode(),
      nativeFrames = frames,
      participantAddresses = identity.mailboxAddresses,
      principalUrl = identity.principal.principalUrl,
      reviewParentId = proposal?.payload?.reviewParentId ?: "",
    )
    // The operation ID is a second fresh record ID, separate from the token used for the UID and
    // resource ID.
    val operation = DavDeviceOperation(
      newCalendarRecordId(),
      generation,
      DavDeviceOperationKind.PUSH_CREATE,
      if (proposal == null) {
        DavDeviceOperationOrigin.USER_CHANGE
      } else {
        DavDeviceOperationOrigin.ADMINISTRATION
      },
      davCalendarResourceKey(resourceId),
      payload.encode(),
      expectedProviderVersion = before.revision,
    )
    // Throws if a follow-up pull of the created resource could not be prepared as a native batch.
    preflight(binding, operation, payload, before)
    // All inputs are revalidated after the slow checks and before enqueueing; active() throws if
    // the binding changed in the meantime.
    identity.revalidate()
    server.revalidate()
    if (proposal == null) active(id, generation) else proposal.revalidate()
    bridge.enqueue(binding, operation)
    bridge.run(id, operation.id, executor)
    val result = current(id).operations.single { it.id == operation.id }
    // Anything short of CONFIRMED leaves the queued operation for later recovery and reports
    // false.
    if (result.state != DavDeviceOperationState.CONFIRMED) return@withLock false
    claim.acknowledge(id, operation.id)
  }

  /**
   * Requires the binding to exist and to belong to this device as a calendar binding.
   */
  private suspend fun current(id: String): DavDeviceBinding {
    val binding = requireNotNull(bindings.get(id))
    require(binding.source.deviceKey == device && binding.source.kind == DavDeviceKind.CALENDAR)
    return binding
  }

  private suspend fun active(id: String, generation: Long): DavDeviceBinding {
    val binding = current(id)
    // Also rejects bindings whose initial seed is incomplete or that sync only from server to
    // device.
    if (binding.phase != DavDevicePhase.ACTIVE || binding.generation != generation ||
      !binding.initialSeedComplete || binding.direction == DavDeviceDirection.DAV_TO_DEVICE
    ) {
      throw DavDeviceBindingChanged()
    }
    return binding
  }

  /**
   * Simulates the state after a successful create: a CONFIRMED copy whose result is the proposed
   * original, followed by a DISPATCHING PULL_UPSERT linked through createOperationId. Both are
   * appended to a local copy of the binding, and batch preparation is tried against the captured
   * inventory.
   */
  private suspend fun preflight(
    binding: DavDeviceBinding,
    operation: DavDeviceOperation,
    payload: DavDeviceCalendarCreatePayload,
    inventory: DavDeviceCalendarInventory,
  ) {
    // A fixed placeholder version used as both the simulated result version and the pull's
    // version.
    val version = "\"morga-create-preflight\""
    val claimPayload = DavDeviceCalendarWritePayload(
      source = binding.source,
      resourceId = payload.resourceId,
      original = payload.proposed,
      participantAddresses = payload.participantAddresses,
      createOperationId = operation.id,
    )
    val parent = operation.copy(
      payloadReference = payload.copy(result = payload.proposed, resultVersion = version).encode(),
      state = DavDeviceOperationState.CONFIRMED,
    )
    val phase = DavDeviceOperation(
      newCalendarRecordId(),
      binding.generation,
      DavDeviceOperationKind.PULL_UPSERT,
      DavDeviceOperationOrigin.ADMINISTRATION,
      operation.entityKey,
      claimPayload.encode(),
      version,
      inventory.revision,
      DavDeviceOperationState.DISPATCHING,
    )
    val view = binding.copy(operations = binding.operations + parent + phase)
    val projection = loadDavDeviceCalendarWriteProjection(phase, originals)
    prepareDavDeviceCalendarBatch(view, phase, projection, inventory)
  }

  companion object {
    /**
     * Shared by all instances, so creations for different bindings also wait on each other.
     */
    private val lock = Mutex()
  }
}

/**
 * A row counts as unmarked only if _sync_id, original_sync_id and sync_data1 through sync_data10
 * are all null or empty.
 */
fun davCalendarNativeCreationUnmarked(row: DavDeviceCalendarRow): Boolean =
    row["_sync_id"].isNullOrEmpty() && row["original_sync_id"].isNullOrEmpty() &&
        (1..10).all { row["sync_data$it"].isNullOrEmpty() }

/**
 * Any payload that fails to decode makes the operation count as active rather than inactive.
 */
fun davCalendarCreateInactive(binding: DavDeviceBinding, op: DavDeviceOperation): Boolean =
    op.kind == DavDeviceOperationKind.PUSH_CREATE &&
        op.state in setOf(DavDeviceOperationState.NOT_APPLIED, DavDeviceOperationState.SUSPENDED) &&
        runCatching {
            DavDeviceCalendarCreatePayload.decode(op.payloadReference).let {
                it.source == binding.source && it.result == null
            }
        }.getOrDefault(false)

/**
 * Lists confirmed creations that are neither claimed nor acknowledged as recreations; claimKnown
 * acknowledges them in this order.
 */
fun davCalendarCreatesAwaitingClaim(binding: DavDeviceBinding): List<DavDeviceOperation> =
    binding.operations.filter {
        it.kind == DavDeviceOperationKind.PUSH_CREATE && it.state == DavDeviceOperationState.CONFIRMED &&
            !davCalendarCreateClaimCompleted(binding, it.id) &&
            !davCalendarRecreationAcknowledged(binding, it)
    }

fun captureDavCalendarCreateFrames(inventory: DavDeviceCalendarInventory, ids: Set<String>): Map<String, String> {
    val rows = inventory.events.filter { ids.contains(it.id.toString()) }
    // Every requested ID must be present exactly once, not deleted, with dirty "0" or "1".
    require(rows.size == ids.size && rows.all { it["dirty"] in setOf("0", "1") && it["deleted"] == "0" })
    // Baselines are captured with dirty forced to "0", so a dirty flag does not enter the frame.
    return rows.associate {
        it.id.toString() to DavDeviceCalendarNativeBaseline
            .capture(inventory, DavDeviceCalendarRow.of(it.values + ("dirty" to "0"))).encode()
    }
}

/**
 * Any failed requirement, including a decode failure, yields false instead of throwing.
 */
fun davCalendarCreateCanStart(binding: DavDeviceBinding, op: DavDeviceOperation): Boolean = runCatching {
    val p = DavDeviceCalendarCreatePayload.decode(op.payloadReference)
    require(binding.source == p.source && p.result == null && op.entityKey == davCalendarResourceKey(p.resourceId))
    require(davCalendarCreateMappingPermitted(binding, op, p))
    binding.operations.filter { it.id != op.id && it.kind == DavDeviceOperationKind.PUSH_CREATE }.forEach { out ->
        val previous = DavDeviceCalendarCreatePayload.decode(out.payloadReference)
        // An earlier creation sharing a native row must be inactive, or an acknowledged
        // predecessor of a recreation, and must target the same resource and published original.
        if (previous.nativeFrames.keys.any { p.nativeFrames.containsKey(it) }) {
            require((out.state in setOf(DavDeviceOperationState.SUSPENDED, DavDeviceOperationState.NOT_APPLIED) ||
                (p.recreation != null && davCalendarRecreationAcknowledged(binding, out))) &&
                previous.resourceId == p.resourceId && previous.proposed.id == p.proposed.id)
        }
    }
    true
}.getOrDefault(false)

fun davCalendarCreateResultTransition(
    binding: DavDeviceBinding,
    old: DavDeviceOperation,
    next: DavDeviceOperation
): Boolean = runCatching {
    // The only allowed move is DISPATCHING to CONFIRMED, with nothing but the payload and state
    // changing, for user, recreation or reconnect creations.
    require(binding.source.kind == DavDeviceKind.CALENDAR && old.kind == DavDeviceOperationKind.PUSH_CREATE &&
        (old.origin == DavDeviceOperationOrigin.USER_CHANGE || davCalendarRecreationOperation(binding, old) ||
            davCalendarReconnectCreateOperation(binding, old)) &&
        old.state == DavDeviceOperationState.DISPATCHING && next.state == DavDeviceOperationState.CONFIRMED &&
        old.copy(payloadReference = next.payloadReference, state = next.state) == next)
    val oldPayload = DavDeviceCalendarCreatePayload.decode(old.payloadReference)
    val nextPayload = DavDeviceCalendarCreatePayload.decode(next.payloadReference)
    // The new payload must equal the old one apart from the newly set result and its result
    // version.
    require(oldPayload.source == binding.source && oldPayload.result == null && nextPayload.result != null &&
        nextPayload.copy(result = null, resultVersion = "") == oldPayload)
    true
}.getOrDefault(false)

fun davCalendarCreationNativeValue(field: String, row: DavDeviceCalendarNativeBaseline): String? =
    if (field == "rrule" && row.event["rrule"].isNullOrEmpty() &&
        !row.event["rdate"].isNullOrEmpty() && row.event["originalInstanceTime"].isNullOrEmpty()
    ) "FREQ=DAILY;COUNT=1" else when {
        // Derived from attendee rows rather than from a stored column.
        field == "hasAttendeeData" -> if (row.attendees.isEmpty()) "0" else "1"
        field in setOf("rdate", "exdate") && !row.event[field].isNullOrEmpty() -> normalizeDavCalendarCreationDates(
            row.event[field]!!,
            row.event["allDay"] == "1",
            row.event["eventTimezone"].orEmpty()
        )
        // A missing end time zone falls back to UTC for all-day events, otherwise to the start
        // time zone.
        field == "eventEndTimezone" && row.event[field].isNullOrEmpty() ->
            if (row.event["allDay"] == "1") "UTC" else row.event["eventTimezone"]
        else -> row.event[field] ?: mapOf(
            "allDay" to "0",
            "eventStatus" to "1",
            "availability" to "0",
            "accessLevel" to "0",
            "selfAttendeeStatus" to "0",
            "isOrganizer" to "1",
            "hasAlarm" to "0"
        )[field]
    }

/**
 * Missing fields become empty strings, so absent and empty values encode the same way.
 */
fun davCalendarProjectedNativeChildren(rows: List<DavDeviceCalendarRow>, fields: Set<String>): String =
    encodeDavCalendarChildren(rows.map { row -> fields.associateWith { row[it].orEmpty() } })

fun davCalendarCreateComponentRows(
    binding: DavDeviceBinding,
    p: DavDeviceCalendarCreatePayload,
    projected: List<DavDeviceProjectedCalendarEvent>,
    calendar: DavDeviceCalendarRow
): Map<String, DavDeviceCalendarNativeBaseline> =
    davCalendarMatchComponentRows(
        binding,
        p.nativeFrames.values.map { DavDeviceCalendarNativeBaseline.decode(it) },
        projected,
        calendar
    )

fun davCalendarMatchComponentRows(
    binding: DavDeviceBinding,
    rows: List<DavDeviceCalendarNativeBaseline>,
    projected: List<DavDeviceProjectedCalendarEvent>,
    calendar: DavDeviceCalendarRow,
    nativeUidAlias: String? = null
): Map<String, DavDeviceCalendarNativeBaseline> {
    fun reject(): Nothing =
        throw DavDeviceCalendarProjectionUnsupported("native_create_content")
    // Rejects unless every projected event has a distinct entity key and the counts match
    // one-to-one.
    if (projected.size != rows.size || projected.map { it.entityKey }.toSet().size != rows.size) reject()
    val aliasMaster = if (nativeUidAlias != null) {
        rows.singleOrNull { it.event["originalInstanceTime"].isNullOrEmpty() }?.event
    } else null
    // With an alias, the rows must form one master carrying that UID plus overrides with the same
    // or an empty UID, and the projection must use a single, different UID.
    if (nativeUidAlias != null) {
        require(nativeUidAlias.isNotBlank() && aliasMaster != null && aliasMaster["uid2445"] == nativeUidAlias &&
            rows.all { it.event.id == aliasMaster.id || (it.event["original_id"] == aliasMaster.id.toString() &&
                (it.event["uid2445"].isNullOrEmpty() || it.event["uid2445"] == nativeUidAlias)) } &&
            projected.map { it.originalComponent.uid }.toSet().size == 1 &&
            projected.none { it.originalComponent.uid == nativeUidAlias })
    }
    val owner = davCalendarConfiguredSetup(binding, calendar).owner(binding)
    // Each projected event pairs with the single row whose originalInstanceTime parses to its
    // originalStart; no match or several matches reject.
    return projected.associate { expectedEvent ->
        val baseline = rows.singleOrNull { it.event["originalInstanceTime"]?.toLongOrNull() == expectedEvent.originalStart }
            ?: reject()
        val expected = davCalendarNativeValues(expectedEvent, owner)
        if (expected.any { (field, value) ->
                val actual = davCalendarCreationNativeValue(field, baseline)
                // An empty uid2445 is accepted without an alias, or on child rows of the alias master
                val masterUidSynonym = field == "uid2445" && actual.isNullOrEmpty() && (nativeUidAlias == null ||
                    (baseline.event.id != aliasMaster!!.id &&
                        baseline.event["original_id"] == aliasMaster.id.toString()))
                // With an alias, uid2445 is compared against the alias instead of the projected
                // UID.
                !masterUidSynonym && !davCalendarNativeValueEquivalent(field, actual, if (field == "uid2445" && nativeUidAlias != null) nativeUidAlias else value)
            } || baseline.attendees.any {
            !it["attendeeIdentity"].isNullOrEmpty() || !it["attendeeIdNamespace"].isNullOrEmpty()
        } || davCalendarProjectedNativeChildren(baseline.attendees,
            setOf("attendeeName","attendeeEmail","attendeeRelationship","attendeeType","attendeeStatus")) !=
            encodeDavCalendarChildren(davCalendarNativeAttendees(expectedEvent, owner)) ||
            davCalendarProjectedNativeChildren(baseline.reminders, setOf("minutes", "method")) !=
            encodeDavCalendarChildren(expectedEvent.reminders)) reject()
        expectedEvent.entityKey to baseline
    }
}
