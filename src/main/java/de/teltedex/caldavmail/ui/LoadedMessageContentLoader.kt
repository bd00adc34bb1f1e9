/*
 * Returns message content for a reader, preferring the offline cache and asking the account's
 * content reader only when the cached copy lacks headers, or lacks a message ID when thread data
 * is wanted. A fresh load is written back to the cache only when no remote image handling applies.
 * It reaches the shared content state and callback only while the reader that started it is still
 * current. If the fresh load fails, cached content with headers is returned instead.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMessageContentReader
import de.teltedex.caldavmail.domain.LoadedMessageContent
import de.teltedex.caldavmail.domain.OfflineCache
import de.teltedex.caldavmail.domain.hasRemoteImageAccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal suspend fun loadRefreshedMessageContent(
    offlineCache: OfflineCache,
    account: AccountDraft,
    folderId: String,
    mail: PreviewMail,
    original: LoadedMessageContent,
    includeThread: Boolean,
    messageContentReader: AccountMessageContentReader,
    scope: CoroutineScope,
    readerIdentity: Any,
    onContentAvailable: (String, LoadedMessageContent) -> Unit,
    knownImageProviders: MutableState<Set<String>>,
    currentReaderIdentity: State<Any>,
    content: MutableState<LoadedMessageContent?>,
): LoadedMessageContent {
    val cachedContent =
        offlineCache.loadMessage(
            account = account,
            mailboxId = folderId,
            messageUid = mail.id,
            uidValidity = mail.uidValidity,
        ) ?: original
    val cachedHeaders = cachedContent.headers
    // Headers are enough for a plain view, but a thread view also needs the message ID, so a
    // cached copy without one forces a reload.
    if (cachedHeaders != null && (!includeThread || cachedHeaders.messageId != null)) {
        return cachedContent
    }

    return try {
        // The fresh load asks for no external images and no extra image domains.
        messageContentReader
            .load(
                account = account,
                mailboxId = folderId,
                messageUid = mail.id,
                downloadExternalImages = false,
                additionalImageDomains = emptySet(),
                uidValidity = mail.uidValidity,
            ).also { refreshedContent ->
                val senderTrusted =
                    offlineCache.trustedImageSenders(account)
                        .contains(
                            normalizeEmailAddress(
                                mail.senderAddress,
                            ),
                        )
                // The result is cached only when no image provider is known yet and remote image
                // access is not granted for this message, with sender trust passed into that
                // check.
                if (
                    knownImageProviders.value.isEmpty() &&
                        !offlineCache.hasRemoteImageAccess(
                            account = account,
                            mailboxId = folderId,
                            messageUid = mail.id,
                            senderTrusted = senderTrusted,
                            uidValidity = mail.uidValidity,
                        )
                ) {
                    offlineCache.saveMessage(
                        account = account,
                        mailboxId = folderId,
                        messageUid = mail.id,
                        content = refreshedContent,
                        uidValidity = mail.uidValidity,
                    )
                }
                // Stops here if the scope was cancelled during the load, before any shared state
                // is touched.
                scope.ensureActive()
                // This is a reference identity check, so a reader that was replaced meanwhile
                // still gets the return value but no state update or callback.
                if (currentReaderIdentity.value === readerIdentity) {
                    content.value = refreshedContent
                    onContentAvailable(mail.id, refreshedContent)
                }
            }
    } catch (throwable: CancellationException) {
        // Cancellation is rethrown before the general catch, so it never turns into a cached
        // fallback.
        throw throwable
    } catch (throwable: Exception) {
        // Without cached headers there is nothing usable to fall back on, so the error propagates.
        if (cachedHeaders == null) {
            throw throwable
        }
        // Fall back to the cached content, which already has headers.
        cachedContent
    }
}
