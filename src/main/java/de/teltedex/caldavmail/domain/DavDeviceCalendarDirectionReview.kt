/*
 * Decides whether a calendar device binding may switch sync direction, and returns a plan that
 * lists every problem found. The review loads the binding and checks it in a fixed order:
 * container support, permission, kept calendars, unsettled operations, pending pushes and creates,
 * container owner, and rights. The first gate that fails returns a blocked plan at once. Once all
 * gates pass, it compares every mapped resource's native and remote state and flags extra remote
 * or native items. It then revalidates identity, remote listing, binding and native revision, and
 * hands back a checkpoint that repeats those rechecks.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * deviceKey must match both the binding's source and the containers helper, or review refuses or
 * blocks. principalReader is passed through to source.identity when rights are resolved.
 */
class DavDeviceCalendarDirectionReview(
  private val bindings: EncryptedDavDeviceBindings,
  internal val deviceKey: String,
  internal val source: DavDeviceCalendarSourceReader,
  private val originals: CalendarOriginalDocuments,
  internal val contents: DavDeviceCalendarContents = defaultDavDeviceCalendarContents(),
  internal val containers: DavDeviceContainers = defaultDavDeviceContainers(),
  internal val principalReader: suspend (
    AccountDraft,
    CalendarCollection,
  ) -> CalendarPrincipalIdentity = ::readDefaultDavCalendarPrincipal,
) {

  /**
   * Runs on Dispatchers.Default. A missing binding throws DavDeviceBindingChanged. Gate failures
   * come back as a blocked plan, not as exceptions, and a state that moves during the review
   * throws DavDeviceCalendarDirectionReviewChanged.
   */
  suspend fun review(
    id: String,
    generation: Long,
    requested: DavDeviceDirection,
    detachedReview: Boolean = false,
    selectedAccountKey: String = "",
  ): DavDeviceCalendarDirectionPlan =
    withContext(Dispatchers.Default) {
      val binding = bindings.get(id) ?: throw DavDeviceBindingChanged()
      // A detached review needs phase DETACHED and an ordinary one needs ACTIVE. Only an ordinary
      // review must ask for a new direction, so a binding on BOTH with BOTH requested fails here
      // unless detachedReview is true.
      require(
        binding.source.deviceKey == deviceKey &&
          binding.source.kind == DavDeviceKind.CALENDAR &&
          binding.phase == (if (detachedReview) DavDevicePhase.DETACHED else DavDevicePhase.ACTIVE) &&
          binding.initialSeedComplete &&
          binding.generation == generation &&
          (detachedReview || requested != binding.direction),
      )
      // A containers helper that is unsupported or belongs to another device yields only
      // "unavailable".
      if (!containers.supported || containers.deviceKey != deviceKey) {
        return@withContext blocked(
          id,
          generation,
          binding,
          requested,
          listOf(problem("unavailable")),
        )
      }
      if (!containers.hasPermission(DavDeviceKind.CALENDAR)) {
        return@withContext blocked(
          id,
          generation,
          binding,
          requested,
          listOf(problem("permission_required")),
        )
      }
      // The problem list is built only from keeps that are not CONFIRMED, or whose native step
      // exists and is not CONFIRMED.
      val keeps = binding.keptCalendarReadyForDirection()
      if (!keeps) {
        val problems =
          binding.calendarKeeps
            .filter { keep ->
              keep.state != DavDeviceOperationState.CONFIRMED ||
                keep.nativeStep?.state !in setOf(null, DavDeviceOperationState.CONFIRMED)
            }
            .map { keep ->
              problem(
                when {
                  // DISPATCHING on either the keep or its native step means the outcome is
                  // unknown. Any other unconfirmed state counts as still pending.
                  keep.state == DavDeviceOperationState.DISPATCHING ||
                    keep.nativeStep?.state == DavDeviceOperationState.DISPATCHING ->
                    "unknown_outcome"

                  else -> "native_confirmation_pending"
                },
                resource = keep.snapshot.resourceId,
              )
            }
        return@withContext blocked(id, generation, binding, requested, problems)
      }
      // Operations that are CONFIRMED, or that davCalendarOperationSettled accepts, do not block.
      // A DISPATCHING operation maps to unknown_outcome and every other state to
      // operation_pending.
      val operationBlocks =
        binding.operations
          .filter { operation ->
            operation.state != DavDeviceOperationState.CONFIRMED &&
              !davCalendarOperationSettled(binding, operation)
          }
          .map { operation ->
            problem(
              if (operation.state == DavDeviceOperationState.DISPATCHING) {
                "unknown_outcome"
              } else {
                "operation_pending"
              },
              op = operation.id,
            )
          }
      if (operationBlocks.isNotEmpty()) {
        return@withContext blocked(id, generation, binding, requested, operationBlocks)
      }
      // Push upserts can pass the previous gate and still wait for their native echo.
      val pendingNative =
        binding.operations.filter { operation ->
          operation.kind == DavDeviceOperationKind.PUSH_UPSERT &&
            davCalendarPushNeedsEcho(binding, operation)
        }
      if (pendingNative.isNotEmpty()) {
        return@withContext blocked(
          id,
          generation,
          binding,
          requested,
          pendingNative.map {
            problem(
              "native_confirmation_pending",
              op = it.id,
            )
          },
        )
      }
      // Creates that no native item has claimed yet also block, one problem per operation.
      val pendingCreates = davCalendarCreatesAwaitingClaim(binding)
      if (pendingCreates.isNotEmpty()) {
        return@withContext blocked(
          id,
          generation,
          binding,
          requested,
          pendingCreates.map { problem("native_confirmation_pending", op = it.id) },
        )
      }
      // The container must be ready and still come from the provider recorded on the binding.
      val owner = containers.inspect(binding)
      if (!owner.ready || owner.provider != binding.provider) {
        return@withContext blocked(
          id,
          generation,
          binding,
          requested,
          listOf(problem("container_changed")),
        )
      }
      // Rights are checked against the requested direction, not the current one.
      val identity = source.identity(id, generation, principalReader)
      if (!identity.permits(requested)) {
        return@withContext blocked(
          id,
          generation,
          binding,
          requested,
          listOf(problem("rights")),
        )
      }
      val remote = source.inventory(id, generation)
      val inventory = contents.inventory(binding)
      davCalendarConfiguredSetup(binding, inventory.calendar)
      val problems = mutableListOf<DavDeviceCalendarSyncProblem>()
      // Remote resources are keyed by member identity, which combines the collection id with the
      // href. Mapped and remote hrefs are matched through that identity rather than as raw
      // strings.
      val remoteByMember =
        remote.resources.associateBy { member(binding, it.href) }
      // A resource id can own several mapping rows. They are checked together below.
      val mapped = binding.mappings.groupBy { it.resourceId }
      // Member identities of every mapped href. Remote resources outside this set and outside
      // retained count as remote_added.
      val remoteFallback = mapped.keys.mapTo(mutableSetOf()) { member(binding, it) }
      // An empty selectedAccountKey falls back to the binding's connection source account.
      val accountKey =
        selectedAccountKey.ifEmpty {
          binding.calendarConnectionSource().accountKey
        }
      // Unmapped items on either side that the retained result lists are left out of remote_added
      // and native_unmapped.
      val retained =
        davCalendarUnmappedRetained(
          binding,
          inventory,
          remote,
          identity.principal,
          originals,
          accountKey,
        )
      // Each mapped resource is first checked for principal drift. It then takes the kept-calendar
      // path or the plain mapping path.
      mapped.forEach { (href, rows) ->
        val processed = davCalendarConfirmedSource(binding, href)
        if (processed == null) {
          problems += problem("principal_changed", resource = href)
        } else {
          // Participant and mailbox addresses are lowercased before comparing, so sets differing
          // only in letter case, such as "Ann" and "ann", still match.
          val sourceRecipients =
            processed.participantAddresses
              .map { it.lowercase() }
              .toSet()
          val currentRecipients =
            identity.mailboxAddresses
              .map { it.lowercase() }
              .toSet()
          if (sourceRecipients != currentRecipients) {
            problems += problem("principal_changed", resource = href)
          }
        }
        // singleOrNull gives null when no keep matches and also when two or more do. In both cases
        // the resource takes the plain mapping path.
        val kept = binding.calendarKeeps.singleOrNull { it.snapshot.resourceId == href }
        if (kept != null) {
          val remoteResource = remoteByMember[member(binding, href)]
          // Keeps with presence metadata delegate both the native and remote checks to
          // reviewDavCalendarKeptPresence.
          if (kept.snapshot.hasPresenceMetadata) {
            val presence =
              reviewDavCalendarKeptPresence(binding, kept, inventory, remote, originals)
            if (!presence.localUnchanged) {
              problems += problem("local_changes", resource = href)
            }
            if (!presence.remoteUnchanged) {
              problems += problem("remote_changed", resource = href)
            }
          } else if (remoteResource == null) {
            problems += problem("remote_removed", resource = href)
          } else if (detachedReview) {
            if (!davCalendarKeptResourceSettled(binding, kept, inventory)) {
              problems += problem("local_changes", resource = href)
            }
            val version =
              originals.load(kept.snapshot.remoteOriginal)
            if (
              version.text != remoteResource.icalendar ||
                calendarMailEtagIdentity(remoteResource.etag) !=
                calendarMailEtagIdentity(kept.snapshot.remoteVersion)
            ) {
              problems += problem("remote_changed", resource = href)
            }
          } else {
            // The checkpoint is planned in BOTH direction against the accepted original as a
            // CalDavResource. Any non-empty native field set in the result means native edits.
            try {
              val checkpoint =
                DavDeviceCalendarKeptCheckpoint.restore(
                  kept.snapshot,
                  binding,
                  inventory,
                  originals,
                )
              val accepted =
                originals.load(kept.snapshot.remoteOriginal)
              val plan =
                checkpoint.plan(
                  binding,
                  inventory,
                  CalDavResource(
                    href,
                    kept.snapshot.remoteVersion,
                    accepted.text,
                  ),
                  kept.snapshot.remoteOriginal,
                  originals,
                  DavDeviceDirection.BOTH,
                )
              if (plan.nativeFields.values.any { fields -> fields.isNotEmpty() }) {
                problems += problem("local_changes", resource = href)
              }
              if (!davCalendarKeptResourceSettled(binding, kept, inventory)) {
                problems += problem("native_tracking", resource = href)
              }
              if (
                accepted.text != remoteResource.icalendar ||
                  calendarMailEtagIdentity(remoteResource.etag) !=
                  calendarMailEtagIdentity(kept.snapshot.remoteVersion)
              ) {
                problems += problem("remote_changed", resource = href)
              }
            } catch (error: DavDeviceCalendarKeptChangesUnavailable) {
              // The error code is appended to the key, so a code "x" becomes
              // "device.calendar.direction.baseline.x".
              problems += problem("baseline.${error.code}", resource = href)
            }
          }
        } else {
          // Native changes and tracking-only events are reported separately from the remote
          // comparison that follows.
          try {
            val local =
              reviewDavDeviceCalendarLocalResource(
                binding,
                href,
                inventory,
                originals,
                detachedReview = detachedReview,
              )
            if (local.hasChanges) {
              problems += problem("local_changes", resource = href)
            }
            if (local.events.any { it.trackingOnly }) {
              problems += problem("native_tracking", resource = href)
            }
          } catch (error: DavDeviceCalendarBaselineUnavailable) {
            problems += problem("baseline.${error.code}", resource = href)
          }
          val remoteResource = remoteByMember[member(binding, href)]
          if (remoteResource == null) {
            problems += problem("remote_removed", resource = href)
          } else {
            // Every row must share one non-null original and an etag identity equal to the remote
            // one. Because none also tests the first row for null, reference is non-null whenever
            // the && reaches the load.
            val reference = rows.first().original
            val unchanged =
              rows.none { row ->
                row.original == null ||
                  row.original != reference ||
                  calendarMailEtagIdentity(row.remoteVersion) !=
                  calendarMailEtagIdentity(remoteResource.etag)
              } &&
                originals.load(reference!!).text == remoteResource.icalendar
            if (!unchanged) {
              problems += problem("remote_changed", resource = href)
            }
          }
        }
      }
      // A remote resource that matches no mapped member and is not retained is reported by its raw
      // href.
      remote.resources
        .filter { resource ->
          member(binding, resource.href) !in remoteFallback &&
            resource.href !in retained.remote
        }
        .forEach { problems += problem("remote_added", resource = it.href) }
      // A native event is unmapped when its id is neither managed by the binding nor retained.
      val managedIds = davCalendarManagedNativeIds(binding)
      inventory.events
        .filter { event ->
          event.id.toString() !in managedIds &&
            event.id.toString() !in retained.native
        }
        .forEach { problems += problem("native_unmapped", nativeId = it.id.toString()) }
      // Revalidating after collecting problems catches changes made during the review. The native
      // inventory is read again, and a different revision rejects the whole review.
      identity.revalidate()
      remote.revalidate()
      current(binding)
      val latest = contents.inventory(binding)
      if (latest.revision != inventory.revision) {
        throw DavDeviceCalendarDirectionReviewChanged()
      }
      // The plan records the native and remote revisions it was based on. Its checkpoint repeats
      // the same rechecks before the change is carried out.
      DavDeviceCalendarDirectionPlan(
        bindingId = id,
        generation = generation,
        revision = binding.revision,
        previous = binding.direction,
        requested = requested,
        nativeRevision = inventory.revision,
        remoteRevision = remote.revision,
        problems = problems.toList(),
        // Rechecks the reviewed state before the direction change goes ahead.
        checkpoint = {
          current(binding)
          identity.revalidate()
          remote.revalidate()
          if (contents.inventory(binding).revision != inventory.revision) {
            throw DavDeviceCalendarDirectionReviewChanged()
          }
        },
      )
    }

  /**
   * Throws when the binding is gone or is no longer equal to the one reviewed, so any change to it
   * cancels the plan.
   */
  internal suspend fun current(expected: DavDeviceBinding) {
    val now =
      bindings.get(expected.id) ?: throw DavDeviceCalendarDirectionReviewChanged()
    if (now != expected) {
      throw DavDeviceCalendarDirectionReviewChanged()
    }
  }

  /**
   * Every code is prefixed, so "rights" becomes the reason key "device.calendar.direction.rights".
   */
  private fun problem(
    code: String,
    resource: String? = null,
    op: String? = null,
    nativeId: String? = null,
  ): DavDeviceCalendarSyncProblem =
    DavDeviceCalendarSyncProblem(
      reasonKey = "device.calendar.direction.$code",
      resourceId = resource,
      operationId = op,
      nativeId = nativeId,
    )

  /**
   * Blocked plans carry null native and remote revisions because no inventory was compared.
   */
  private fun blocked(
    id: String,
    generation: Long,
    binding: DavDeviceBinding,
    requested: DavDeviceDirection,
    problems: List<DavDeviceCalendarSyncProblem>,
  ): DavDeviceCalendarDirectionPlan =
    DavDeviceCalendarDirectionPlan(
      bindingId = id,
      generation = generation,
      revision = binding.revision,
      previous = binding.direction,
      requested = requested,
      nativeRevision = null,
      remoteRevision = null,
      problems = problems,
      // A blocked plan can never be carried out.
      checkpoint = { throw DavDeviceCalendarDirectionReviewChanged() },
    )

  /**
   * Member identity depends on the binding's collection id as well as the href.
   */
  private fun member(
    binding: DavDeviceBinding,
    href: String,
  ): String =
    davDeviceCalendarMemberIdentity(binding.source.collectionId, href)
}
