/*
 * Persists a mailbox snapshot to the offline cache and, only if that succeeds, updates the visible
 * mailbox state. The visible state changes only when the account supports mail and matches the
 * active account. In that case the snapshot is marked as live and prefetching starts. The status
 * line is cleared on success and set to a localized error if either step fails.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.MailboxSnapshot
import de.teltedex.caldavmail.domain.OfflineCache
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.supportsMail

internal suspend fun saveAccountCacheAndActivate(
    offlineCache: OfflineCache,
    account: AccountDraft,
    snapshot: MailboxSnapshot,
    prefetchMailbox: (AccountDraft, MailboxSnapshot, String?) -> Unit,
    rootI18n: MorgaI18n,
    activeAccount: MutableState<AccountDraft?>,
    mailboxSnapshot: MutableState<MailboxSnapshot?>,
    mailboxFromCache: MutableState<Boolean>,
    storageStatus: MutableState<String?>
) {
    try {
        offlineCache.saveMailbox(account, snapshot)
    } catch (exception: Exception) {
        storageStatus.value = rootI18n.text(
                "storage.account_cache_save_failed",
                mapOf("error" to safeUiError(exception))
            )
        // Stops here so a failed save never changes the visible mailbox.
        return
    }
    // Read after the save so an account chosen while the save ran is the one compared.
    val previouslyActive = activeAccount.value
    try {
        // Only refresh the visible mailbox when the saved account was already the active one.
        if (
            account.supportsMail() &&
            previouslyActive?.let { accountKey(it) }.equals(accountKey(account), ignoreCase = true)
        ) {
            activeAccount.value = account
            mailboxSnapshot.value = snapshot
            // The snapshot came from the server, not from the cache.
            mailboxFromCache.value = false
            prefetchMailbox(account, snapshot, null)
        }
        // Cleared even when the account is not active, because the save itself succeeded.
        storageStatus.value = null
    } catch (exception: Exception) {
        storageStatus.value = rootI18n.text(
                "storage.account_cache_save_failed",
                mapOf("error" to safeUiError(exception))
            )
    }
}
