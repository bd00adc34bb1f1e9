/*
 * Builds replies to calendar invitations and delivers them, either as a local mail draft or by
 * replaying a queued mutation against the server. prepareLocalCalendarReply serializes one event
 * and has InvitationResponseService turn it into a MIME reply. deliverQueuedCalDavReply picks a
 * service call for each mutation type. A MailOutbox is used only when the organizer must be told
 * or a time is proposed, and delivery is keyed by the mutation id so a retry resumes instead of
 * preparing again. calendarReplyPreview renders the plain-text body stored with such a draft.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.ConnectionSettings
import de.teltedex.caldavmail.protocol.InvitationResponseService
import de.teltedex.caldavmail.protocol.InvitationResponseStatus
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun prepareLocalCalendarReply(
    settings: ConnectionSettings,
    account: AccountDraft,
    event: CalendarEvent,
    answer: InvitationAnswer,
    comment: String,
): MailDraft {
    // The draft is built first so that its id can be passed to the service. Afterwards only
    // subject and encodedMime are replaced, and the comment stays as the body.
    val draft = MailDraft(accountKey = accountKey(account), to = event.organizer, subject = event.title, body = comment, remoteMailboxId = "@calendar")
    val prepared = InvitationResponseService().prepareCalendarReply(
        settings,
        writeCalendarFile(listOf(event)),
        InvitationResponseStatus.valueOf(answer.name),
        comment,
        draft.id,
    )
    return draft.copy(subject = prepared.subject(), encodedMime = prepared.encodedMime())
}

suspend fun deliverQueuedCalDavReply(
    settings: ConnectionSettings,
    account: AccountDraft,
    mutation: PendingCalendarMutation,
    outbox: MailOutbox? = null,
    sender: AccountMessageSender? = null,
): CalendarReplyDelivery {
    // Mutations without an answer fail here with IllegalArgumentException before any server or
    // outbox work.
    val answer = requireNotNull(mutation.answer)
    val event = mutation.event
    // The `+` on the map replaces any earlier status for the account's address. This locally
    // updated event is returned on every path, with or without mail.
    val updated = event.copy(
        participationStatus = answer,
        attendeeStatuses = event.attendeeStatuses + (account.emailAddress to answer),
    )
    // Proposals always mail the organizer, and responses do so only when notifyOrganizer is set.
    // Otherwise no outbox is needed and nothing is sent.
    val mailOutbox = if (mutation.type == CalendarMutationType.PROPOSE_TIME || mutation.notifyOrganizer) {
        outbox ?: defaultMailOutbox()
    } else {
        null
    }
    // If the outbox already holds a delivery for this mutation id, it is resumed. This way a
    // retried mutation does not prepare and send a second reply.
    val existingDelivery = mailOutbox?.calendarReplyDelivery(account, mutation.id)
    if (mailOutbox != null && existingDelivery != null) {
        return CalendarReplyDelivery(
            event = updated,
            mail = mailOutbox.resumePreparedCalendarReply(
                operationId = mutation.id,
                account = account,
                sender = sender ?: defaultMessageSender(),
            ),
        )
    }
    // Each branch below yields either a prepared reply or null. A null result exits through the
    // elvis operator with the updated event and no mail.
    val prepared = withContext(Dispatchers.IO) {
        defaultDiagnosticService().operation("calendar.reply.prepare", "type=${mutation.type}") {
            val service = InvitationResponseService()
            val status = InvitationResponseStatus.valueOf(answer.name)
            // Only SERIES scope applies the answer to all recurrences; any other scope targets the
            // single instance described by recurrenceId and its times.
            val allRecurring = mutation.recurrenceScope == CalendarRecurrenceScope.SERIES
            // This id matches the draft id below, so the outbox record and the prepared message
            // share one identity.
            val messageId = calendarReplyMailId(mutation.id)
            when (mutation.type) {
            CalendarMutationType.RESPOND -> {
                if (mutation.notifyOrganizer) {
                    service.prepareCalendarEventReply(
                        settings,
                        event.resourceId,
                        status,
                        mutation.comment,
                        event.recurrenceId.orEmpty(),
                        event.startEpochMillis,
                        event.endEpochMillis,
                        allRecurring,
                        messageId,
                    )
                } else {
                    service.respondToCalendarEvent(
                        settings,
                        event.resourceId,
                        status,
                        mutation.comment,
                        false,
                        event.recurrenceId.orEmpty(),
                        event.startEpochMillis,
                        event.endEpochMillis,
                        allRecurring,
                    )
                    // The reply was made without preparing a message, so null makes the caller
                    // return without touching the outbox.
                    null
                }
            }
            CalendarMutationType.RESPOND_SERIES_OCCURRENCE -> {
                // requireNotNull fails for events without a recurrenceId, so this mutation type
                // needs an occurrence rather than a series master.
                val occurrence = InvitationResponseService.SeriesOccurrence(
                    calendarBaseUid(event),
                    requireNotNull(event.recurrenceId),
                    event.organizer,
                    event.sequence,
                    event.startEpochMillis,
                    event.endEpochMillis,
                )
                if (mutation.notifyOrganizer) {
                    service.prepareSeriesOccurrenceReply(
                        settings,
                        event.resourceId,
                        occurrence,
                        status,
                        mutation.comment,
                        messageId,
                    )
                } else {
                    service.respondToSeriesOccurrence(
                        settings,
                        event.resourceId,
                        occurrence,
                        status,
                        mutation.comment,
                        false,
                    )
                    null
                }
            }
            CalendarMutationType.PROPOSE_TIME -> {
                // Proposals always return a prepared message, which matches the outbox being
                // created unconditionally for PROPOSE_TIME.
                service.prepareCalendarEventProposal(
                    settings,
                    event.resourceId,
                    status,
                    mutation.proposedStartEpochMillis,
                    mutation.proposedEndEpochMillis,
                    mutation.comment,
                    event.recurrenceId.orEmpty(),
                    event.startEpochMillis,
                    event.endEpochMillis,
                    allRecurring,
                    messageId,
                )
            }
            else -> error("Not a calendar reply")
        }
        }
    } ?: return CalendarReplyDelivery(updated)
    // The preview shows the proposed times. allDay is forced off so they render with time of day
    // and zone.
    val previewEvent = if (mutation.type == CalendarMutationType.PROPOSE_TIME) {
        event.copy(
            startEpochMillis = mutation.proposedStartEpochMillis,
            endEpochMillis = mutation.proposedEndEpochMillis,
            allDay = false,
        )
    } else {
        event
    }
    val draft = MailDraft(
        id = calendarReplyMailId(mutation.id),
        accountKey = accountKey(account),
        to = event.organizer,
        subject = prepared.subject(),
        body = calendarReplyPreview(previewEvent, mutation.comment),
        remoteMailboxId = "@calendar",
        encodedMime = prepared.encodedMime(),
    )
    // The outbox is non-null here because a prepared reply only comes from the same cases that
    // created it at the top.
    val delivery = requireNotNull(mailOutbox).sendPreparedCalendarReply(
        draft = draft,
        account = account,
        sender = sender ?: defaultMessageSender(),
    )
    return CalendarReplyDelivery(updated, delivery)
}

private fun calendarReplyPreview(event: CalendarEvent, comment: String): String {
    // An id that ZoneId.of rejects falls back to the system zone, so the preview never fails on
    // the zone.
    val zone = runCatching { ZoneId.of(event.timeZoneId) }.getOrDefault(ZoneId.systemDefault())
    val start = Instant.ofEpochMilli(event.startEpochMillis).atZone(zone)
    val end = Instant.ofEpochMilli(event.endEpochMillis).atZone(zone)
    val period = if (event.allDay) {
        val first = start.toLocalDate()
        // All-day ends are treated as exclusive, and the last day is clamped to the first. For
        // example, a start at day D with an end at D+1 gives last = D, so a single date is shown.
        val last = end.toLocalDate().minusDays(1).let { if (it.isBefore(first)) first else it }
        if (first == last) first.toString() else "$first – $last"
    } else {
        "${start.toLocalDateTime().toString().replace('T', ' ')} – " +
            "${end.toLocalDateTime().toString().replace('T', ' ')} (${zone.id})"
    }
    // Blank parts are dropped; for example, an empty comment leaves just the title and period,
    // separated by one blank line.
    return listOf(event.title, period, comment).filter { it.isNotBlank() }.joinToString("\n\n")
}
