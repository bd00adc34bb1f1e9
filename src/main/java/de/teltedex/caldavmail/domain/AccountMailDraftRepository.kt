package de.teltedex.caldavmail.domain

/**
 * IMAP-backed draft storage shared by replies, forwards, new drafts, sending and autosave.
 */
interface AccountMailDraftRepository {
    /**
     * UIDVALIDITY ties the UID to one folder state, so a stale UID does not load another message.
     */
    suspend fun load(account: AccountDraft, mailboxId: String, uid: String, uidValidity: Long): MailDraft

    /** Fetches draft content as an independent new draft. */
    suspend fun loadAsNew(account: AccountDraft, mailboxId: String, uid: String, uidValidity: Long): MailDraft

    /** Stores [draft] in the Drafts folder and returns the stored draft. */
    suspend fun save(account: AccountDraft, draft: MailDraft): MailDraft

    /** Prepares [draft] for delivery and returns its identifier. */
    suspend fun prepare(account: AccountDraft, draft: MailDraft): String

    /**
     * Removes the stored draft from the Drafts folder.
     */
    suspend fun remove(account: AccountDraft, draft: MailDraft)

    /**
     * Drops the draft the user abandoned.
     */
    suspend fun discard(account: AccountDraft, draft: MailDraft)

    /** Archives the sent MIME message. */
    suspend fun appendSent(account: AccountDraft, encodedMime: String)
}
