/*
 * Fetches message content over IMAP on the IO dispatcher, converts each protocol message to its
 * domain form and wraps the work in a diagnostic operation. loadMessages fetches an explicit UID
 * list. load hands the cached and refresh UID sets to the batch reader and returns the live UIDs
 * it reports together with the converted messages.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.ImapMessageBatchReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class JvmAccountMessageCacheSynchronizer : AccountMessageCacheSynchronizer {
    override suspend fun loadMessages(
        account: AccountDraft,
        mailboxId: String,
        messageUids: List<String>,
        trustedImageSenders: Set<String>,
        uidValidity: Long,
    ): Map<String, LoadedMessageContent> = withContext(Dispatchers.IO) {
        // An empty request returns at once, without creating a reader or recording a diagnostic
        // operation.
        if (messageUids.isEmpty()) return@withContext emptyMap()
        defaultDiagnosticService().operation(
            event = "message.cache.priority",
            detail = "count=${messageUids.size}",
        ) {
            // A new reader is made for each call; map keys are kept as returned and only the
            // values are converted.
            ImapMessageBatchReader()
                .load(account.toProtocolSettings(), mailboxId, messageUids, trustedImageSenders, uidValidity)
                .mapValues { (_, message) -> message.toDomain() }
        }
    }

    override suspend fun load(
        account: AccountDraft,
        mailboxId: String,
        cachedMessageUids: Set<String>,
        refreshMessageUids: Set<String>,
        trustedImageSenders: Set<String>,
        uidValidity: Long,
    ): MessageCacheSyncResult = withContext(Dispatchers.IO) {
        defaultDiagnosticService().operation(
            event = "message.cache.prefetch",
            detail = "cached=${cachedMessageUids.size}",
        ) {
            // Unlike the priority path, this runs even when both UID sets are empty.
            val result = ImapMessageBatchReader().loadAll(
                account.toProtocolSettings(),
                mailboxId,
                cachedMessageUids,
                refreshMessageUids,
                trustedImageSenders,
                uidValidity,
            )
            MessageCacheSyncResult(
                liveMessageUids = result.liveUids,
                loadedMessages = result.loadedMessages.mapValues { (_, message) -> message.toDomain() },
            )
        }
    }
}
