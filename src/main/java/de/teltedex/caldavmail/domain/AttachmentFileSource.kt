/*
 * Maps each attachment source to the directory name its files are stored under.
 */
package de.teltedex.caldavmail.domain

enum class AttachmentFileSource(val directory: String) {
    MAIL("mail-attachments"),
    CALENDAR("calendar-attachments")
}
