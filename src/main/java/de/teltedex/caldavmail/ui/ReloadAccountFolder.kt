/*
 * Applies a folder-override request to the stored account and then decides how far the visible
 * mailbox must react. The account list is reread only when the store reports a change. If the
 * request targets the active account, the code either reloads the inbox through loadAccountInbox,
 * handing it every shared state holder and job slot, or bumps immediateSyncRequest. Failures other
 * than cancellation end up as a storage status message instead of propagating.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMailboxReader
import de.teltedex.caldavmail.domain.AccountStore
import de.teltedex.caldavmail.domain.MailFolderRequest
import de.teltedex.caldavmail.domain.MailMessageSummary
import de.teltedex.caldavmail.domain.MailboxRole
import de.teltedex.caldavmail.domain.MailboxSnapshot
import de.teltedex.caldavmail.domain.OfflineCache
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.remapFolderPath

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal suspend fun reloadAccountFolder(
    accountStore: AccountStore,
    request: MailFolderRequest,
    rootI18n: MorgaI18n,
    accounts: MutableState<List<AccountDraft>>,
    activeAccount: MutableState<AccountDraft?>,
    selectedMailboxId: MutableState<String?>,
    mailboxSnapshot: MutableState<MailboxSnapshot?>,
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
    selectedMailboxName: MutableState<String?>,
    mailboxFromCache: MutableState<Boolean>,
    mailboxRefreshing: MutableState<Boolean>,
    storageStatus: MutableState<String?>,
    offlineCache: OfflineCache,
    prefetchMailbox: (AccountDraft, MailboxSnapshot, String?) -> Unit,
    mailboxReader: AccountMailboxReader,
    notifyNewMessages: (
        AccountDraft,
        MailboxSnapshot,
        List<MailMessageSummary>
    ) -> Unit,
    recordMailboxConnectionSuccess: () -> Unit,
    recordMailboxConnectionFailure: (Exception) -> Unit,
    immediateSyncRequest: MutableState<Int>
) {
    try {
        // A null result means the store applied no change, so the cached account list is left as
        // it is.
        val updatedAccount = accountStore.updateMailboxOverrides(request)
        if (updatedAccount != null) {
            accounts.value = accountStore.list()
        }

        // With no active account there is nothing on screen to refresh; the override is already
        // persisted.
        val activeSnapshotAccount = activeAccount.value ?: return
        // A request for another account only updates the store and the list, never the visible
        // mailbox.
        if (accountKey(activeSnapshotAccount) != request.accountKey) return

        // When no folder is explicitly selected, the inbox of the current snapshot stands in; this
        // stays null if there is no snapshot or no mailbox with the INBOX role.
        val selectedFolder = selectedMailboxId.value
            ?: mailboxSnapshot.value
                ?.mailboxes
                ?.firstOrNull { it.role == MailboxRole.INBOX }
                ?.id
        // True only when the remap changes the path, e.g. a selected "Archive" remapped to
        // "Old/Archive"; a null folder compares as null == true and yields false.
        val affectedByFolderUpdate = selectedFolder?.let { folderPath ->
            request.remapFolderPath(folderPath) != folderPath
        } == true
        // Reload the inbox when the open folder was moved or renamed; otherwise just request a sync.
        if (affectedByFolderUpdate || (updatedAccount != null && selectedMailboxId.value == null)) {
            // Prefer the freshly stored account so the reload sees the new overrides.
            val reloadAccount = updatedAccount ?: activeSnapshotAccount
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
                account = reloadAccount
            )
        } else {
            // Keeps the in-memory active account in step with the stored overrides without a
            // reload.
            updatedAccount?.let { activeAccount.value = it }
            // A counter rather than a flag gives every request a new value, e.g. 3 becomes 4, even
            // if the previous one was never consumed.
            immediateSyncRequest.value = immediateSyncRequest.value + 1
        }
    } catch (exception: CancellationException) {
        // Rethrown so that coroutine cancellation is not reported as a cache save failure.
        throw exception
    } catch (exception: Exception) {
        // Errors from the store, the list or the inbox load are shown to the user rather than
        // thrown.
        storageStatus.value = rootI18n.text(
                "storage.account_cache_save_failed",
                mapOf("error" to safeUiError(exception))
            )
    }
}
