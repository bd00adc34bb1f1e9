/*
 * Wraps a draft with its sending state, and derived checks separate sent mail with MIME content
 * from receipt-only entries.
 */
package de.teltedex.caldavmail.domain

data class OutgoingMail(
    val draft: MailDraft,
    val state: OutgoingMailState,
    val prepared: Boolean = false,
    internal val retainCalendarReplyReceipt: Boolean = false
) {
    internal val canStoreSentCopy: Boolean
        get() = state == OutgoingMailState.SENT && draft.encodedMime.isNotBlank()

    internal fun isCalendarReplyReceiptOnly(): Boolean =
        retainCalendarReplyReceipt &&
            state == OutgoingMailState.SENT &&
            draft.encodedMime.isBlank()

    internal fun calendarReplyReceipt(): OutgoingMail = copy(
        draft = MailDraft(
            id = draft.id,
            accountKey = draft.accountKey,
            remoteMailboxId = "@calendar",
        ),
        state = OutgoingMailState.SENT,
        prepared = true
    )
}
