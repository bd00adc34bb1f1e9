/*
 * Bundles a mailbox snapshot with a list of new message summaries.
 */
package de.teltedex.caldavmail.domain

data class InboxRefreshResult(
    val snapshot: MailboxSnapshot,
    val newMessages: List<MailMessageSummary>,
)
