/*
 * Bundles message summaries with a UID validity and a reached-start flag.
 */
package de.teltedex.caldavmail.domain

data class OlderMailboxPage(
    val uidValidity: Long,
    val messages: List<MailMessageSummary>,
    val reachedStart: Boolean
)
