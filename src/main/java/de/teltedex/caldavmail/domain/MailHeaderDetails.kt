/*
 * Holds one message's header fields as text; reply fields and message id are optional.
 */
package de.teltedex.caldavmail.domain

data class MailHeaderDetails(
    val from: String,
    val to: String,
    val cc: String,
    val date: String,
    val subject: String,
    val replyTo: String = "",
    val messageId: String? = null,
    val replyReferences: String = "",
)
