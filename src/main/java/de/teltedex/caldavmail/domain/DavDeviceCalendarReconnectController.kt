/*
 * Moves a detached calendar binding into the switching phase by appending a configure-calendar
 * operation that carries the requested direction and the account change. The two public entry
 * points differ only in the plan precondition they demand and in whether the change is marked
 * review-only. Both delegate to prepare, which revalidates the plan and then, inside the bridge's
 * calendar direction barrier, rereads the stored binding and checks it against the plan. It then
 * checks container permission, the owned container and the provider inventory. Finally it encodes
 * a direction payload and replaces the stored binding with the advanced copy, returning the result
 * of that replace.
 */
package de.teltedex.caldavmail.domain

internal class DavDeviceCalendarReconnectController(
  private val bindings: EncryptedDavDeviceBindings,
  private val deviceKey: String,
  private val contents: DavDeviceCalendarContents = defaultDavDeviceCalendarContents(),
  private val containers: DavDeviceContainers = defaultDavDeviceContainers(),
) {
  private val bridge = DavDeviceBridge(bindings, deviceKey)

  /**
   * Accepted only when the comparison reports an unchanged baseline; the resulting connection
   * change is not review-only.
   */
  suspend fun request(plan: DavDeviceCalendarReconnectPlan): DavDeviceBinding {
    require(plan.comparison.unchangedBaseline)
    return prepare(plan, reviewOnly = false)
  }

  /**
   * Accepted only when the plan can reconcile; the connection change is marked review-only.
   */
  suspend fun beginReconciliation(plan: DavDeviceCalendarReconnectPlan): DavDeviceBinding {
    require(plan.canReconcile)
    return prepare(plan, reviewOnly = true)
  }

  private suspend fun prepare(plan: DavDeviceCalendarReconnectPlan, reviewOnly: Boolean): DavDeviceBinding {
    plan.revalidate()
    return bridge.calendarDirectionBarrier {
      // A binding that has vanished since the plan was built raises DavDeviceBindingChanged
      // instead of a require failure.
      val binding = bindings.get(plan.selection.bindingId) ?: throw DavDeviceBindingChanged()
      val comparison = plan.comparison
      // The stored binding must still be exactly what the plan saw: same source, generation,
      // revision and previous direction, detached, with its initial seed done; any concurrent edit
      // fails here.
      require(
        binding.source == plan.selection.source &&
          binding.source.deviceKey == deviceKey &&
          binding.source.kind == DavDeviceKind.CALENDAR &&
          binding.phase == DavDevicePhase.DETACHED &&
          binding.initialSeedComplete &&
          binding.generation == plan.selection.generation &&
          binding.revision == comparison.revision &&
          binding.direction == comparison.previous,
      )
      require(containers.supported && containers.deviceKey == deviceKey && containers.hasPermission(DavDeviceKind.CALENDAR))
      val owned = containers.inspect(binding)
      require(owned.ready && owned.provider == binding.provider)
      val inventory = contents.inventory(binding)
      // A provider inventory revision that differs from the one captured in the comparison means
      // the review is stale.
      if (inventory.revision != comparison.nativeRevision) throw DavDeviceCalendarDirectionReviewChanged()
      val setup = davCalendarConfiguredSetup(binding, inventory.calendar)
      val principal = requireNotNull(plan.principal)
      require(principal.collectionIsCalendar == true && principal.principalUrl.isNotBlank())
      // A writable collection is demanded only when the requested direction is not DAV_TO_DEVICE.
      require(comparison.requested == DavDeviceDirection.DAV_TO_DEVICE || principal.collectionWritable == true)
      // The marker must be present, because its value is stored in the payload as previousMarker.
      require(inventory.calendar.values.containsKey("cal_sync3"))
      val payload = DavDeviceCalendarDirectionPayload(
        source = binding.source,
        previous = binding.direction,
        target = comparison.requested,
        setup = setup,
        previousMarker = inventory.calendar.get("cal_sync3"),
        principalUrl = principal.principalUrl,
        reconnect = DavCalendarConnectionChange(
          previousAccountKey = binding.calendarConnectionSource().accountKey,
          targetAccountKey = plan.selection.accountKey,
          reviewOnly = reviewOnly,
        ),
      )
      // Generation and revision both advance by one and the requested direction waits as the
      // pending one; the new operation carries the same incremented generation.
      binding.copy(
        phase = DavDevicePhase.SWITCHING,
        generation = binding.generation + 1L,
        revision = binding.revision + 1L,
        pendingDirection = comparison.requested,
        operations = binding.operations + DavDeviceOperation(
          id = newCalendarRecordId(),
          generation = binding.generation + 1L,
          kind = DavDeviceOperationKind.CONFIGURE_CALENDAR,
          origin = DavDeviceOperationOrigin.ADMINISTRATION,
          payloadReference = payload.encode(),
          expectedRemoteVersion = requireNotNull(comparison.remoteRevision),
          expectedProviderVersion = inventory.revision,
        ),
        errorKey = "",
      ).let { bindings.replace(binding, it) }
    }
  }
}
