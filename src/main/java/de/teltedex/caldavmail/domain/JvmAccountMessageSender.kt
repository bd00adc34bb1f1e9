/*
 * Bridges domain mail operations to the protocol layer's SmtpMessageSender, and runs each blocking
 * call on Dispatchers.IO. Protocol exceptions are rethrown as domain exceptions, so callers never
 * see protocol types. Calendar scheduling mail is split into recipient batches by the event. Each
 * batch becomes a MailDraft with its own encoded MIME, and all the drafts go to the outbox
 * together. Replies, proposals and editable cancellations only convert the account to protocol
 * settings and delegate to top-level preparation functions.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalendarFileCodec
import de.teltedex.caldavmail.protocol.MailPreparationException
import de.teltedex.caldavmail.protocol.SmtpMessageSender
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class JvmAccountMessageSender : AccountMessageSender {
    override suspend fun submitQueued(account: AccountDraft, draft: MailDraft) {
        // The MIME here was prepared earlier, so a preparation failure means the stored draft
        // cannot be read, not that the user's input was rejected.
        withContext(Dispatchers.IO) {
            try {
                SmtpMessageSender().submitQueued(account.toProtocolSettings(), draft.encodedMime)
            } catch (error: MailPreparationException) {
                throw PreparedMailUnreadableException(error)
            } catch (error: de.teltedex.caldavmail.protocol.MailNotSubmittedException) {
                throw de.teltedex.caldavmail.domain.MailNotSubmittedException(error)
            }
        }
    }

    override suspend fun send(
        account: AccountDraft,
        to: String,
        cc: String,
        bcc: String,
        subject: String,
        body: String
    ): String = withContext(Dispatchers.IO) {
        // The diagnostic detail holds only two booleans, so recipient addresses and content stay
        // out of it. The block's result, the protocol result's detail string, is what send
        // returns.
        defaultDiagnosticService().operation(
            "message.send",
            "hasCc=${cc.isNotBlank()} hasBcc=${bcc.isNotBlank()}"
        ) {
            try {
                SmtpMessageSender().send(
                    account.toProtocolSettings(),
                    to,
                    cc,
                    bcc,
                    subject,
                    body
                ).detail
            } catch (error: MailPreparationException) {
                // On a fresh send, a preparation failure is reported as a rejected draft, unlike
                // the unreadable-draft mapping in submitQueued.
                throw MailDraftRejectedException(error)
            } catch (error: de.teltedex.caldavmail.protocol.MailNotSubmittedException) {
                throw de.teltedex.caldavmail.domain.MailNotSubmittedException(error)
            }
        }
    }

    override suspend fun prepareCalendarReply(
        account: AccountDraft,
        event: CalendarEvent,
        answer: InvitationAnswer,
        comment: String
    ): MailDraft =
        withContext(Dispatchers.IO) {
            prepareLocalCalendarReply(
                settings = account.toProtocolSettings(),
                account = account,
                event = event,
                answer = answer,
                comment = comment
            )
        }

    override suspend fun prepareInvitationProposal(
        account: AccountDraft,
        invitation: CalendarInvitationDetails,
        occurrence: CalendarEvent,
        start: Long,
        end: Long,
        comment: String
    ): MailDraft =
        withContext(Dispatchers.IO) {
            prepareInvitationProposalMail(
                settings = account.toProtocolSettings(),
                account = account,
                invitation = invitation,
                occurrence = occurrence,
                start = start,
                end = end,
                comment = comment
            )
        }

    /**
     * An empty comment makes each draft body fall back to the event description in calendarMail.
     */
    override suspend fun sendCalendarInvitation(account: AccountDraft, event: CalendarEvent): CalendarMailDelivery =
        calendarMail(account, event, event.attendees, "REQUEST", event.title, "", "Einladung")

    override suspend fun sendCalendarUpdate(
        account: AccountDraft,
        event: CalendarEvent,
        recipients: List<String>
    ): CalendarMailDelivery =
        calendarMail(account, event, recipients, "REQUEST", "Aktualisierung: ${event.title}", "", "Aktualisierung")

    /**
     * This is the only caller that passes entireEvent explicitly. The other calendar mails use the
     * default of true.
     */
    override suspend fun sendCalendarCancellation(
        account: AccountDraft,
        event: CalendarEvent,
        recipients: List<String>,
        optionalComment: String,
        entireEvent: Boolean
    ): CalendarMailDelivery =
        calendarMail(account, event, recipients, "CANCEL", "Absage: ${event.title}", optionalComment, "Absage", entireEvent)

    override suspend fun prepareCalendarCancellationDraft(
        account: AccountDraft,
        target: CalendarEvent,
        cancellation: CalendarEvent,
        recipients: List<String>,
        draft: MailDraft
    ): MailDraft =
        withContext(Dispatchers.IO) {
            prepareEditableCalendarCancellation(
                settings = account.toProtocolSettings(),
                target = target,
                cancellation = cancellation,
                recipients = recipients,
                draft = draft
            )
        }

    private suspend fun calendarMail(
        account: AccountDraft,
        event: CalendarEvent,
        recipients: List<String>,
        method: String,
        subject: String,
        comment: String,
        label: String,
        entireEvent: Boolean = true
    ): CalendarMailDelivery = withContext(Dispatchers.IO) {
        // The CANCEL method both changes how recipients are batched and narrows the attendee list
        // of each batch.
        val cancellation = method == "CANCEL"
        val sender = SmtpMessageSender()
        // Each batch and its components yield one draft. For example, two batches produce two
        // drafts, each with separately prepared MIME, and all of them reach the outbox in one
        // call.
        val drafts = event.schedulingMailBatches(recipients, cancellation).map { (batch, components) ->
            val draft = MailDraft(
                accountKey = account.accountKey(),
                to = batch.joinToString(", "),
                subject = subject,
                body = comment.ifBlank { event.description },
                remoteMailboxId = "@calendar"
            )
            // A cancellation only lists the recipients of its own batch as attendees.
            val scheduledEvent = if (cancellation) event.copy(attendees = batch) else event
            // Each component is exported with its own base UID and recurrence properties. A null
            // recurrence id becomes an empty string.
            val series = components.map { component ->
                CalendarFileCodec.ExportEvent(
                    component.toProtocolPayload(
                        defaultOrganizer = account.emailAddress,
                        eventUid = calendarBaseUid(component)
                    ),
                    component.recurrenceProperties,
                    component.recurrenceId.orEmpty(),
                    null
                )
            }
            val mime = sender.prepareCalendar(
                account.toProtocolSettings(),
                scheduledEvent.toProtocolPayload(account.emailAddress, calendarBaseUid(scheduledEvent)),
                batch,
                method,
                subject,
                comment,
                label,
                draft.id,
                entireEvent,
                series
            )
            // If prepareCalendar returns null, this throws a NullPointerException and aborts the
            // whole mapping, so no draft of this event reaches the outbox.
            draft.copy(encodedMime = mime!!)
        }
        // The outbox receives this instance together with the prepared drafts, and its delivery
        // result becomes the method's result.
        defaultMailOutbox().sendPreparedCalendarMail(drafts, account, this@JvmAccountMessageSender)
    }
}
