package de.teltedex.caldavmail.domain

/**
 * Thrown when a cloud refresh could not be sent.
 */
internal class CloudRefreshNotSent(cause: Throwable) : IllegalStateException(cause)
