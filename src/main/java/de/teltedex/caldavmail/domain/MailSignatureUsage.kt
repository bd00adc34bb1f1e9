/*
 * Per-compose-mode signature switches for new mail, replies and forwards, all on by default.
 */
package de.teltedex.caldavmail.domain

data class MailSignatureUsage(
    val newMail: Boolean = true,
    val reply: Boolean = true,
    val forward: Boolean = true
)
