/*
 * Describes one batch action on a set of message IDs in one account's source mailbox.
 */
package de.teltedex.caldavmail.domain

data class MailBatchRequest(
    val accountKey: String,
    val sourceMailboxId: String,
    val messageIds: Set<String>,
    val action: MailBatchAction,
    val sourceUidValidity: Long,
    val targetMailboxId: String = "",
)
