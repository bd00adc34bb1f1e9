/*
 * One mailbox's display data; the defaults describe a selectable custom folder with slash as
 * separator.
 */
package de.teltedex.caldavmail.domain

data class Mailbox(
    val id: String,
    val displayName: String,
    val unreadCount: Int,
    val role: MailboxRole = MailboxRole.CUSTOM,
    val hierarchyDelimiter: String = "/",
    val selectable: Boolean = true
)
