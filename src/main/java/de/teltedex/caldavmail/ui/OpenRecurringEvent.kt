/*
 * Chooses how to open a recurring event: as the full series when the local store holds a master
 * record for it, otherwise as the lone occurrence.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.CalendarRecurrenceScope
import de.teltedex.caldavmail.domain.calendarBaseUid

internal suspend fun openRecurringEvent(
    eventStore: CalendarEventStore,
    openExistingEventWithScope: (CalendarEvent, CalendarRecurrenceScope) -> Unit,
    recurringEvent: CalendarEvent,
) {
    // The master is the first non-deleted record from the same calendar whose uid equals the
    // occurrence's base uid and whose recurrenceId is null.
    val master = eventStore.snapshot().records.firstOrNull { record ->
        !record.deleted &&
            record.sourceId == recurringEvent.calendarId &&
            record.event.uid == calendarBaseUid(recurringEvent) &&
            record.event.recurrenceId == null
    }?.event
    // Without a stored series master only the single occurrence can be opened.
    if (master != null) {
        openExistingEventWithScope(master, CalendarRecurrenceScope.SERIES)
    } else {
        openExistingEventWithScope(recurringEvent, CalendarRecurrenceScope.INSTANCE)
    }
}
