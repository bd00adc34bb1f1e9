/*
 * Identifies dragged messages by account, source mailbox, message ids, button kind and source UID
 * validity.
 */
package de.teltedex.caldavmail.ui

internal data class MailDragPayload(
    val accountKey: String,
    val sourceMailboxId: String,
    val messageIds: Set<String>,
    val secondary: Boolean,
    val sourceUidValidity: Long = 0,
)
