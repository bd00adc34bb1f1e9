/*
 * Wraps offerMailUndo as a three-argument function object. It binds the undo state, translations,
 * action executor and sync callback, so callers supply only the batch request, its result and a
 * mailbox id.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountMessageActionExecutor
import de.teltedex.caldavmail.domain.MailBatchRequest
import de.teltedex.caldavmail.domain.MailBatchResult

internal class OfferMailUndoFunction(
    private val mailUndo: MailUndoState,
    private val i18n: MorgaI18n,
    private val messageActionExecutor: AccountMessageActionExecutor,
    private val onMailboxMutationSync: (String) -> Unit,
) : (MailBatchRequest, MailBatchResult, String) -> Boolean {
    override fun invoke(
        request: MailBatchRequest,
        result: MailBatchResult,
        previousSelectionMailboxId: String,
    ): Boolean {
        // The previous selection mailbox id is passed as the label argument, and the Boolean
        // result is returned unchanged.
        return offerMailUndo(
            mailUndo = mailUndo,
            i18n = i18n,
            messageActionExecutor = messageActionExecutor,
            onMailboxMutationSync = onMailboxMutationSync,
            request = request,
            result = result,
            label = previousSelectionMailboxId,
        )
    }
}
