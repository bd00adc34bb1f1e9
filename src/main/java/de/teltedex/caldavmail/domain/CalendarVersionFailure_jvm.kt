/*
 * Reports whether a failure, or any cause among the first 16 in its chain, signals a changed
 * calendar event version.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalendarEventVersionChangedException

internal fun isCalendarVersionFailure(failure: Throwable): Boolean =
    generateSequence(failure) { throwable ->
        if (throwable.cause === throwable) null else throwable.cause
    }.take(16).any { throwable ->
        throwable is CalendarEventVersionChangedException ||
            isCalendarVersionReviewMessage(throwable.message)
    }
