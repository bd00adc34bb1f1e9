package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.LoadedMessageContent
import de.teltedex.caldavmail.domain.MailboxSnapshot
import de.teltedex.caldavmail.domain.OfflineCache

// Stores the message in the offline cache unless it is already cached for this UID validity.
private suspend fun prefetchMessage(
    offlineCache: OfflineCache,
    account: AccountDraft,
    mailboxId: String,
    uid: String,
    snapshot: MailboxSnapshot,
    content: LoadedMessageContent
) {
    // The UID validity scopes the cache entry, so a message cached under an older validity value
    // is not found and gets saved again under the current one.
    val uidValidity = snapshot.uidValidity
    if (offlineCache.loadMessage(account, mailboxId, uid, uidValidity) == null) {
        // Saving happens only on a cache miss, so an existing entry is never overwritten.
        offlineCache.saveMessage(account, mailboxId, uid, content, uidValidity)
    }
}
