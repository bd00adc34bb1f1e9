/*
 * Prefetches one mailbox's messages into the offline cache and prunes the on-screen snapshot of
 * messages the server no longer lists. Under a shared mutex, it passes the already cached UIDs to
 * the synchronizer, stores each loaded message unless a concurrent load stored it first, then
 * trims the cache to the live UID set. The in-memory snapshot is rewritten only if the same
 * account, folder, UID validity and load generation are still shown, so a stale prefetch cannot
 * change a newer view.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMessageCacheSynchronizer
import de.teltedex.caldavmail.domain.DiagnosticService
import de.teltedex.caldavmail.domain.MailboxSnapshot
import de.teltedex.caldavmail.domain.OfflineCache
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.sameImapFolderPath
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CancellationException

private suspend fun prefetchMailboxMessages(
    messageCachePrefetchMutex: Mutex,
    diagnosticService: DiagnosticService,
    offlineCache: OfflineCache,
    account: AccountDraft,
    mailboxId: String,
    snapshot: MailboxSnapshot,
    messageCacheSynchronizer: AccountMessageCacheSynchronizer,
    generation: Int,
    mailboxSnapshot: MutableState<MailboxSnapshot?>,
    historyLoaded: MutableState<Boolean>,
    folderLoadGeneration: MutableState<Int>,
    activeAccount: MutableState<AccountDraft?>,
    selectedMailboxId: MutableState<String>
) {
    try {
        // Prefetches sharing this mutex run one at a time, so their saves and cache trims never
        // interleave.
        messageCachePrefetchMutex.withLock {
            val uidValidity = snapshot.uidValidity
            val cachedUids = offlineCache.cachedMessageUids(account, mailboxId, uidValidity)
            val result = messageCacheSynchronizer.load(
                account,
                mailboxId,
                cachedUids,
                emptySet(),
                emptySet(),
                uidValidity
            )
            result.loadedMessages.forEach { (uid, message) ->
                offlineCache.withMessageLoad(account, mailboxId, uid, uidValidity) {
                    // Rechecked inside the per-message load guard because another loader may have
                    // stored this UID since the synchronizer ran; only the first store refreshes
                    // the folder snapshot.
                    if (offlineCache.loadMessage(account, mailboxId, uid, uidValidity) == null) {
                        offlineCache.saveMessage(account, mailboxId, uid, uidValidity, message)
                        if (snapshot.mode == FolderMode.ACTIVE) {
                            // In ACTIVE mode the stored folder snapshot is saved with messages and
                            // history emptied.
                            readActiveMailbox(
                                account = account,
                                mailboxId = mailboxId,
                                mode = FolderMode.ACTIVE
                            )?.copy(messages = emptyList(), history = emptyList())?.let { active ->
                                offlineCache.saveSnapshot(account, mailboxId, active)
                            }
                        }
                    }
                }
            }
            // Cached messages whose UIDs are missing from liveMessageUids are dropped for this UID
            // validity.
            offlineCache.retainMessages(account, mailboxId, result.liveMessageUids, uidValidity)
            val active = mailboxSnapshot.value
            // Pruning needs uidNext above zero. With uidNext 120, a non-live "118" is removed,
            // while "125" or a non-numeric id (treated as Long.MAX_VALUE) is kept.
            if (
                historyLoaded.value &&
                generation == folderLoadGeneration.value &&
                activeAccount.value?.accountKey() == account.accountKey() &&
                viewedMailbox(selectedMailboxId, active) == mailboxId &&
                active?.uidValidity == snapshot.uidValidity &&
                snapshot.uidNext > 0L
            ) {
                // Drop messages of this folder below uidNext that the server no longer lists.
                mailboxSnapshot.value = active.copy(
                    messages = active.messages.filterNot { sameImapFolderPath(it.mailboxId, mailboxId) &&
                        (it.id.toLongOrNull() ?: Long.MAX_VALUE) < snapshot.uidNext &&
                        it.id !in result.liveMessageUids
                    }
                )
            }
            diagnosticService.info(
                "message.cache.prefetch.complete",
                "folder=$mailboxId loaded=${result.loadedMessages.size} total=${result.liveMessageUids.size}"
            )
        }
    } catch (cause: CancellationException) {
        // Cancellation is rethrown so it is not logged as a prefetch failure.
        throw cause
    } catch (cause: Exception) {
        // Other exceptions are only logged, so the caller returns normally.
        diagnosticService.warning("message.cache.prefetch.failed", cause.safeUiError())
    }
}
