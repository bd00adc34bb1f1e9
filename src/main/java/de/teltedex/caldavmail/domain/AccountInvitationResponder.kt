/*
 * Answers or files a mailed invitation, found by mailbox, message UID and UIDVALIDITY; both
 * suspending calls also take the account and mail preferences.
 */
package de.teltedex.caldavmail.domain

/**
 * Protocol boundary for replying to a mailed iMIP invitation.
 */
interface AccountInvitationResponder {
    /**
     * The confirmed organizer change and occurrence default to null, and onReplySent defaults to a
     * no-op.
     */
    suspend fun respond(
        account: AccountDraft,
        mailboxId: String,
        messageUid: String,
        uidValidity: Long,
        answer: InvitationAnswer,
        optionalComment: String,
        preferences: MailPreferences,
        confirmedOrganizerChange: String? = null,
        confirmedOccurrence: InvitationOccurrenceAssignment? = null,
        onReplySent: () -> Unit = {},
    ): InvitationAnswerResult

    suspend fun fileCancellation(
        account: AccountDraft,
        mailboxId: String,
        messageUid: String,
        uidValidity: Long,
        invitation: CalendarInvitationDetails,
        preferences: MailPreferences,
    ): Boolean
}
