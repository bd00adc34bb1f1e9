/*
 * Wraps an exception, reusing its message and keeping it as the cause.
 */
package de.teltedex.caldavmail.domain

internal class CalendarReplySubmissionUnknown(
    cause: Exception,
) : Exception(cause.message, cause)
