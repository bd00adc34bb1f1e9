/*
 * Loads the cached body of a preview that so far has only its header, returning its id, the
 * content and an allowed flag, or null. The flag is true when the normalized sender is in
 * trustedSenders or the id is approved for that mailbox and UID validity.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.LoadedMessageContent
import de.teltedex.caldavmail.domain.OfflineCache

internal suspend fun cachedReadingBatch(
    candidate: PreviewMail,
    offlineCache: OfflineCache,
    activeAccount: AccountDraft,
    trustedSenders: Set<String>,
    approvedUids: Map<Pair<String, Long>, Set<String>>,
    preloadedContents: MutableState<Map<String, LoadedMessageContent>>,
): Triple<String, LoadedMessageContent, Boolean>? {
    val mailboxId = candidate.mailboxId ?: return null
    // Previews with a body, or already in preloadedContents, yield null, so nothing is loaded
    // twice.
    if (!candidate.headerOnly || preloadedContents.value.containsKey(candidate.id)) {
        return null
    }
    val content = offlineCache.loadMessage(activeAccount, mailboxId, candidate.id, candidate.uidValidity)
        ?: return null
    // A missing mailbox and UID-validity key counts as an empty approval set.
    val isAllowed = normalizeEmailAddress(candidate.senderAddress) in trustedSenders ||
        candidate.id in approvedUids[mailboxId to candidate.uidValidity].orEmpty()
    return Triple(candidate.id, content, isAllowed)
}
