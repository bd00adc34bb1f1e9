/*
 * Declares the per-message mail actions of an account (swipe action, read flag, copy or move) and
 * runs batches by looping over them. Each single-message call takes an expected UID validity.
 * batch defaults to executeMailBatchSequentially, which sends every message id through transfer or
 * execute with the request's sourceUidValidity and collects the outcomes.
 */
package de.teltedex.caldavmail.domain

interface AccountMessageActionExecutor {
    /**
     * The default throws UnsupportedOperationException, so undo works only on implementations that
     * override it.
     */
    suspend fun undoTransfer(
        account: AccountDraft,
        target: MailTransferTarget,
        sourceMailboxId: String,
        sourceUidValidity: Long,
        removeCopy: Boolean
    ): Unit = throw UnsupportedOperationException()

    suspend fun execute(
        account: AccountDraft,
        mailboxId: String,
        messageUid: String,
        action: MailSwipeAction,
        expectedUidValidity: Long
    ): MessageActionResult

    suspend fun setRead(
        account: AccountDraft,
        mailboxId: String,
        messageUid: String,
        read: Boolean,
        expectedUidValidity: Long
    ): MessageActionResult

    suspend fun transfer(
        account: AccountDraft,
        mailboxId: String,
        messageUid: String,
        targetMailboxId: String,
        move: Boolean,
        expectedUidValidity: Long
    ): MessageActionResult

    suspend fun batch(account: AccountDraft, request: MailBatchRequest): MailBatchResult =
        executeMailBatchSequentially(account, request, this)
}

/**
 * Runs a batch one message after another through [executor]'s single-message methods; a failing
 * message is recorded and the rest still run.
 */
suspend fun executeMailBatchSequentially(
    account: AccountDraft,
    request: MailBatchRequest,
    executor: AccountMessageActionExecutor,
): MailBatchResult {
    // Linked sets keep the request's id order. An id listed twice is run twice but stored once per
    // set, so it can end up in both succeeded and failed.
    val succeeded = linkedSetOf<String>()
    val failed = linkedSetOf<String>()
    // Only the latest exception survives; earlier failures are known only by their ids.
    var lastFailure: Exception? = null
    for (id in request.messageIds) {
        try {
            when (request.action) {
                // MOVE and COPY share transfer, with the move flag true only for MOVE.
                MailBatchAction.MOVE, MailBatchAction.COPY -> executor.transfer(
                    account, request.sourceMailboxId, id, request.targetMailboxId,
                    request.action == MailBatchAction.MOVE, request.sourceUidValidity,
                )
                MailBatchAction.DELETE -> executor.execute(
                    account, request.sourceMailboxId, id, MailSwipeAction.DELETE, request.sourceUidValidity,
                )
            }
            succeeded += id
        } catch (error: kotlinx.coroutines.CancellationException) {
            throw error
        } catch (error: Exception) {
            failed += id
            lastFailure = error
        }
    }
    // With empty messageIds both sets are empty and lastFailure is null.
    return MailBatchResult(succeeded = succeeded, failed = failed, lastFailure = lastFailure)
}
