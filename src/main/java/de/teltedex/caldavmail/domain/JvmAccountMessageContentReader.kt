/*
 * Adapts the blocking IMAP message reader to the domain's suspending reader interface. Each
 * operation converts the account draft to protocol settings, runs the reader on Dispatchers.IO and
 * maps protocol results back to domain values. The blocking reader gets cancellation through
 * lambdas that call ensureActive on a captured coroutine context. The attachment operations also
 * run inside withAttachmentDownloadCancellation, which receives a fresh ImapDownloadSockets and a
 * function that closes it. Remote image loading stores inline images as they arrive and reports
 * partial HTML to the caller.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.ImapDownloadSockets
import de.teltedex.caldavmail.protocol.ImapMessageContentReader
import de.teltedex.caldavmail.protocol.MessageContent
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

internal class JvmAccountMessageContentReader : AccountMessageContentReader {
    override suspend fun load(
        account: AccountDraft,
        mailboxId: String,
        messageUid: String,
        downloadExternalImages: Boolean,
        additionalImageDomains: Set<String>,
        uidValidity: Long,
    ): LoadedMessageContent = withContext(Dispatchers.IO) {
        defaultDiagnosticService().operation("message.load") {
            ImapMessageContentReader().load(
                account.toProtocolSettings(),
                mailboxId,
                messageUid,
                downloadExternalImages,
                additionalImageDomains,
                uidValidity,
            )
        }.toDomain()
    }

    override suspend fun loadRemoteImages(
        content: LoadedMessageContent,
        includeSenderImages: Boolean,
        additionalImageDomains: Set<String>,
        onProgress: suspend (LoadedMessageContent) -> Unit,
    ): LoadedMessageContent = withContext(Dispatchers.IO) {
        // This context is captured here because the callbacks below run outside this coroutine.
        // Calling ensureActive on it lets a cancelled caller stop the image download.
        val callerContext = kotlin.coroutines.coroutineContext
        // The protocol content is rebuilt from the domain value with the two lists empty and the
        // next slot null. Only the text, the converted and truncated markers, the html and the
        // addresses reach the image loader.
        val protocolContent = MessageContent(
            content.text,
            content.convertedFromHtml,
            content.truncated,
            emptyList(),
            emptyList(),
            null,
            content.html,
            content.senderAddress,
            content.recipientAddresses,
        )
        val result = ImapMessageContentReader().loadRemoteImages(
            protocolContent,
            includeSenderImages,
            additionalImageDomains,
            { partial ->
                callerContext.ensureActive()
                // Each partial result's inline images are saved by key before progress is reported
                // for that partial HTML.
                partial.inlineResources.forEach { resource ->
                    WindowsStorageEnvironment.saveRenderImage(resource.key, resource.mimeType, resource.bytes)
                }
                // The reader calls back on a blocking thread; bridge into the suspending progress callback.
                runBlocking(callerContext[Job] ?: EmptyCoroutineContext) {
                    onProgress(content.copy(html = partial.html))
                }
            },
            { callerContext.ensureActive() },
        )
        // Only html is replaced from the final result, and every other field of the original
        // content is kept.
        content.copy(html = result.html)
    }

    /**
     * The whole attachment is returned as a byte array. Cancellation is checked against the
     * context taken inside the IO block.
     */
    override suspend fun readAttachment(
        account: AccountDraft,
        mailboxId: String,
        messageUid: String,
        attachment: AttachmentSummary,
        uidValidity: Long,
    ): ByteArray = withAttachmentDownloadCancellation(
        connection = ImapDownloadSockets(),
        close = { it.close() },
    ) { sockets ->
        withContext(Dispatchers.IO) {
            val context = currentCoroutineContext()
            ImapMessageContentReader().loadAttachmentBytes(
                account.toProtocolSettings(),
                mailboxId,
                messageUid,
                attachment.partId,
                attachment.fileName,
                attachment.mimeType,
                uidValidity,
                { context.ensureActive() },
                sockets,
            )
        }
    }

    /**
     * Reads a message carried as an attachment part and converts it into domain content, the same
     * shape that load returns.
     */
    override suspend fun loadAttachedMessage(
        account: AccountDraft,
        mailboxId: String,
        messageUid: String,
        attachment: AttachmentSummary,
        uidValidity: Long,
    ): LoadedMessageContent = withAttachmentDownloadCancellation(
        connection = ImapDownloadSockets(),
        close = { it.close() },
    ) { sockets ->
        withContext(Dispatchers.IO) {
            val context = currentCoroutineContext()
            ImapMessageContentReader().loadAttachedMessage(
                account.toProtocolSettings(),
                mailboxId,
                messageUid,
                attachment.partId,
                attachment.fileName,
                attachment.mimeType,
                uidValidity,
                { context.ensureActive() },
                sockets,
            ).toDomain()
        }
    }

    override suspend fun openAttachment(
        account: AccountDraft,
        mailboxId: String,
        messageUid: String,
        attachment: AttachmentSummary,
        uidValidity: Long,
    ): Unit = withAttachmentDownloadCancellation(
        connection = ImapDownloadSockets(),
        close = { it.close() },
    ) { sockets ->
        val downloadContext = kotlin.coroutines.coroutineContext
        // Instead of returning bytes, the attachment is streamed into the output that
        // openAttachmentFile provides under the mail-opening file name. The reader checks the
        // download context captured just above.
        openAttachmentFile(
            fileName = attachment.mailOpeningFileName(),
            source = AttachmentFileSource.MAIL,
        ) { output ->
            ImapMessageContentReader().downloadAttachment(
                account.toProtocolSettings(),
                mailboxId,
                messageUid,
                attachment.partId,
                attachment.fileName,
                attachment.mimeType,
                output,
                uidValidity,
                { downloadContext.ensureActive() },
                sockets,
            )
        }
    }
}
