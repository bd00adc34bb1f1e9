package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMessageActionExecutor
import de.teltedex.caldavmail.domain.MailBatchAction
import de.teltedex.caldavmail.domain.MailBatchRequest
import de.teltedex.caldavmail.domain.MailBatchResult
import de.teltedex.caldavmail.domain.Mailbox
import de.teltedex.caldavmail.domain.MessageActionResult
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.mailboxPathLabel
import kotlin.coroutines.cancellation.CancellationException

/**
 * Copies or moves the reader's message to [target], pinned to the message's
 * UIDVALIDITY. A move must be confirmed as removed from the source folder.
 */
internal suspend fun transferReaderMessage(
    executor: AccountMessageActionExecutor,
    account: AccountDraft,
    mail: PreviewMail,
    target: Mailbox,
    move: Boolean,
    onTransferFolderUsed: (String) -> Unit,
    i18n: MorgaI18n,
    onMessageRemoved: (String) -> Unit,
    onMailboxMutationSync: (String) -> Unit,
    onUndoAvailable: (MailBatchRequest, MailBatchResult, String) -> Boolean,
    commandFeedback: MutableState<String?>,
    commandBusy: MutableState<Boolean>,
) = try {
    val result = executor.transfer(
        account = account,
        mailboxId = checkNotNull(mail.mailboxId),
        messageUid = mail.id,
        targetMailboxId = target.id,
        move = move,
        expectedUidValidity = mail.uidValidity,
    )
    // Without confirmed removal a move is treated as failed, so the message is not dropped from
    // the view while it may still sit in the source folder.
    check(!move || result.removed) { "Der Server hat das Entfernen aus dem Quellordner nicht bestätigt." }
    onTransferFolderUsed(target.id)
    val detail = i18n.text(if (move) "mail.moved" else "mail.copied", mapOf("folder" to mailboxPathLabel(target)))
    // Feedback is only shown when no undo offer took its place.
    commandFeedback.value = detail.takeUnless {
        // The undo offer returns true when it was taken, and takeUnless then leaves the feedback
        // null.
        offerReaderUndo(
            account,
            mail,
            onUndoAvailable,
            if (move) MailBatchAction.MOVE else MailBatchAction.COPY,
            result,
            detail,
        )
    }
    // Only a move removes the message from the reader's list; a copy leaves the source untouched.
    if (move) onMessageRemoved(mail.id)
    onMailboxMutationSync(accountKey(account))
} catch (exception: CancellationException) {
    throw exception
} catch (exception: Exception) {
    // Any failure, including the unconfirmed move, ends up here as user feedback and skips the
    // later removal and sync.
    commandFeedback.value = exception.safeUiError()
} finally {
    // Cleared on success and failure alike so the command controls are re-enabled.
    commandBusy.value = false
}

/**
 * Hands a finished single-message action of the reader to [onUndoAvailable] as a one-message
 * batch; the message's new place (if the server reported one) is what undo takes it back from.
 * Returns whether an undo offer took the place of the plain feedback.
 */
internal fun offerReaderUndo(
    account: AccountDraft,
    mail: PreviewMail,
    onUndoAvailable: (MailBatchRequest, MailBatchResult, String) -> Boolean,
    action: MailBatchAction,
    result: MessageActionResult,
    label: String,
): Boolean = onUndoAvailable(
    MailBatchRequest(
        accountKey = accountKey(account),
        sourceMailboxId = mail.mailboxId.orEmpty(),
        messageIds = setOf(mail.id),
        action = action,
        sourceUidValidity = mail.uidValidity,
        targetMailboxId = result.transferTarget?.mailboxId.orEmpty(),
    ),
    MailBatchResult(
        succeeded = setOf(mail.id),
        failed = emptySet(),
        lastFailure = null,
        transferTargets = result.transferTarget?.let { mapOf(mail.id to it) }.orEmpty(),
    ),
    label,
)
