/*
 * Recognizes administration PUSH_CREATE operations tied to a calendar connection review and
 * decides whether they may still be written. The shape check decodes the create payload and
 * matches it against its review parent. The write check adds that the binding is still switching
 * at that generation with that parent as the current review. The source helpers resolve the
 * parent's source, and the explicit lookup tries recreation, then reconnect create, then reconnect
 * update.
 */
package de.teltedex.caldavmail.domain

/**
 * Any decode error, require failure, or single() finding zero or several parents yields false.
 */
internal fun davCalendarReconnectCreateOperation(binding: DavDeviceBinding, op: DavDeviceOperation): Boolean = runCatching {
  require(
    op.kind == DavDeviceOperationKind.PUSH_CREATE &&
      op.origin == DavDeviceOperationOrigin.ADMINISTRATION,
  )
  val payload = DavDeviceCalendarCreatePayload.decode(op.payloadReference)
  val parent = binding.operations.single { it.id == payload.reviewParentId }
  require(
    payload.source == binding.source &&
      payload.recreation == null &&
      parent.isCalendarConnectionReview() &&
      parent.generation == op.generation &&
      op.entityKey == davCalendarResourceKey(payload.resourceId) &&
      DavDeviceCalendarDirectionPayload.decode(parent.payloadReference).source == binding.source,
  )
  true
}.getOrDefault(false)

internal fun davCalendarReconnectCreateCanWrite(binding: DavDeviceBinding, op: DavDeviceOperation): Boolean = runCatching {
  require(davCalendarReconnectCreateOperation(binding, op))
  val payload = DavDeviceCalendarCreatePayload.decode(op.payloadReference)
  // The result must still be unset, and there must be no expected remote version while a provider
  // version is present.
  require(
    binding.phase == DavDevicePhase.SWITCHING &&
      binding.generation == op.generation &&
      binding.calendarConnectionReview()?.id == payload.reviewParentId &&
      payload.result == null &&
      op.expectedRemoteVersion.isEmpty() &&
      op.expectedProviderVersion.isNotBlank() &&
      davCalendarCreateMappingPermitted(binding, op, payload),
  )
  true
}.getOrDefault(false)

/**
 * Null whenever the operation fails the reconnect create shape check.
 */
internal fun davCalendarReconnectCreateSource(binding: DavDeviceBinding, op: DavDeviceOperation): DavDeviceSource? = op
  .takeIf { davCalendarReconnectCreateOperation(binding, it) }
  ?.let {
    davCalendarReviewParentSource(binding, DavDeviceCalendarCreatePayload.decode(op.payloadReference).reviewParentId)
  }

/**
 * Returns the first non-null source in this order.
 */
internal fun davCalendarExplicitReviewSource(binding: DavDeviceBinding, op: DavDeviceOperation): DavDeviceSource? =
  davCalendarRecreationSource(binding, op)
    ?: davCalendarReconnectCreateSource(binding, op)
    ?: davCalendarReconnectUpdateSource(binding, op)
