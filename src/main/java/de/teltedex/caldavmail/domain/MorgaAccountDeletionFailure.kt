/*
 * A failed account deletion that carries the server's error code and cause.
 */
package de.teltedex.caldavmail.domain

class MorgaAccountDeletionFailure(
    val code: String,
    cause: Throwable,
) : IllegalStateException(cause)
