/*
 * Deletes one account and then brings the shared UI state up to date. invoke first clears the
 * account's queued outbox entries and then removes the account from the store. If either step
 * fails, the error goes into storageStatus and nothing else changes. If both succeed, the account
 * list is re-read from the store. When the removed account was the active one, the inbox is
 * reloaded through loadAccountInbox. All MutableState fields are held by reference, so every write
 * here reaches the UI that owns them.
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

/**
 * Bundles the removed account with the state holders, jobs and callbacks that loadAccountInbox
 * needs, so the whole removal runs as one suspend call.
 */
internal class AccountRemovalTask(
    private val account: AccountDraft,
    private val accountStore: AccountStore,
    private val storageStatus: MutableState<String?>,
    private val accounts: MutableState<List<AccountDraft>>,
    private val activeAccount: MutableState<AccountDraft?>,
    private val rootI18n: MorgaI18n,
    private val mailboxMutationRevisions: Map<String, Int>,
    private val appScope: CoroutineScope,
    private val olderPageJob: MutableState<Job?>,
    private val olderLoading: MutableState<Boolean>,
    private val olderError: MutableState<String?>,
    private val historyLoaded: MutableState<Boolean>,
    private val olderReachedStart: MutableState<Boolean>,
    private val folderLoadJob: MutableState<Job?>,
    private val mailboxRefreshJob: MutableState<Job?>,
    private val messageCacheSyncJob: MutableState<Job?>,
    private val folderLoadGeneration: MutableState<Int>,
    private val unreadFilterEnabled: MutableState<Boolean>,
    private val selectedMailboxId: MutableState<String?>,
    private val selectedMailboxName: MutableState<String?>,
    private val mailboxSnapshot: MutableState<MailboxSnapshot?>,
    private val mailboxFromCache: MutableState<Boolean>,
    private val mailboxRefreshing: MutableState<Boolean>,
    private val offlineCache: OfflineCache,
    private val prefetchMailbox: (AccountDraft, MailboxSnapshot, String?) -> Unit,
    private val mailboxReader: AccountMailboxReader,
    private val notifyNewMessages: (AccountDraft, MailboxSnapshot, List<MailMessageSummary>) -> Unit,
    private val recordMailboxConnectionSuccess: () -> Unit,
    private val recordMailboxConnectionFailure: (Exception) -> Unit,
) {
    // As an operator, an instance is run by calling it like a function: task().
    suspend operator fun invoke() {
        try {
            // The outbox is cleared before the store entry is removed. If clearing the outbox
            // throws, the account stays in the store.
            defaultMailOutbox().removeAccount(account.accountKey())
            accountStore.remove(account.accountKey(), account.supportsMail())
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so the coroutine stops normally instead of showing
            // cancellation as a storage error.
            throw cancelled
        } catch (error: Exception) {
            // The early return keeps the accounts list and the active inbox exactly as they were
            // before the failed removal.
            storageStatus.value = safeUiError(error)
            return
        }
        // Reading the list back from the store, instead of filtering the old list in memory, keeps
        // the UI in step with what was actually persisted.
        accounts.value = accountStore.list()
        // Only reload the inbox when the removed account was the active one
        if (activeAccount.value?.accountKey().equals(account.accountKey(), ignoreCase = true)) {
            // The account to open is read from the store only after the removal, so the inbox
            // switches to whatever accountStore.load() now returns.
            loadAccountInbox(
                rootI18n,
                mailboxMutationRevisions,
                appScope,
                olderPageJob,
                olderLoading,
                olderError,
                historyLoaded,
                olderReachedStart,
                folderLoadJob,
                mailboxRefreshJob,
                messageCacheSyncJob,
                folderLoadGeneration,
                activeAccount,
                unreadFilterEnabled,
                selectedMailboxId,
                selectedMailboxName,
                mailboxSnapshot,
                mailboxFromCache,
                mailboxRefreshing,
                storageStatus,
                accountStore,
                offlineCache,
                prefetchMailbox,
                mailboxReader,
                notifyNewMessages,
                recordMailboxConnectionSuccess,
                recordMailboxConnectionFailure,
                accountStore.load(),
            )
        }
    }
}
