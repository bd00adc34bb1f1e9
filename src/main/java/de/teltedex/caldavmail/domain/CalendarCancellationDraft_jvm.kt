/*
 * Builds calendar cancellation mail drafts and reads back which event a draft cancels.
 * prepareEditableCalendarCancellation turns the cancellation event into a protocol payload and a
 * single calendar component, has SmtpMessageSender produce the MIME with the CANCEL method, then
 * has ImapDraftService embed the target event's identity in that MIME. calendarCancellationTarget
 * later extracts the same fields from the draft's encodedMime on the IO dispatcher, so both
 * functions depend on the link format kept by ImapDraftService.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalendarAttachmentData
import de.teltedex.caldavmail.protocol.CalendarEventPayload
import de.teltedex.caldavmail.protocol.CalendarFileCodec
import de.teltedex.caldavmail.protocol.CalendarShowAs
import de.teltedex.caldavmail.protocol.ConnectionSettings
import de.teltedex.caldavmail.protocol.ImapDraftService
import de.teltedex.caldavmail.protocol.SmtpMessageSender

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Yields null when ImapDraftService finds no cancellation link in the draft's MIME.
 */
internal suspend fun MailDraft.calendarCancellationTarget(): CalendarCancellationDraftTarget? =
    withContext(Dispatchers.IO) {
    ImapDraftService.calendarCancellationTarget(encodedMime)?.let { target ->
        CalendarCancellationDraftTarget(
            target.calendarId,
            target.uid,
            target.recurrenceId,
            target.resourceId,
            target.revision,
            target.sequence,
            target.startMillis,
            target.endMillis,
        )
    }
}

internal fun prepareEditableCalendarCancellation(
    settings: ConnectionSettings,
    target: CalendarEvent,
    cancellation: CalendarEvent,
    recipients: List<String>,
    draft: MailDraft,
): MailDraft {
    // A null recurrence id becomes an empty string, and a blank id means the whole series.
    val recurrenceId = cancellation.recurrenceId.orEmpty()
    // Recurrence data is only sent when the whole series is cancelled.
    val isWholeEvent = recurrenceId.isBlank()
    // Attendees are replaced by the chosen recipients and attachments are always dropped from the
    // cancellation.
    val masterCancellation = cancellation.copy(
        attendees = recipients,
        recurrenceRule = cancellation.recurrenceRule.takeIf { isWholeEvent },
        attachments = emptyList(),
        recurrenceProperties = cancellation.recurrenceProperties.takeIf { isWholeEvent }.orEmpty(),
    )
    val payload = masterCancellation.toProtocolPayload(
        defaultOrganizer = settings.emailAddress,
        eventUid = calendarBaseUid(masterCancellation),
    )
    val component = CalendarFileCodec.ExportEvent(
        payload,
        masterCancellation.recurrenceProperties,
        recurrenceId,
        null,
    )
    val encodedMime = SmtpMessageSender().prepareCalendar(
        settings,
        payload,
        recipients,
        "CANCEL",
        draft.subject,
        "",
        "Absage",
        draft.id,
        true,
        listOf(component),
    )
    // The link stores the target's identity, etag, sequence and times, not the cancellation's, so
    // the draft can later be matched to the stored event.
    return draft.copy(
        encodedMime = ImapDraftService.linkCalendarCancellation(
            encodedMime,
            ImapDraftService.CancellationTarget(
                target.calendarId,
                target.uid,
                target.recurrenceId.orEmpty(),
                target.resourceId,
                target.etag,
                target.sequence,
                target.startEpochMillis,
                target.endEpochMillis,
            ),
        ),
    )
}

