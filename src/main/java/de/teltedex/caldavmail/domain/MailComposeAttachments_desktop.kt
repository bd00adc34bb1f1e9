/*
 * Appends a calendar event attachment's name, MIME type and base64 data to an encoded MIME draft
 * on the IO dispatcher.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MailDraftAttachments
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun appendMailAttachment(
    encodedMime: String,
    file: CalendarEventAttachment,
): String = withContext(Dispatchers.IO) {
    // The string returned by add becomes this function's result.
    MailDraftAttachments.add(
        encodedMime,
        file.fileName,
        file.mimeType,
        file.base64Data,
    )
}
