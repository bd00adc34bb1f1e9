/*
 * Reports whether a message was removed or read, with an optional transfer target.
 */
package de.teltedex.caldavmail.domain

data class MessageActionResult(
    val removed: Boolean,
    val read: Boolean,
    val transferTarget: MailTransferTarget? = null,
)
