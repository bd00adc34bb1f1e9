/*
 * Applies a settings change to one stored account, then brings the on-screen mail state in line
 * with it. The transform runs inside the store's update, and the same update records whether
 * background mail setup became needed. The account list is then reloaded from the store. If the
 * changed account is the active mail account, changed mailbox overrides trigger a full inbox
 * reload through loadAccountInbox; otherwise the active account is simply replaced. Failures
 * become a localized storageStatus message, while cancellation propagates.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMailboxReader
import de.teltedex.caldavmail.domain.AccountStore
import de.teltedex.caldavmail.domain.MailMessageSummary
import de.teltedex.caldavmail.domain.MailboxSnapshot
import de.teltedex.caldavmail.domain.OfflineCache
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.supportsMail
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.CancellationException

/**
 * The UI state arrives as MutableState holders so results are written straight back; most are only
 * forwarded to loadAccountInbox.
 */
internal suspend fun updateAccountSettings(
    accountStore: AccountStore,
    key: String,
    rootI18n: MorgaI18n,
    transform: (AccountDraft) -> AccountDraft,
    accounts: MutableState<List<AccountDraft>>,
    activeAccount: MutableState<AccountDraft?>,
    mailboxMutationRevisions: Map<String, Int>,
    appScope: CoroutineScope,
    olderPageJob: MutableState<Job?>,
    olderLoading: MutableState<Boolean>,
    olderError: MutableState<String?>,
    historyLoaded: MutableState<Boolean>,
    olderReachedStart: MutableState<Boolean>,
    folderLoadJob: MutableState<Job?>,
    mailboxRefreshJob: MutableState<Job?>,
    messageCacheSyncJob: MutableState<Job?>,
    folderLoadGeneration: MutableState<Int>,
    unreadFilterEnabled: MutableState<Boolean>,
    selectedMailboxId: MutableState<String?>,
    selectedMailboxName: MutableState<String?>,
    mailboxSnapshot: MutableState<MailboxSnapshot?>,
    mailboxFromCache: MutableState<Boolean>,
    mailboxRefreshing: MutableState<Boolean>,
    storageStatus: MutableState<String?>,
    offlineCache: OfflineCache,
    prefetchMailbox: (AccountDraft, MailboxSnapshot, String?) -> Unit,
    mailboxReader: AccountMailboxReader,
    notifyNewMessages: (AccountDraft, MailboxSnapshot, List<MailMessageSummary>) -> Unit,
    recordMailboxConnectionSuccess: () -> Unit,
    recordMailboxConnectionFailure: (Exception) -> Unit,
    requestMailBackgroundSetup: MutableState<Boolean>,
) {
    try {
        // Written from inside the update lambda, comparing the draft before and after the
        // transform.
        var mailNotificationsEnabled = false
        // A null result from update ends the function with no state changes, so storageStatus and
        // the background-setup flag stay as they were.
        val changed = accountStore.update(key) { current ->
            transform(current).also { updated ->
                mailNotificationsEnabled = mailBackgroundSetupNeeded(current, updated)
            }
        } ?: return
        // The list is reloaded from the store rather than patched locally. The lookup below
        // matches keys ignoring case, so "Work" finds "work".
        accounts.value = accountStore.list()
        val updated = accounts.value.firstOrNull { it.accountKey().equals(key, ignoreCase = true) }
        // If the account lacks mail support or its key is no longer found, all mailbox handling is
        // skipped, but storageStatus is still cleared.
        if (updated?.supportsMail() == true) {
            // With no active account, the null receiver makes this comparison false, so only the
            // active account's view is ever touched.
            if (activeAccount.value?.accountKey().equals(key, ignoreCase = true)) {
                // Changed overrides alter which mailboxes apply, so the view is rebuilt for the
                // updated draft.
                if (activeAccount.value?.mailboxOverrides != updated.mailboxOverrides) {
                    loadAccountInbox(
                        rootI18n = rootI18n,
                        mailboxMutationRevisions = mailboxMutationRevisions,
                        appScope = appScope,
                        olderPageJob = olderPageJob,
                        olderLoading = olderLoading,
                        olderError = olderError,
                        historyLoaded = historyLoaded,
                        olderReachedStart = olderReachedStart,
                        folderLoadJob = folderLoadJob,
                        mailboxRefreshJob = mailboxRefreshJob,
                        messageCacheSyncJob = messageCacheSyncJob,
                        folderLoadGeneration = folderLoadGeneration,
                        activeAccount = activeAccount,
                        unreadFilterEnabled = unreadFilterEnabled,
                        selectedMailboxId = selectedMailboxId,
                        selectedMailboxName = selectedMailboxName,
                        mailboxSnapshot = mailboxSnapshot,
                        mailboxFromCache = mailboxFromCache,
                        mailboxRefreshing = mailboxRefreshing,
                        storageStatus = storageStatus,
                        accountStore = accountStore,
                        offlineCache = offlineCache,
                        prefetchMailbox = prefetchMailbox,
                        mailboxReader = mailboxReader,
                        notifyNewMessages = notifyNewMessages,
                        recordMailboxConnectionSuccess = recordMailboxConnectionSuccess,
                        recordMailboxConnectionFailure = recordMailboxConnectionFailure,
                        account = updated,
                    )
                } else {
                    // Any other change keeps the selection, snapshot and running jobs, and only
                    // swaps in the new account object.
                    activeAccount.value = updated
                }
            }
        }
        // Cleared only on success, so an earlier error message disappears once a later update
        // succeeds.
        storageStatus.value = null
        // This only ever sets the flag and never lowers it, so a pending request survives later
        // updates that need no setup.
        if (mailNotificationsEnabled) requestMailBackgroundSetup.value = true
    } catch (cause: CancellationException) {
        // Rethrown so that coroutine cancellation is not reported as a save failure by the handler
        // below.
        throw cause
    } catch (cause: Exception) {
        // Any other exception, from the store or the inbox reload, is shown as this localized
        // message with the text from safeUiError.
        storageStatus.value = rootI18n.text(
            "storage.account_cache_save_failed",
            mapOf("error" to safeUiError(cause)),
        )
    }
}
