package de.teltedex.caldavmail.domain

// Callback that ignores the account and mail it is given.
internal class NoOpOutboxCallback {
    /**
     * Does nothing, so callers can pass it where an outbox callback is required.
     */
    suspend operator fun invoke(accountDraft: AccountDraft, mailDraft: MailDraft) {
    }
}
