/*
 * True unless the event's calendar id is among the refresh-blocked source ids derived from the
 * queue's pending mutations.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarMutationQueue
import de.teltedex.caldavmail.domain.refreshBlockedCalendarSourceIds

internal suspend fun isCalendarNotBlocked(
    queue: CalendarMutationQueue,
    event: CalendarEvent,
): Boolean = event.calendarId !in queue.pending().refreshBlockedCalendarSourceIds()
