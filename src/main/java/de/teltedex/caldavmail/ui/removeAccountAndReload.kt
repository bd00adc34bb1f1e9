/*
 * Removes an account from the mail outbox and the account store, refreshes the account list, and
 * reloads the inbox when the removed account was the active one. A storage failure is shown
 * through storageStatus and ends the flow early, while coroutine cancellation is rethrown. Most
 * other parameters are handed unchanged to loadAccountInbox, so the caller owns all shared UI
 * state and running jobs.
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
import de.teltedex.caldavmail.domain.defaultMailOutbox
import de.teltedex.caldavmail.domain.supportsMail
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal suspend fun removeAccountAndReload(
    account: AccountDraft,
    accountStore: AccountStore,
    storageStatus: MutableState<String?>,
    accounts: MutableState<List<AccountDraft>>,
    activeAccount: MutableState<AccountDraft?>,
    rootI18n: MorgaI18n,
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
    offlineCache: OfflineCache,
    prefetchMailbox: (AccountDraft, MailboxSnapshot, String?) -> Unit,
    mailboxReader: AccountMailboxReader,
    notifyNewMessages: (AccountDraft, MailboxSnapshot, List<MailMessageSummary>) -> Unit,
    recordMailboxConnectionSuccess: () -> Unit,
    recordMailboxConnectionFailure: (Exception) -> Unit,
) {
    // The outbox entry is removed before the store entry. If either call throws, none of the later
    // steps run.
    try {
        defaultMailOutbox().removeAccount(accountKey(account))
        // keepCalendar takes its value from supportsMail() on the removed account.
        accountStore.remove(accountKey(account), keepCalendar = account.supportsMail())
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // The early return leaves the accounts list and the active account exactly as they were
        // before the call.
        storageStatus.value = safeUiError(error)
        return
    }

    // The list is re-read from the store so it matches what was actually persisted after removal.
    accounts.value = accountStore.list()
    // With no active account there is no inbox to reset, so the function stops here.
    val active = activeAccount.value ?: return
    // Keys are compared ignoring case, so two keys that differ only in letter case count as the
    // same account.
    if (accountKey(active).equals(accountKey(account), ignoreCase = true)) {
        // The reload targets whatever accountStore.load() returns after removal, not the removed
        // account.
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
            account = accountStore.load(),
        )
    }
}
