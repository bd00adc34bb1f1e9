package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountMessageActionExecutor
import de.teltedex.caldavmail.domain.MailBatchRequest
import de.teltedex.caldavmail.domain.MailBatchAction
import de.teltedex.caldavmail.domain.MailBatchResult
import kotlinx.coroutines.CancellationException

/**
 * Adapts the undo offer into a callback taking request, result and label; the Boolean comes
 * straight from mailWorkspaceOfferMailUndo.
 */
internal fun mailUndoOffer(
    mailUndo: MailUndoState,
    i18n: MorgaI18n,
    messageActionExecutor: AccountMessageActionExecutor,
    onMailboxMutationSync: (String) -> Unit,
): (MailBatchRequest, MailBatchResult, String) -> Boolean = { request, result, label ->
    offerMailUndo(
        mailUndo = mailUndo,
        i18n = i18n,
        messageActionExecutor = messageActionExecutor,
        onMailboxMutationSync = onMailboxMutationSync,
        request = request,
        result = result,
        label = label,
    )
}

/**
 * Offers undo for the messages of [result] whose new place is known: moved or deleted messages go
 * back to the source folder, a copy is removed again. Returns false (no offer) when no message can
 * be taken back or the account is gone; the caller then shows its plain feedback. After an undo
 * the mailbox is synced; a failed undo is reported in the undo bar.
 */
internal fun offerMailUndo(
    mailUndo: MailUndoState,
    i18n: MorgaI18n,
    messageActionExecutor: AccountMessageActionExecutor,
    onMailboxMutationSync: (String) -> Unit,
    request: MailBatchRequest,
    result: MailBatchResult,
    label: String,
): Boolean {
    val targets = result.transferTargets.filterKeys { it in result.succeeded || it in result.uncertain }
    if (targets.isEmpty()) return false
    val account = mailUndo.findAccount(request.accountKey) ?: return false
    mailUndo.offer(label) {
        try {
            targets.values.forEach { target ->
                messageActionExecutor.undoTransfer(
                    account,
                    target,
                    request.sourceMailboxId,
                    request.sourceUidValidity,
                    request.action == MailBatchAction.COPY,
                )
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            mailUndo.report(cause.safeUiError())
        }
        onMailboxMutationSync(request.accountKey)
    }
    return true
}
