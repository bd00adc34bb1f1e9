package de.teltedex.caldavmail.domain

/**
 * IMAP side of the reading pane: message content, remote images and attachments.
 */
interface AccountMessageContentReader {
    suspend fun load(
        account: AccountDraft,
        mailboxId: String,
        messageUid: String,
        downloadExternalImages: Boolean,
        additionalImageDomains: Set<String>,
        uidValidity: Long,
    ): LoadedMessageContent

    /** Loads the remote images of already loaded [content], reporting each step to [onProgress]. */
    suspend fun loadRemoteImages(
        content: LoadedMessageContent,
        includeSenderImages: Boolean,
        additionalImageDomains: Set<String>,
        onProgress: suspend (LoadedMessageContent) -> Unit,
    ): LoadedMessageContent

    suspend fun readAttachment(
        account: AccountDraft,
        mailboxId: String,
        messageUid: String,
        attachment: AttachmentSummary,
        uidValidity: Long,
    ): ByteArray

    suspend fun loadAttachedMessage(
        account: AccountDraft,
        mailboxId: String,
        messageUid: String,
        attachment: AttachmentSummary,
        uidValidity: Long,
    ): LoadedMessageContent

    suspend fun openAttachment(
        account: AccountDraft,
        mailboxId: String,
        messageUid: String,
        attachment: AttachmentSummary,
        uidValidity: Long,
    )
}
