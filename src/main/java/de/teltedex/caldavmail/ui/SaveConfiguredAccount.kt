/*
 * Saves an account draft to the store and updates the shared Compose state that lists the accounts
 * and tracks the active one. When the saved account is the active mail account and its mailbox
 * overrides changed, it reloads the inbox through loadAccountInbox. A store failure is shown
 * through storageStatus instead of being thrown, while cancellation is rethrown. Only after a
 * successful save does it raise the mail background setup flag and try to connect a CardDAV
 * address book, either from the result checked at save time or by discovery.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMailboxReader
import de.teltedex.caldavmail.domain.AccountStore
import de.teltedex.caldavmail.domain.DiagnosticService
import de.teltedex.caldavmail.domain.MailMessageSummary
import de.teltedex.caldavmail.domain.MailboxSnapshot
import de.teltedex.caldavmail.domain.OfflineCache
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import de.teltedex.caldavmail.domain.defaultMorgaCloudController
import de.teltedex.caldavmail.domain.discoverMailAccountAddressBook
import de.teltedex.caldavmail.domain.supportsMail
import de.teltedex.caldavmail.domain.vaultSyncRequests
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Every MutableState parameter is written in place and shared with loadAccountInbox, so callers
 * see the results as Compose state rather than as a return value.
 */
internal suspend fun saveConfiguredAccount(
    account: AccountDraft,
    accountStore: AccountStore,
    rootI18n: MorgaI18n,
    diagnosticService: DiagnosticService,
    activeAccount: MutableState<AccountDraft?>,
    accounts: MutableState<List<AccountDraft>>,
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
    requestMailBackgroundSetup: MutableState<Boolean>
) {
    // Gates the whole CardDAV phase below; it becomes true only after every store step and any
    // inbox reload have finished without an exception.
    var saved = false
    // True only for a mail-capable account whose key, compared ignoring case, is not yet stored.
    // It must be computed before save, because afterwards the key is always present.
    var discoveredAccount = false
    try {
        val previousActive = activeAccount.value
        discoveredAccount = account.supportsMail() &&
            accountStore.list().none { it.accountKey().equals(account.accountKey(), ignoreCase = true) }
        accountStore.save(account.copy())
        // Saving may change the store's selection; keep the previously active mail account selected.
        if (account.supportsMail() && previousActive?.accountKey().equals(account.accountKey(), ignoreCase = true).not()) {
            previousActive?.let { accountStore.select(it.accountKey()) }
        }
        // Re-read after a possible reselect so the list reflects both the save and the restored
        // selection.
        accounts.value = accountStore.list()
        // A null previousActive gives false here, because the nullable String equals returns false
        // against a non-null key.
        val activeAccountSaved = account.supportsMail() &&
            previousActive?.accountKey().equals(account.accountKey(), ignoreCase = true)
        if (activeAccountSaved) {
            // With unchanged overrides the mailbox contents stay valid, so only the active account
            // object is replaced by its freshly stored version.
            if (previousActive?.mailboxOverrides == account.mailboxOverrides) {
                activeAccount.value = accounts.value.find { it.accountKey() == account.accountKey() }
            } else {
                // Changed overrides can change which folders are shown, so the inbox and its
                // paging and refresh jobs are reloaded.
                loadAccountInbox(
                    account = account,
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
                    recordMailboxConnectionFailure = recordMailboxConnectionFailure
                )
            }
        }
        // Clears an earlier save error once the store calls have succeeded.
        storageStatus.value = null
        saved = true
    } catch (error: CancellationException) {
        // Rethrown so coroutine cancellation is not reported to the user as a failed save.
        throw error
    } catch (error: Exception) {
        storageStatus.value = rootI18n.text("storage.account_cache_save_failed", mapOf("error" to error.safeUiError()))
    }
    if (saved) {
        // Passing previous as null makes the setup check treat the account as entirely new.
        if (discoveredAccount && mailBackgroundSetupNeeded(previous = null, updated = account)) {
            requestMailBackgroundSetup.value = true
        }
        if (discoveredAccount || account.mailServicesCheckedOnSave) try {
            // A result checked at save time is reused, which avoids a second discovery round.
            val discoveredCardDav = if (account.mailServicesCheckedOnSave) {
                account.checkedAddressBookOnSave
            } else {
                discoverMailAccountAddressBook(account)
            }
            // This return ends the whole function, since nothing follows the CardDAV block.
            if (discoveredCardDav == null) return
            val (checked, descriptor) = discoveredCardDav
            val cloudController = defaultMorgaCloudController()
            val originsRepository = cloudController.contactOriginsRepository()
            // For silent auto-discovery, existing unclassified contact source links stop the
            // connection so that it does not bypass review. An explicit check at save time skips
            // this guard.
            if (!account.mailServicesCheckedOnSave) {
                val unreviewedRemoteLink = originsRepository?.unclassifiedContactSourceLinks().orEmpty().isNotEmpty()
                if (unreviewedRemoteLink) return
            }
            // Only connect while the stored account still has the credentials that were saved.
            val latestAccount = accountStore.list().any {
                // Key and password must both match exactly; if the account was changed or removed
                // in the meantime, nothing is connected.
                it.accountKey() == account.accountKey() && it.password == account.password
            }
            if (latestAccount) {
                val repository = defaultAddressBookRepository()
                val selectedBook = repository.connectCardDav(
                    checked,
                    descriptor,
                    originsRepository,
                    true
                )
                // Sync is requested right after connecting, before the origins sync and the
                // address book refresh.
                vaultSyncRequests.tryEmit(Unit)
                originsRepository?.let { cloudController.syncContactOriginsIfUnlocked(it) }
                repository.refresh(selectedBook)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // The warning is always logged, but the error is shown in the UI only when the user
            // asked for the check at save time.
            diagnosticService.warning("contacts.carddav.auto_connect_failed", error.safeUiError())
            if (account.mailServicesCheckedOnSave) {
                storageStatus.value = error.safeUiError()
            }
        }
    }
}
