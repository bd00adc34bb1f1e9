/*
 * Holds one loaded mail message's plain text, with flags for HTML conversion and truncation, plus
 * its attachments and optional invitation and header details.
 */
package de.teltedex.caldavmail.domain

/**
 * Only the first four fields are required; the rest may be omitted, and calendarParsingVersion
 * then counts as 1.
 */
data class LoadedMessageContent(
    val text: String,
    val convertedFromHtml: Boolean,
    val truncated: Boolean,
    val attachments: List<AttachmentSummary>,
    val invitation: CalendarInvitationDetails? = null,
    val html: String = "",
    val senderAddress: String = "",
    val recipientAddresses: String = "",
    val headers: MailHeaderDetails? = null,
    /**
     * Version of the calendar-details parsing that produced this content.
     */
    val calendarParsingVersion: Int = 1,
)
