/*
 * Defines reading of an account's mailboxes around one abstract load call that returns a
 * MailboxSnapshot. listFolders and loadInbox are thin defaults over it, and paging, single-UID
 * lookup and search fail or return null unless an implementation overrides them.
 */
package de.teltedex.caldavmail.domain

interface AccountMailboxReader {
    /**
     * Asks for only one message because just the snapshot's mailboxes are used.
     */
    suspend fun listFolders(account: AccountDraft): List<Mailbox> =
        load(account = account, messageLimit = 1).mailboxes

    suspend fun loadInbox(
        account: AccountDraft,
        messageLimit: Int,
        cached: MailboxSnapshot?
    ): MailboxSnapshot =
        load(
            account = account,
            messageLimit = messageLimit,
            cached = cached
        )

    suspend fun load(
        account: AccountDraft,
        messageLimit: Int = 50,
        mailboxId: String? = null,
        cached: MailboxSnapshot? = null
    ): MailboxSnapshot

    /**
     * error() throws IllegalStateException; loadByUid instead defaults to null, and searchAccount
     * throws the same way.
     */
    suspend fun loadOlder(
        account: AccountDraft,
        mailboxId: String,
        uidValidity: Long,
        beforeUid: Long,
        limit: Int,
        sent: Boolean
    ): OlderMailboxPage =
        error("Older message paging is unavailable.")

    suspend fun loadByUid(
        account: AccountDraft,
        mailboxId: String,
        uid: Long,
        uidValidity: Long
    ): MailMessageSummary? = null

    suspend fun searchAccount(
        account: AccountDraft,
        query: String,
        cursor: AccountMailSearchCursor? = null
    ): AccountMailSearchPage =
        error("Account-wide search is unavailable.")
}
