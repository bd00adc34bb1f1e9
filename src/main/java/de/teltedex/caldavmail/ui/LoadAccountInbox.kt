package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMailboxReader
import de.teltedex.caldavmail.domain.AccountStore
import de.teltedex.caldavmail.domain.MailMessageSummary
import de.teltedex.caldavmail.domain.Mailbox
import de.teltedex.caldavmail.domain.MailboxRole
import de.teltedex.caldavmail.domain.MailboxSnapshot
import de.teltedex.caldavmail.domain.OfflineCache
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.currentAccountForInboxRefresh
import de.teltedex.caldavmail.domain.inboxFolderId
import de.teltedex.caldavmail.domain.sameImapFolderPath
import de.teltedex.caldavmail.domain.supportsMail
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Makes [account] the active mail account and opens its inbox: the jobs of the previous view stop,
 * paging and the unread filter start over, the cached inbox shows at once and the inbox is then
 * loaded from the server in [folderLoadJob] (see [loadAndApplyMailbox]). Messages that the load
 * finds beyond the cached inbox are passed to [notifyNewMessages]. A null or mail-less account
 * leaves the view empty.
 */
internal suspend fun loadAccountInbox(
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
    activeAccount: MutableState<AccountDraft?>,
    unreadFilterEnabled: MutableState<Boolean>,
    selectedMailboxId: MutableState<String?>,
    selectedMailboxName: MutableState<String?>,
    mailboxSnapshot: MutableState<MailboxSnapshot?>,
    mailboxFromCache: MutableState<Boolean>,
    mailboxRefreshing: MutableState<Boolean>,
    storageStatus: MutableState<String?>,
    accountStore: AccountStore,
    offlineCache: OfflineCache,
    prefetchMailbox: (AccountDraft, MailboxSnapshot, String?) -> Unit,
    mailboxReader: AccountMailboxReader,
    notifyNewMessages: (AccountDraft, MailboxSnapshot, List<MailMessageSummary>) -> Unit,
    recordMailboxConnectionSuccess: () -> Unit,
    recordMailboxConnectionFailure: (Exception) -> Unit,
    account: AccountDraft?,
) {
    // All four jobs of the previous view stop before any state is reset, so none of them can write
    // old results over the view set up below.
    listOf(olderPageJob, folderLoadJob, mailboxRefreshJob, messageCacheSyncJob).forEach { job ->
        job.value?.cancel()
        job.value = null
    }
    // Each call raises the generation, and the launched load keeps its own copy. A later call
    // makes the two differ, which stops the new-mail report at the end.
    val generation = folderLoadGeneration.value + 1
    folderLoadGeneration.value = generation
    olderLoading.value = false
    olderError.value = null
    historyLoaded.value = false
    olderReachedStart.value = false
    unreadFilterEnabled.value = false
    mailboxSnapshot.value = null
    mailboxFromCache.value = false
    mailboxRefreshing.value = false
    // An account without mail counts as none: the active account becomes null and the view stays
    // empty.
    val mailAccount = account?.takeIf { it.supportsMail() }
    activeAccount.value = mailAccount
    selectedMailboxId.value = mailAccount?.inboxFolderId()
    selectedMailboxName.value = null
    if (mailAccount == null) return
    val cached = try {
        offlineCache.loadMailbox(mailAccount)
    } catch (cause: kotlinx.coroutines.CancellationException) {
        throw cause
    } catch (_: Exception) {
        // An unreadable cache only costs the quick first view; the server load follows.
        null
    }
    // Without a cached inbox, a placeholder with the account's inbox id and the localized name
    // stands in until the server answers.
    val inbox = cached?.mailboxes?.firstOrNull { it.role == MailboxRole.INBOX }
        ?: Mailbox(mailAccount.inboxFolderId(), rootI18n.text("folder.inbox"), 0, MailboxRole.INBOX)
    selectedMailboxId.value = inbox.id
    selectedMailboxName.value = inbox.displayName
    mailboxRefreshing.value = true
    val key = accountKey(mailAccount)
    // Read before the launch, so the load gets the revision as it was at the start along with the
    // live map.
    val mutationRevision = mailboxMutationRevisions[key]
    folderLoadJob.value = appScope.launch {
        loadAndApplyMailbox(
            inbox, offlineCache, mailAccount, prefetchMailbox, mailboxReader, mailboxMutationRevisions, mutationRevision,
            generation, recordMailboxConnectionSuccess, recordMailboxConnectionFailure, mailboxSnapshot, mailboxFromCache,
            selectedMailboxId, activeAccount, folderLoadGeneration, olderPageJob, olderLoading, olderError, historyLoaded,
            olderReachedStart, storageStatus, mailboxRefreshing,
        )
        val loaded = mailboxSnapshot.value ?: return@launch
        // Without a cache every message would look new, so nothing is reported then. Nothing is
        // reported either while the shown snapshot is still the cached one, or once a later call
        // has begun.
        if (cached == null || mailboxFromCache.value || folderLoadGeneration.value != generation) return@launch
        // Only an account that is still stored unchanged reports new mail.
        if (currentAccountForInboxRefresh(mailAccount, accountStore.list())?.mailboxOverrides != mailAccount.mailboxOverrides) return@launch
        // A message is new when it is in the inbox and the cache holds no message with the same id
        // and folder path. A cached message with the same id in another folder does not count.
        val fresh = loaded.messages.filter { message ->
            sameImapFolderPath(message.mailboxId, inbox.id) &&
                cached.messages.none { it.id == message.id && sameImapFolderPath(it.mailboxId, message.mailboxId) }
        }
        if (fresh.isNotEmpty()) notifyNewMessages(mailAccount, loaded, fresh)
    }
}

/**
 * Shows [snapshot] as the newest state of the open folder: a running older-page load stops and
 * paging starts again from the newest messages.
 */
internal fun applyNewestMailbox(
    mailboxSnapshot: MutableState<MailboxSnapshot?>,
    selectedMailboxId: MutableState<String?>,
    olderPageJob: MutableState<Job?>,
    olderLoading: MutableState<Boolean>,
    olderError: MutableState<String?>,
    historyLoaded: MutableState<Boolean>,
    olderReachedStart: MutableState<Boolean>,
    snapshot: MailboxSnapshot,
) {
    // A running older-page load belongs to the previous snapshot, so it stops and paging restarts
    // from the newest messages.
    olderPageJob.value?.cancel()
    olderPageJob.value = null
    olderLoading.value = false
    olderError.value = null
    olderReachedStart.value = false
    mailboxSnapshot.value = snapshot
    // The folder's history counts as loaded once the server's snapshot of the open folder is shown.
    historyLoaded.value = selectedMailboxId.value != null
}
