/*
 * Immutable summary of one mail message for display, holding sender, subject, preview, read,
 * starred and attachment flags.
 */
package de.teltedex.caldavmail.domain

/**
 * When not given, displayAtEpochMillis takes the receivedAtEpochMillis value and attachmentBytes
 * stays null.
 */
data class MailMessageSummary(
    val id: String,
    val mailboxId: String,
    val senderName: String,
    val senderAddress: String,
    val subject: String,
    val preview: String,
    val receivedAtEpochMillis: Long,
    val isRead: Boolean,
    val isStarred: Boolean,
    val hasAttachments: Boolean,
    val recipientAddresses: String = "",
    val attachmentBytes: Long? = null,
    // Defaults to receivedAtEpochMillis.
    val displayAtEpochMillis: Long = receivedAtEpochMillis,
)
