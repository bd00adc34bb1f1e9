/*
 * Deletes the mail open in the reading pane, offers undo, reports the deleted id and asks for a
 * mailbox sync of the account. Failures become user feedback text and still trigger that sync.
 * Cancellation passes through unchanged, and the busy flag is cleared on every exit.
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

internal suspend fun readingPaneDeleteMessage(messageActionExecutor: AccountMessageActionExecutor, account: AccountDraft, mail: PreviewMail, i18n: MorgaI18n, onMessageDeleted: (String) -> Unit, onMailboxMutationSync: (String) -> Unit, onUndoAvailable: (MailBatchRequest, MailBatchResult, String) -> Boolean, commandFeedback: MutableState<String>, commandBusy: MutableState<Boolean>) {
    try {
        try {
    // A null mailbox id fails here with IllegalStateException and lands in the generic handler
    // below.
    val result = messageActionExecutor.execute(account, checkNotNull(mail.mailboxId), mail.id, MailSwipeAction.DELETE, mail.uidValidity)
    // A result without removal counts as a failure, so neither undo nor the deletion callback
    // runs.
    check(result.removed) { "Der Server hat das Entfernen aus dem Quellordner nicht best\u00e4tigt." }
    offerReaderUndo(account, mail, onUndoAvailable, MailBatchAction.DELETE, result, i18n.text("mail.deleted_count", mapOf("count" to 1)))
    onMessageDeleted(mail.id)
    onMailboxMutationSync(accountKey(account))
} catch (error: CancellationException) {
    throw error
} catch (error: Exception) {
    commandFeedback.value = safeUiError(error)
    // Syncing after a failure lets the mailbox reflect whatever the server actually changed.
    onMailboxMutationSync(accountKey(account))
}
    } finally {
        commandBusy.value = false
    }
}
