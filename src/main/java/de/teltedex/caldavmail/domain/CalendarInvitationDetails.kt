/*
 * Immutable value holding one calendar invitation's parsed fields, with start and end as epoch
 * milliseconds; being a data class, it compares by value and supports copy.
 */
package de.teltedex.caldavmail.domain

/**
 * The last four properties have defaults, so callers may leave them out.
 */
data class CalendarInvitationDetails(
    val method: String,
    val uid: String,
    val sequence: Int,
    val summary: String,
    val description: String,
    val location: String,
    val organizer: String,
    val attendees: List<String>,
    val startEpochMillis: Long,
    val endEpochMillis: Long,
    val timeZoneId: String,
    val recurrenceRule: String,
    val recurrenceId: String,
    val periodLabel: String,
    val actionable: Boolean,
    val recurrenceTimeZoneId: String = "",
    val showAs: CalendarShowAs? = null,
    val rawCalendar: String = "",
    val allDay: Boolean = false,
)
