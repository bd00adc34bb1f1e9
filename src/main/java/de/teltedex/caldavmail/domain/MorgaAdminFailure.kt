/*
 * Carries the server error code of a failed admin request, with its cause.
 */
package de.teltedex.caldavmail.domain

class MorgaAdminFailure(
    val code: String,
    cause: Throwable? = null
) : IllegalStateException(cause)
