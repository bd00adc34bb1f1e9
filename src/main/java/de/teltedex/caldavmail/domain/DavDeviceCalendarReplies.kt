/*
 * Decides whether a device calendar push operation carries a reply waiting for mail handoff, one
 * that has gone inactive, or a valid handoff step, and builds the reply mail draft. The three
 * predicates wrap their checks in runCatching, so a failed require or payload decode yields false
 * instead of throwing. prepareDavCalendarDeviceReply projects the stored document, picks one
 * original component per edited entity and joins the reply parts into one MIME message addressed
 * to the organizer of the first selected event.
 */
package de.teltedex.caldavmail.domain

/**
 * The prefix namespaces the operation id: "op7" becomes "device:op7", which is then passed to
 * calendarReplyMailId.
 */
fun davCalendarReplyMailOperation(
    operationId: String,
): String = "device:" + operationId

fun davCalendarReplyHandoffPending(
    binding: DavDeviceBinding,
    operation: DavDeviceOperation,
): Boolean = runCatching {
    // Only confirmed calendar upserts from a user change or a reconnect update qualify; anything
    // else throws here and the function returns false.
    require(
        binding.source.kind == DavDeviceKind.CALENDAR &&
            operation.kind == DavDeviceOperationKind.PUSH_UPSERT &&
            (
                operation.origin == DavDeviceOperationOrigin.USER_CHANGE ||
                    davCalendarReconnectUpdateOperation(binding, operation)
                ) &&
            operation.state == DavDeviceOperationState.CONFIRMED,
    )
    val payload = DavDeviceCalendarPushPayload.decode(
        operation.payloadReference,
    )
    val reply = payload.reply
    // A missing reply counts as not pending, since null == true is false.
    payload.source == binding.source && reply?.handoffPending == true
}.getOrDefault(false)

fun davCalendarReplyInactive(
    binding: DavDeviceBinding,
    operation: DavDeviceOperation,
): Boolean = runCatching {
    // Unlike the handoff check, reconnect updates are not accepted here, and the operation must be
    // NOT_APPLIED.
    require(
        binding.source.kind == DavDeviceKind.CALENDAR &&
            operation.kind == DavDeviceOperationKind.PUSH_UPSERT &&
            operation.origin == DavDeviceOperationOrigin.USER_CHANGE &&
            operation.state == DavDeviceOperationState.NOT_APPLIED,
    )
    val payload = DavDeviceCalendarPushPayload.decode(
        operation.payloadReference,
    )
    // Inactive means the payload still holds a reply but has no keep request id and no result.
    payload.source == binding.source &&
        payload.keepRequestId.isEmpty() &&
        payload.result == null &&
        payload.reply != null
}.getOrDefault(false)

fun prepareDavCalendarDeviceReply(
    plan: DavCalendarReplyPlan,
    document: CalendarOriginalDocument,
    participants: Set<String>,
    schemaVersion: Int,
    operationId: String,
): MailDraft {
    // There is no runCatching here, so an agent other than CLIENT or an already handed-off plan
    // throws IllegalArgumentException to the caller.
    require(plan.agent == DavCalendarReplyAgent.CLIENT && !plan.handedOff)
    val events = projectDavDeviceCalendarDocument(
        document,
        participants,
        schemaVersion,
    ).associateBy(DavDeviceProjectedCalendarEvent::entityKey)
    // getValue throws if an edit key is absent from the projected events.
    val selected = plan.edits.keys.map { key ->
        events.getValue(key).originalComponent
    }.distinct()
    // Two edit keys sharing one original component collapse in distinct, for example 1 against 2,
    // so this check rejects them.
    require(selected.size == plan.edits.size)
    // Entries whose event has no originalStart sort first, because false orders before true, and
    // ties are broken by key, giving a stable part order.
    val prepared = plan.edits.entries
        .sortedWith(
            compareBy<Map.Entry<String, DavCalendarParticipationEdit>>(
                { events.getValue(it.key).originalStart != null },
                { it.key },
            ),
        ).map { entry ->
            val component = events.getValue(entry.key).originalComponent
            DavCalendarReplyPart(
                calendar = selectDavCalendarReplyComponent(
                    document.text,
                    component,
                    document.reference.interpretationTimeZone,
                ),
                answer = entry.value.answer,
            )
        }
    val id = calendarReplyMailId(
        davCalendarReplyMailOperation(operationId),
    )
    val mime = prepareDavCalendarReplyMime(
        actor = plan.actor,
        parts = prepared,
        submissionId = id,
        context = document.reference.interpretationTimeZone,
    )
    // The organizer is read by the first selected component's position in components, so
    // readEvents must list events in that same order; with no edits, first() throws.
    val organizer = document.readEvents()[
        document.components.indexOf(selected.first())
    ].organizer
    return MailDraft(
        id = id,
        accountKey = plan.mailAccountKey,
        to = organizer,
        subject = mime.first,
        body = "Terminantwort aus dem Gerätekalender",
        encodedMime = mime.second,
        fromAlias = plan.actor,
    )
}

fun davCalendarReplyHandoffTransition(
    binding: DavDeviceBinding,
    old: DavDeviceOperation,
    next: DavDeviceOperation,
): Boolean = runCatching {
    // Apart from payloadReference, next must equal old in every field, as checked through copy
    // equality.
    require(
        binding.source.kind == DavDeviceKind.CALENDAR &&
            old.kind == DavDeviceOperationKind.PUSH_UPSERT &&
            (
                old.origin == DavDeviceOperationOrigin.USER_CHANGE ||
                    davCalendarReconnectUpdateOperation(binding, old)
                ) &&
            old.state == DavDeviceOperationState.CONFIRMED &&
            old.copy(payloadReference = next.payloadReference) == next,
    )
    val before = DavDeviceCalendarPushPayload.decode(old.payloadReference)
    val after = DavDeviceCalendarPushPayload.decode(next.payloadReference)
    // A payload without a reply makes requireNotNull throw, which becomes false.
    val reply = requireNotNull(before.reply)
    // The only accepted change to the reply is handedOff switching to true.
    require(
        before.source == binding.source &&
            before.result != null &&
            reply.handoffPending &&
            after.reply == reply.copy(handedOff = true),
    )
    // Re-encoding the new payload with the old reply must reproduce the old reference exactly, so
    // no other payload field may change.
    after.copy(reply = reply).encode() == old.payloadReference
}.getOrDefault(false)
