package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountMessageActionExecutor
import de.teltedex.caldavmail.domain.MailBatchRequest
import de.teltedex.caldavmail.domain.MailBatchResult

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
    mailWorkspaceOfferMailUndo(
        mailUndo = mailUndo,
        i18n = i18n,
        messageActionExecutor = messageActionExecutor,
        onMailboxMutationSync = onMailboxMutationSync,
        request = request,
        result = result,
        label = label,
    )
}
