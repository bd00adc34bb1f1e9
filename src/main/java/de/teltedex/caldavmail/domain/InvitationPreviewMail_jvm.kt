/*
 * Builds a reply mail that proposes a new time for an invitation. It seeds a draft addressed to
 * the organizer, passes the calendar text to InvitationResponseService, then copies the returned
 * subject and encoded MIME onto the draft.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.ConnectionSettings
import de.teltedex.caldavmail.protocol.InvitationResponseService

internal fun prepareInvitationProposalMail(
    settings: ConnectionSettings,
    account: AccountDraft,
    invitation: CalendarInvitationDetails,
    occurrence: CalendarEvent,
    start: Long,
    end: Long,
    comment: String
): MailDraft {
    val seed = MailDraft(
        id = calendarReplyMailId(newCalendarRecordId()),
        accountKey = account.accountKey(),
        to = invitation.organizer,
        subject = invitation.summary,
        body = comment,
        remoteMailboxId = "@calendar"
    )
    // Without stored raw text, a calendar file is written from the occurrence with its attendees
    // removed.
    val raw = invitation.rawCalendar.ifBlank { writeCalendarFile(listOf(occurrence.copy(attendees = emptyList()))) }
    val prepared = InvitationResponseService().prepareCalendarProposal(
        settings,
        raw,
        start,
        end,
        comment,
        occurrence.recurrenceId.orEmpty(),
        seed.id
    )
    return seed.copy(subject = prepared.subject(), encodedMime = prepared.encodedMime())
}
