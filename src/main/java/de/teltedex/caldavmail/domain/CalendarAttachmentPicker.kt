/*
 * Suspending source of one calendar attachment, capped by maxBytes; may return null.
 */
package de.teltedex.caldavmail.domain

interface CalendarAttachmentPicker {
    suspend fun pick(maxBytes: Int = CALENDAR_ATTACHMENT_MAX_BYTES, mimeTypes: List<String> = emptyList()): CalendarEventAttachment?
}
