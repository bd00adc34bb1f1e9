package de.teltedex.caldavmail.domain

/**
 * Local encrypted copy of mailbox lists and message contents, and the remote-image trust of an
 * account. A null mailbox id means the account's inbox.
 */
interface OfflineCache {
    /** Runs [load] while no other load of the same message runs. */
    suspend fun <T> withMessageLoad(
        account: AccountDraft,
        mailboxId: String,
        messageUid: String,
        uidValidity: Long,
        load: suspend () -> T,
    ): T

    suspend fun loadMailbox(account: AccountDraft, mailboxId: String? = null): MailboxSnapshot?

    suspend fun saveMailbox(
        account: AccountDraft,
        snapshot: MailboxSnapshot,
        mailboxId: String? = null,
        countsFromServer: Boolean = false,
    )

    /** Saves the inbox only while the stored one still equals [previous]. */
    suspend fun saveInboxIfUnchanged(
        account: AccountDraft,
        previous: MailboxSnapshot?,
        snapshot: MailboxSnapshot,
    ): Boolean

    /**
     * Changes the read flag of the listed ids in the cached list picked by cacheMailboxId, where
     * null is the inbox, for the server mailbox and uidValidity given.
     */
    suspend fun updateReadStatus(
        account: AccountDraft,
        cacheMailboxId: String?,
        mailboxId: String,
        uidValidity: Long,
        ids: Set<String>,
        read: Boolean,
    )

    /**
     * Null when no content is cached for this uid under this uidValidity.
     */
    suspend fun loadMessage(
        account: AccountDraft,
        mailboxId: String,
        messageUid: String,
        uidValidity: Long,
    ): LoadedMessageContent?

    suspend fun saveMessage(
        account: AccountDraft,
        mailboxId: String,
        messageUid: String,
        content: LoadedMessageContent,
        uidValidity: Long,
    )

    /**
     * Only uids cached under the given uidValidity are returned.
     */
    suspend fun cachedMessageUids(account: AccountDraft, mailboxId: String, uidValidity: Long): Set<String>

    /** Drops cached messages of the mailbox that are no longer on the server. */
    suspend fun retainMessages(
        account: AccountDraft,
        mailboxId: String,
        liveMessageUids: Set<String>,
        uidValidity: Long,
    )

    suspend fun trustedImageSenders(account: AccountDraft): Set<String>

    suspend fun trustImageSender(account: AccountDraft, senderAddress: String)

    /**
     * Provider trust is kept per sender, so a domain trusted for one sender is not trusted for
     * another.
     */
    suspend fun trustedImageProviders(account: AccountDraft, senderAddress: String): Set<String>

    suspend fun trustImageProvider(account: AccountDraft, senderAddress: String, domain: String)

    suspend fun approvedRemoteImageUids(account: AccountDraft, mailboxId: String, uidValidity: Long): Set<String>

    /**
     * By default, images count as loaded only when the uid is approved under the same mailbox and
     * uidValidity.
     */
    suspend fun messageImagesLoaded(
        account: AccountDraft,
        mailboxId: String,
        messageUid: String,
        uidValidity: Long,
    ): Boolean = messageUid in approvedRemoteImageUids(account, mailboxId, uidValidity)

    suspend fun markMessageImagesLoaded(
        account: AccountDraft,
        mailboxId: String,
        messageUid: String,
        uidValidity: Long,
    )
}
