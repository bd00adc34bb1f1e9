/*
 * Exception that reuses its cause's message and keeps the cause attached.
 */
package de.teltedex.caldavmail.domain

internal class CalDavSeriesMoveUnsupported(cause: Throwable) : IllegalStateException( cause.message, cause)
