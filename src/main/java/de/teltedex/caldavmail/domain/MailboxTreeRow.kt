/*
 * Places one tree node at a given depth, with its expanded flag.
 */
package de.teltedex.caldavmail.domain

data class MailboxTreeRow(
    val node: MailboxTreeNode,
    val depth: Int,
    val expanded: Boolean,
)
