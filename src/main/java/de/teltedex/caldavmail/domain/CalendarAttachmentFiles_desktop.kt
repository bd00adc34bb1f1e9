/*
 * Both functions decode base64 attachment data with its expected size: validation discards the
 * result, while opening writes the decoded bytes into a desktop-opened temporary file.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalendarAttachmentSupport

internal fun validateCalendarAttachmentData(base64: String, expectedSize: Int) {
    CalendarAttachmentSupport.decode(base64, expectedSize)
}

suspend fun openCalendarAttachment(attachment: CalendarEventAttachment) {
    openAttachmentFile(attachment.fileName, AttachmentFileSource.CALENDAR) { output ->
        output.write(CalendarAttachmentSupport.decode(attachment.base64Data, attachment.size))
    }
}
