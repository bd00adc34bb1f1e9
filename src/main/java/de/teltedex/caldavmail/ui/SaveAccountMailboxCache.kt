/*
 * Persists a mailbox snapshot to the offline cache. If the saved account supports mail and is
 * still the active one, it also becomes the live mailbox and a prefetch starts. The storage status
 * is cleared on success or set to a localized error message on failure. Invoke must be called from
 * a coroutine.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.MailboxSnapshot
import de.teltedex.caldavmail.domain.OfflineCache
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.supportsMail

private class SaveAccountMailboxCache(
    private val offlineCache: OfflineCache,
    private val account: AccountDraft,
    private val snapshot: MailboxSnapshot,
    private val prefetchMailbox: (AccountDraft, MailboxSnapshot, String?) -> Unit,
    private val rootI18n: MorgaI18n,
    private val activeAccountState: MutableState<AccountDraft?>,
    private val mailboxSnapshotState: MutableState<MailboxSnapshot?>,
    private val mailboxFromCacheState: MutableState<Boolean>,
    private val storageStatusState: MutableState<String?>,
) {

    suspend operator fun invoke() {

        try {
            offlineCache.saveMailbox(account, snapshot)

            // Read after saving so an account chosen while the save ran is the one compared.
            val previouslyActive = activeAccountState.value

            // Only refresh the live mailbox if the saved account is still the active one
            if (account.supportsMail() && previouslyActive?.accountKey().equals(account.accountKey(), ignoreCase = true)) {
                activeAccountState.value = account
                mailboxSnapshotState.value = snapshot
                // The mailbox on screen now comes from a fresh save rather than from the offline
                // cache.
                mailboxFromCacheState.value = false
                prefetchMailbox(account, snapshot, null)
            }

            storageStatusState.value = null
        } catch (e: Exception) {
            // If saveMailbox throws, no mailbox state changes. If prefetchMailbox throws, the
            // state already set above stays and only the error status is shown.
            storageStatusState.value = rootI18n.text(
                "storage.account_cache_save_failed",
                mapOf("error" to safeUiError(e)),
            )
        }
    }
}
