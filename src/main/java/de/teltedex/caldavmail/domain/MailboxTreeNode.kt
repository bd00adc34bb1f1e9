/*
 * Immutable tree node with an id, a label, an optional mailbox and child nodes.
 */
package de.teltedex.caldavmail.domain

data class MailboxTreeNode(
    val id: String,
    val label: String,
    val mailbox: Mailbox?,
    val children: List<MailboxTreeNode>,
)
