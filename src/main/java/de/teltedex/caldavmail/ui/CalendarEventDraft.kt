/*
 * Holds an event's editable state: start and end in epoch milliseconds, the calendar id, and
 * optionally an existing event with a recurrence scope.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarRecurrenceScope

/**
 * If only the times and calendarId are given, original and newRecordId are null and
 * recurrenceScope is INSTANCE.
 */
internal data class CalendarEventDraft(
    val startEpochMillis: Long,
    val endEpochMillis: Long,
    val calendarId: String,
    val original: CalendarEvent? = null,
    val recurrenceScope: CalendarRecurrenceScope = CalendarRecurrenceScope.INSTANCE,
    val newRecordId: String? = null,
)
