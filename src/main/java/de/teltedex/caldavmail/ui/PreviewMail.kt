/*
 * Immutable record of one mail's display fields: only id, sender, subject, preview, time and
 * unread must be given, and listCorrespondents defaults to the sender passed in.
 */
package de.teltedex.caldavmail.ui

data class PreviewMail(
    val id: String,
    val sender: String,
    val subject: String,
    val preview: String,
    val time: String,
    val unread: Boolean,
    val starred: Boolean = false,
    val attachment: Boolean = false,
    val headerOnly: Boolean = false,
    val mailboxId: String? = null,
    val senderAddress: String = "",
    val listCorrespondents: String = sender,
    val folderLabel: String = "",
    val timestamp: Long = 0L,
    val attachmentBytes: Long? = null,
    val uidValidity: Long = 0L,
)
