/*
 * Runs single-message, transfer, read-flag and batch mail actions for an account by switching to
 * the IO dispatcher and handing each call to a new ImapMessageActionService built from the
 * account's protocol settings. Every call except undo is wrapped in a named diagnostic operation
 * whose detail string records the action or flag. The protocol results are then mapped back to
 * domain result types.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.ImapMessageActionService
import de.teltedex.caldavmail.protocol.MessageAction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext

internal class JvmAccountMessageActionExecutor : AccountMessageActionExecutor {

    override suspend fun execute(
        account: AccountDraft,
        mailboxId: String,
        messageUid: String,
        action: MailSwipeAction,
        expectedUidValidity: Long,
    ): MessageActionResult =
        withContext(Dispatchers.IO) {
            // MessageAction.valueOf(action.name) throws IllegalArgumentException if a
            // MailSwipeAction constant has no MessageAction of the same name, so the two enums
            // must keep matching constant names.
            defaultDiagnosticService().operation("message.action", "action=${action.name}") {
                ImapMessageActionService().execute(
                    account.toProtocolSettings(),
                    mailboxId,
                    messageUid,
                    MessageAction.valueOf(action.name),
                    expectedUidValidity,
                )
            }.toMessageActionResult()
        }

    override suspend fun transfer(
        account: AccountDraft,
        mailboxId: String,
        messageUid: String,
        targetMailboxId: String,
        move: Boolean,
        expectedUidValidity: Long,
    ): MessageActionResult =
        withContext(Dispatchers.IO) {
            // The detail string records only the move flag, not the target mailbox.
            defaultDiagnosticService().operation("message.transfer", "move=$move") {
                ImapMessageActionService().transfer(
                    account.toProtocolSettings(),
                    mailboxId,
                    messageUid,
                    targetMailboxId,
                    move,
                    expectedUidValidity,
                )
            }.toMessageActionResult()
        }

    /**
     * Undo has no diagnostic wrapper and returns Unit, so any exception from the service goes
     * straight to the caller.
     */
    override suspend fun undoTransfer(
        account: AccountDraft,
        target: MailTransferTarget,
        sourceMailboxId: String,
        sourceUidValidity: Long,
        removeCopy: Boolean,
    ) {
        withContext(Dispatchers.IO) {
            ImapMessageActionService().undoTransfer(
                account.toProtocolSettings(),
                target.toProtocolTarget(),
                sourceMailboxId,
                sourceUidValidity,
                removeCopy,
            )
        }
    }

    override suspend fun setRead(
        account: AccountDraft,
        mailboxId: String,
        messageUid: String,
        read: Boolean,
        expectedUidValidity: Long,
    ): MessageActionResult =
        withContext(Dispatchers.IO) {
            // The protocol result is mapped inline from its isRemoved and isRead fields rather
            // than through toMessageActionResult.
            defaultDiagnosticService().operation("message.read", "read=$read") {
                ImapMessageActionService().setRead(
                    account.toProtocolSettings(),
                    mailboxId,
                    messageUid,
                    read,
                    expectedUidValidity,
                )
            }.let { MessageActionResult(it.isRemoved, it.isRead) }
        }

    override suspend fun batch(
        account: AccountDraft,
        request: MailBatchRequest,
    ): MailBatchResult =
        withContext(Dispatchers.IO) {
            // The Job is captured here, while still in the coroutine, so the lambda passed below
            // can poll it from inside the blocking service call. The lambda reports cancellation
            // only when a Job exists and is inactive. With no Job in the context it always returns
            // false.
            val activeJob = currentCoroutineContext()[Job]
            // The count is the number of requested message ids, for example
            // "action=DELETE;count=3".
            defaultDiagnosticService().operation("message.batch", "action=${request.action.name};count=${request.messageIds.size}") {
                ImapMessageActionService().batch(
                    account.toProtocolSettings(),
                    request.sourceMailboxId,
                    request.messageIds,
                    request.targetMailboxId,
                    ImapMessageActionService.BatchAction.valueOf(request.action.name),
                    request.sourceUidValidity,
                    { activeJob?.isActive == false },
                )
            }.toMailBatchResult()
        }
}
