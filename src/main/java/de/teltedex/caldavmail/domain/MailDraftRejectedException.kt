/*
 * Signals, with a fixed message, that message preparation failed before SMTP.
 */
package de.teltedex.caldavmail.domain

class MailDraftRejectedException(
    cause: Throwable,
) : Exception("Message preparation failed before SMTP", cause)
