/*
 * Describes an attachment by name, MIME type, size and base64 content, with an optional team file
 * reference.
 */
package de.teltedex.caldavmail.domain

data class CalendarEventAttachment(
    val fileName: String,
    val mimeType: String,
    val size: Int,
    val base64Data: String,
    internal val teamFile: TeamCalendarFileReference? = null,
)
