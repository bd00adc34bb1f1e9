/*
 * Signals a rejected DAV request, keeping its code and underlying cause.
 */
package de.teltedex.caldavmail.domain

/**
 * The code is also embedded in the exception message.
 */
class MorgaHostedDavFailure(
    val code: String,
    cause: Throwable
) : Exception("DAV-Anfrage abgelehnt: $code", cause)
