/*
 * Signals, with a fixed message, that a referenced draft was unavailable before SMTP.
 */
package de.teltedex.caldavmail.domain

class MailDraftUnavailableException(
    cause: Throwable,
) : Exception("Referenced draft unavailable before SMTP", cause)
