/*
 * Declares how cached message content of one mailbox is synchronized. load takes the cached UIDs
 * and the UIDs to refresh and returns a sync result, while loadMessages returns loaded content for
 * given UIDs. Both are scoped by uidValidity and image-trusted senders.
 */
package de.teltedex.caldavmail.domain

interface AccountMessageCacheSynchronizer {
    suspend fun load(
        account: AccountDraft,
        mailboxId: String,
        cachedMessageUids: Set<String>,
        refreshMessageUids: Set<String>,
        trustedImageSenders: Set<String>,
        uidValidity: Long,
    ): MessageCacheSyncResult

    suspend fun loadMessages(
        account: AccountDraft,
        mailboxId: String,
        messageUids: List<String>,
        trustedImageSenders: Set<String>,
        uidValidity: Long
    ): Map<String, LoadedMessageContent>
}
