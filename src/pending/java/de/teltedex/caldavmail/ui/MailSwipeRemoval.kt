/*
 * Carries out one swipe action on a single mail against the server and updates the local list only
 * after the server confirms the removal. The work runs under a shared mutex. After a confirmed
 * removal it either offers undo or shows a status text, then reports the removal and requests a
 * sync. On any non-cancellation failure it shows an error and still syncs. In every case it clears
 * the mail's id from pendingRemovalIds.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMessageActionExecutor
import de.teltedex.caldavmail.domain.MailBatchAction
import de.teltedex.caldavmail.domain.MailBatchRequest
import de.teltedex.caldavmail.domain.MailBatchResult
import de.teltedex.caldavmail.domain.MailSwipeAction
import de.teltedex.caldavmail.domain.accountKey

import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private class MailSwipeRemoval(
    private val mailListActions: Mutex,
    private val onMailboxMutationSync: (String) -> Unit,
    private val account: AccountDraft,
    private val mail: PreviewMail,
    private val messageActionExecutor: AccountMessageActionExecutor,
    private val action: MailSwipeAction,
    private val i18n: MorgaI18n,
    private val onMessageRemoved: (String) -> Unit,
    private val mailUndo: MailUndoState,
    private val swipeStatus: MutableState<String?>,
    private val pendingRemovalIds: MutableState<Set<String>>,
) {
    suspend operator fun invoke() {
        try {
            // The Mutex is not reentrant, so nothing called inside this block may take
            // mailListActions again.
            mailListActions.withLock {
                val result = messageActionExecutor.execute(
                    account,
                    mail.mailboxId,
                    mail.id,
                    action,
                    mail.uidValidity,
                )
                // A false result throws IllegalStateException, which the Exception branch catches.
                // The mail then stays listed.
                check(result.removed) { "Der Server hat das Entfernen aus dem Quellordner nicht bestätigt." }
                // Undo is described as a one-message DELETE batch from the source mailbox, keeping
                // its uidValidity.
                val request = MailBatchRequest(
                    accountKey = account.accountKey(),
                    sourceMailbox = mail.mailboxId,
                    messageIds = setOf(mail.id),
                    action = MailBatchAction.DELETE,
                    sourceUidValidity = mail.uidValidity,
                )
                // The count is fixed at 1 because exactly one mail is handled here.
                val status = i18n.text("mail.deleted_count", mapOf("count" to 1))
                // swipeStatus is set here only when offerMailUndo returns false. targetMailbox
                // maps mail.id to the server's transfer target, or is empty.
                if (!offerMailUndo(
                        undo = mailUndo,
                        i18n = i18n,
                        messageActionExecutor = messageActionExecutor,
                        onMailboxMutationSync = onMailboxMutationSync,
                        request = request,
                        result = MailBatchResult(
                            processedMessageIds = setOf(mail.id),
                            remainingMessageIds = emptySet(),
                            error = null,
                            targetMailbox = result.transferTarget?.let { mapOf(mail.id to it) }.orEmpty(),
                        ),
                        status = status,
                    )
                ) {
                    swipeStatus.value = status
                }
                // This runs only after confirmation, so the row is removed locally only once the
                // server has dropped it.
                onMessageRemoved(mail.id)
                onMailboxMutationSync(account.accountKey())
            }
        } catch (cause: CancellationException) {
            // Rethrowing keeps coroutine cancellation from being swallowed as an ordinary error.
            throw cause
        } catch (cause: Exception) {
            swipeStatus.value = safeUiError(cause)
            // A sync is requested on failure too, so both paths end with a sync for this account.
            onMailboxMutationSync(account.accountKey())
        } finally {
            // This also runs on cancellation. If the id is absent, the set stays unchanged.
            pendingRemovalIds.value = pendingRemovalIds.value - mail.id
        }
    }
}
