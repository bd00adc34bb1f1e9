/*
 * Locates a moved or copied message by mailbox, UID validity and UID.
 */
package de.teltedex.caldavmail.domain

data class MailTransferTarget(
    val mailboxId: String,
    val uidValidity: Long,
    val uid: Long
)
