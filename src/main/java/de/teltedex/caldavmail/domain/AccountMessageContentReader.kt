package de.teltedex.caldavmail.domain

/**
 * IMAP side of the reading pane: message content, remote images and attachments.
 */
interface AccountMessageContentReader {
    /**
     * [downloadExternalImages] and [additionalImageDomains] choose which remote images are fetched
     * at once; [uidValidity] goes with [messageUid].
     */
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

    /**
     * Returns the bytes of one attachment of the message [messageUid] in [mailboxId].
     */
    suspend fun readAttachment(
        account: AccountDraft,
        mailboxId: String,
        messageUid: String,
        attachment: AttachmentSummary,
        uidValidity: Long,
    ): ByteArray

    /**
     * Loads an attachment that is itself a message as content for the reader.
     */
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

/**
 * Loads a message for the reader: the content without remote images goes to [onlineContentLoader]
 * (the offline copy) first; then the images allowed for the sender ([allowRemoteImages]) and of
 * [explicitRemoteImageProviders] are loaded into it, each step reported to [onImageProgress].
 */
suspend fun AccountMessageContentReader.loadWithRemoteImages(
    account: AccountDraft,
    mailboxId: String,
    uid: String,
    allowRemoteImages: Boolean,
    explicitRemoteImageProviders: Set<String>,
    uidValidity: Long,
    onlineContentLoader: suspend (LoadedMessageContent) -> Unit,
    onImageProgress: suspend (LoadedMessageContent) -> Unit,
): LoadedMessageContent {
    // Remote images are never fetched here, so the content handed to [onlineContentLoader] holds
    // no remote images whatever the flags say.
    val raw = load(account, mailboxId, uid, false, emptySet(), uidValidity)
    onlineContentLoader(raw)
    // With nothing to fetch, the offline content is the result and [onImageProgress] is never
    // called.
    if (!allowRemoteImages && explicitRemoteImageProviders.isEmpty()) return raw
    // [allowRemoteImages] travels as includeSenderImages, so the sender's images and the extra
    // domains are fetched in one pass over [raw].
    return loadRemoteImages(raw, allowRemoteImages, explicitRemoteImageProviders, onImageProgress)
}
