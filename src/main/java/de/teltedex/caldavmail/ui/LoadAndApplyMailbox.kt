/*
 * Shows any offline snapshot for the mailbox at once, then loads up to 50 messages through the
 * reader, stores them in the offline cache and publishes them into the Compose state holders. The
 * result is discarded whenever the user has since changed mailbox or account, or a mutation
 * revision or load generation moved on. Failures go to the failure callback and only touch the
 * status text when no cached copy is shown.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMailboxReader
import de.teltedex.caldavmail.domain.Mailbox
import de.teltedex.caldavmail.domain.MailboxRole
import de.teltedex.caldavmail.domain.MailboxSnapshot
import de.teltedex.caldavmail.domain.OfflineCache
import de.teltedex.caldavmail.domain.accountKey
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job

internal suspend fun loadAndApplyMailbox(
    mailbox: Mailbox,
    offlineCache: OfflineCache,
    account: AccountDraft,
    prefetchMailbox: (AccountDraft, MailboxSnapshot, selectedMailboxId: String?) -> Unit,
    mailboxReader: AccountMailboxReader,
    mailboxMutationRevisions: Map<String, Int>,
    mutationRevision: Int?,
    loadGeneration: Int,
    recordMailboxConnectionSuccess: () -> Unit,
    recordMailboxConnectionFailure: (Exception) -> Unit,
    mailboxSnapshotState: MutableState<MailboxSnapshot?>,
    mailboxFromCacheState: MutableState<Boolean>,
    selectedMailboxIdState: MutableState<String?>,
    activeAccountState: MutableState<AccountDraft?>,
    folderLoadGenerationState: MutableState<Int>,
    olderPageJobState: MutableState<Job?>,
    olderLoadingState: MutableState<Boolean>,
    olderErrorState: MutableState<String?>,
    historyLoadedState: MutableState<Boolean>,
    olderReachedStartState: MutableState<Boolean>,
    storageStatusState: MutableState<String?>,
    mailboxRefreshingState: MutableState<Boolean>
) {
    var showingCache = false
    try {
        // The inbox is cached under a null id and every other folder under its own id, so an INBOX
        // mailbox yields null here.
        val cacheMailboxId = mailbox.id.takeUnless { mailbox.role == MailboxRole.INBOX }
        val cached = offlineCache.loadMailbox(account, cacheMailboxId)
        cached?.let {
            showingCache = true
            mailboxSnapshotState.value = it
            mailboxFromCacheState.value = true
            // Prefetch starts from cached data so it need not wait for the network load.
            prefetchMailbox(account, it, mailbox.id)
        }
        val loaded = mailboxReader.load(
            account = account,
            messageLimit = 50,
            mailboxId = mailbox.id,
            cached = cached
        )
        // These checks run after the suspending load, so a stale result never replaces a newer
        // selection or post-mutation state.
        if (selectedMailboxIdState.value != mailbox.id) return
        val activeAtCompletion = activeAccountState.value ?: return
        if (accountKey(activeAtCompletion) != accountKey(account)) return
        if (mailboxMutationRevisions[accountKey(account)] != mutationRevision) return
        val persisted = if (cacheMailboxId == null) {
            // The save compares against the snapshot read earlier; if the store is empty
            // afterwards, nothing is applied.
            if (offlineCache.saveInboxIfUnchanged(account, cached, loaded)) {
                loaded
            } else {
                // The stored inbox changed since it was read; use the stored copy instead.
                offlineCache.loadMailbox(account) ?: return
            }
        } else {
            offlineCache.saveMailbox(account, loaded, mailboxId = cacheMailboxId, countsFromServer = true)
            loaded
        }
        // Checked again after saving, so a newer folder load or mutation still wins.
        if (folderLoadGenerationState.value != loadGeneration ||
            mailboxMutationRevisions[accountKey(account)] != mutationRevision
        ) return
        applyNewestMailbox(
            mailboxSnapshotState, selectedMailboxIdState, olderPageJobState,
            olderLoadingState, olderErrorState, historyLoadedState,
            olderReachedStartState, persisted
        )
        mailboxFromCacheState.value = false
        prefetchMailbox(account, persisted, mailbox.id)
        recordMailboxConnectionSuccess()
    } catch (cause: CancellationException) {
        // Rethrown so cancellation is never recorded as a connection failure.
        throw cause
    } catch (cause: Exception) {
        recordMailboxConnectionFailure(cause)
        // With a cached snapshot on screen, the error text is cleared rather than shown.
        storageStatusState.value = if (showingCache) null else safeUiError(cause)
    } finally {
        // Only the current generation clears the spinner, so an older load finishing late cannot
        // hide a newer refresh.
        if (folderLoadGenerationState.value == loadGeneration) mailboxRefreshingState.value = false
    }
}
