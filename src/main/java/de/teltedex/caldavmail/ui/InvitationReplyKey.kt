/*
 * Identifies one invitation reply by a mailbox triple and message id.
 */
package de.teltedex.caldavmail.ui

private typealias MailboxInviteKey = Triple<String, String, Long>

data class InvitationReplyKey(val mailbox: MailboxInviteKey, val messageId: String)
