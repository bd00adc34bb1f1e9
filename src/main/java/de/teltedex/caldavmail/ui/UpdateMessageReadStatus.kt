/*
 * Writes a read or unread change for a set of messages into the offline cache, then refreshes the
 * state that depends on it. Cache errors become a diagnostic warning instead of being thrown,
 * while cancellation still propagates. Whether or not the write succeeded, the active account gets
 * a mailbox sync request on the channel.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.DiagnosticService
import de.teltedex.caldavmail.domain.MailboxRole
import de.teltedex.caldavmail.domain.MailboxSnapshot
import de.teltedex.caldavmail.domain.OfflineCache
import de.teltedex.caldavmail.domain.accountKey as accountKeyOf
import de.teltedex.caldavmail.domain.currentAccountForInboxRefresh

import java.util.concurrent.CancellationException

import kotlinx.coroutines.channels.Channel

internal suspend fun updateMessageReadStatus(
    offlineCache: OfflineCache,
    account: AccountDraft,
    cacheMailboxId: String?,
    mailboxId: String,
    uidValidity: Long,
    messageIds: Set<String>,
    read: Boolean,
    accountKey: String,
    diagnosticService: DiagnosticService,
    mailboxMutationSyncRequests: Channel<String>,
    activeAccount: MutableState<AccountDraft?>,
    accounts: MutableState<List<AccountDraft>>,
    inboxUnreadCounts: SnapshotStateMap<String, Int>
) {
    try {
        offlineCache.updateReadStatus(account, cacheMailboxId, mailboxId, uidValidity, messageIds, read)
        // The inbox is reloaded for its badge count only when no cache mailbox id was given and
        // the account is not the active one.
        if (
            cacheMailboxId == null &&
            activeAccount.value?.let(::accountKeyOf) != accountKey
        ) {
            val inbox = offlineCache.loadMailbox(account)
            // The active account is checked again after the load, so no badge is written for an
            // account that became active in the meantime.
            if (activeAccount.value?.let(::accountKeyOf) != accountKey) {
                val currentAccount = currentAccountForInboxRefresh(account, accounts.value)
                // The badge is set only when the stored copy of the account has the same
                // mailboxOverrides as account, so a count read under other overrides is not shown.
                if (currentAccount?.mailboxOverrides == account.mailboxOverrides) {
                    updateInboxUnreadCount(inboxUnreadCounts, account, inbox)
                }
            }
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        diagnosticService.warning(
            "mail.read_status.cache_failed",
            safeUiError(error)
        )
    } finally {
        // This runs in finally so the sync request is queued even after a cache failure. trySend
        // does not suspend, and its result is ignored.
        if (activeAccount.value?.let(::accountKeyOf) == accountKey) {
            mailboxMutationSyncRequests.trySend(accountKey)
        }
    }
}

/**
 * Puts the unread count of [account]'s cached [inbox] into its badge entry; without a cached inbox
 * the badge keeps its last count.
 */
internal fun updateInboxUnreadCount(inboxUnreadCounts: SnapshotStateMap<String, Int>, account: AccountDraft, inbox: MailboxSnapshot?) {
    // The first mailbox with role INBOX is used. A snapshot without one also leaves the badge
    // unchanged.
    val unread = inbox?.mailboxes?.firstOrNull { it.role == MailboxRole.INBOX }?.unreadCount ?: return
    inboxUnreadCounts[accountKeyOf(account)] = unread
}
