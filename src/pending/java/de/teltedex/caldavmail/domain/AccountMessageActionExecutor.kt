package de.teltedex.caldavmail.domain

interface AccountMessageActionExecutor {
    /**
     * This default throws UnsupportedOperationException, so undo has to be implemented explicitly
     * by an executor that supports it.
     */
    suspend fun undoTransfer(
        account: AccountDraft,
        target: MailTransferTarget,
        sourceMailboxId: String,
        sourceUidValidity: Long,
        removeCopy: Boolean
    ): Unit = throw UnsupportedOperationException()

    /**
     * The expectedUidValidity parameter ties messageUid to one UID epoch of the mailbox.
     */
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

    /**
     * By default the batch runs one message at a time through this executor's own single-message
     * methods.
     */
    suspend fun batch(account: AccountDraft, request: MailBatchRequest): MailBatchResult =
        executeMailBatchSequentially(account, request, this)
}
