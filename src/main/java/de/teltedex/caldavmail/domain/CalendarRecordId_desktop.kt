/*
 * Top-level functions that delegate to protocol helpers for new record ids, the UTC day of a time,
 * recurrence start times and the publication window.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalendarDates
import de.teltedex.caldavmail.protocol.CalendarPublicationWindow
import java.util.UUID

fun newCalendarRecordId(): String = UUID.randomUUID().toString()

fun calendarDayInUtc(epochMillis: Long, timeZoneId: String): Long = CalendarDates.dayInUtc(epochMillis, timeZoneId)

fun calendarRecurrenceStart(recurrenceId: String, timeZoneId: String): Long? = CalendarDates.recurrenceStart(recurrenceId, timeZoneId)

/**
 * Reads CalendarPublicationWindow.current() once and returns its from() and to() values as a pair.
 */
fun currentCalendarPublicationWindow(): Pair<Long, Long> = CalendarPublicationWindow.current().let { it.from() to it.to() }
