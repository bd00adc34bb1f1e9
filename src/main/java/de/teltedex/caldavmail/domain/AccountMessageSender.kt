package de.teltedex.caldavmail.domain

/**
 * SMTP side of a mail account: submits queued mail and prepares and sends calendar mail.
 */
interface AccountMessageSender {
    /** Submits the already encoded MIME of a queued [draft]. */
    suspend fun submitQueued(account: AccountDraft, draft: MailDraft)

    /** Sends a plain text mail and returns the server's answer. */
    suspend fun send(
        account: AccountDraft,
        to: String,
        cc: String,
        bcc: String,
        subject: String,
        body: String,
    ): String

    /** Prepares the iTIP reply to [event] as a queued-ready draft. */
    suspend fun prepareCalendarReply(
        account: AccountDraft,
        event: CalendarEvent,
        answer: InvitationAnswer,
        comment: String,
    ): MailDraft

    /** Prepares a counter proposal for [occurrence] with the new time [start]..[end]. */
    suspend fun prepareInvitationProposal(
        account: AccountDraft,
        invitation: CalendarInvitationDetails,
        occurrence: CalendarEvent,
        start: Long,
        end: Long,
        comment: String,
    ): MailDraft

    /**
     * Sends the invitation for [event]; no recipient list is passed, unlike an update or a
     * cancellation.
     */
    suspend fun sendCalendarInvitation(account: AccountDraft, event: CalendarEvent): CalendarMailDelivery

    /**
     * Only [recipients] receive the update.
     */
    suspend fun sendCalendarUpdate(
        account: AccountDraft,
        event: CalendarEvent,
        recipients: List<String>,
    ): CalendarMailDelivery

    /**
     * [entireEvent] defaults to true; [optionalComment] is passed on with the cancellation.
     */
    suspend fun sendCalendarCancellation(
        account: AccountDraft,
        event: CalendarEvent,
        recipients: List<String>,
        optionalComment: String,
        entireEvent: Boolean = true,
    ): CalendarMailDelivery

    /** Prepares an editable cancellation draft linked to the event it cancels. */
    suspend fun prepareCalendarCancellationDraft(
        account: AccountDraft,
        target: CalendarEvent,
        cancellation: CalendarEvent,
        recipients: List<String>,
        draft: MailDraft,
    ): MailDraft
}
