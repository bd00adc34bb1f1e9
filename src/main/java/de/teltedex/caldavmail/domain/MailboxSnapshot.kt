/*
 * Holds mailboxes and message summaries; with the default uidValidity of 0, no paging merge is
 * applied.
 */
package de.teltedex.caldavmail.domain

data class MailboxSnapshot(
    val mailboxes: List<Mailbox>,
    val messages: List<MailMessageSummary>,
    val uidValidity: Long = 0L,
    val uidNext: Long = 0L,
)
