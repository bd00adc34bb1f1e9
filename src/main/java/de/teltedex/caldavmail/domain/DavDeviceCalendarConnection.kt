/*
 * Tracks which account a calendar binding is connected to by replaying connection changes stored
 * in CONFIGURE_CALENDAR payloads. Such payloads are recognized by a fixed encoded prefix and
 * decode to a reconnect naming previous and target account keys. calendarConnectionSource chains
 * confirmed changes in list order, then applies one in-flight change of the current generation
 * while switching.
 */
package de.teltedex.caldavmail.domain

private val davCalendarConnectionPrefix = CollectionFields.encode("dav-calendar-direction-v4")

internal fun davCalendarReviewParentSource(
    binding: DavDeviceBinding,
    parentId: String,
): DavDeviceSource {
    // single throws unless exactly one operation has this id, and the parent must be a review.
    val parent = binding.operations.single { it.id == parentId }
    require(parent.isCalendarConnectionReview())
    val payload = DavDeviceCalendarDirectionPayload.decode(parent.payloadReference)
    require(payload.source == binding.source)
    // A review payload without reconnect data fails here.
    return binding.source.copy(
        accountKey = requireNotNull(payload.reconnect).targetAccountKey,
    )
}

internal fun DavDeviceOperation.hasCalendarConnectionPayload(): Boolean =
    kind == DavDeviceOperationKind.CONFIGURE_CALENDAR &&
        payloadReference.startsWith(davCalendarConnectionPrefix)

internal fun DavDeviceOperation.isCalendarConnectionReview(): Boolean =
    hasCalendarConnectionPayload() &&
        DavDeviceCalendarDirectionPayload.decode(payloadReference).reconnect?.reviewOnly == true

internal fun DavDeviceBinding.calendarConnectionReview(): DavDeviceOperation? =
    operations.singleOrNull {
        // This checks the binding's phase, so nothing matches unless the binding is switching; two
        // prepared reviews also give null.
        phase == DavDevicePhase.SWITCHING &&
            it.generation == generation &&
            it.state == DavDeviceOperationState.PREPARED &&
            it.isCalendarConnectionReview()
    }

internal fun davCalendarConnectionChange(
    binding: DavDeviceBinding,
    operation: DavDeviceOperation,
): DavCalendarConnectionChange? {
    // Non-calendar bindings and unprefixed operations give null so callers skip them. A prefixed
    // operation that is not administrative, names another source or lacks a reconnect throws.
    if (binding.source.kind != DavDeviceKind.CALENDAR || !operation.hasCalendarConnectionPayload()) return null
    require(operation.origin == DavDeviceOperationOrigin.ADMINISTRATION)
    val payload = DavDeviceCalendarDirectionPayload.decode(operation.payloadReference)
    require(payload.source == binding.source)
    return requireNotNull(payload.reconnect)
}

internal fun DavDeviceBinding.calendarConnectionSource(): DavDeviceSource {
    if (source.kind != DavDeviceKind.CALENDAR) return source
    var accountKey = source.accountKey
    operations.filter { it.state == DavDeviceOperationState.CONFIRMED }.forEach { operation ->
        val change = davCalendarConnectionChange(this, operation) ?: return@forEach
        // Each confirmed change must start where the last ended: a binding on A with confirmed A→B
        // then B→C ends on C. A review-only change throws.
        require(!change.reviewOnly && change.previousAccountKey == accountKey)
        accountKey = change.targetAccountKey
    }
    if (phase == DavDevicePhase.SWITCHING) {
        // A prepared, dispatching or not-applied change already counts while switching; more than
        // one such operation gives null and is skipped.
        operations.singleOrNull {
            it.generation == generation &&
                it.kind == DavDeviceOperationKind.CONFIGURE_CALENDAR &&
                it.state in setOf(
                    DavDeviceOperationState.PREPARED,
                    DavDeviceOperationState.DISPATCHING,
                    DavDeviceOperationState.NOT_APPLIED,
                )
        }?.let { operation ->
            davCalendarConnectionChange(this, operation)?.let { change ->
                require(change.previousAccountKey == accountKey)
                accountKey = change.targetAccountKey
            }
        }
    }
    return source.copy(accountKey = accountKey).also(DavDeviceSource::validate)
}
