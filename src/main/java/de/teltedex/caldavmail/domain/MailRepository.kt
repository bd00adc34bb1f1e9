/*
 * Lists mailboxes and messages and synchronizes them per account, all as suspending calls.
 */
package de.teltedex.caldavmail.domain

interface MailRepository {
    suspend fun listMailboxes(accountId: String): List<Mailbox>

    suspend fun listMessages(accountId: String, mailboxId: String): List<MailMessageSummary>

    suspend fun synchronize(accountId: String)
}
