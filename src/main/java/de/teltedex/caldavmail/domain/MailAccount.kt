/*
 * Holds one mail account's IMAP, SMTP and CalDAV connection settings.
 */
package de.teltedex.caldavmail.domain

/**
 * IMAP and SMTP ports default to 993 and 465 when omitted.
 */
data class MailAccount(
    val id: String,
    val displayName: String,
    val emailAddress: String,
    val imapHost: String,
    val imapPort: Int = 993,
    val smtpHost: String,
    val smtpPort: Int = 465,
    val calDavUrl: String,
)
