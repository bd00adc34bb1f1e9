/*
 * Holds one calendar event as an immutable value. Eleven required fields identify the event and
 * place it in time, and every other field has a default, so a plain event can leave out
 * recurrence, attendee-response, attachment and team data and still gets origin CALDAV and show-as
 * BUSY.
 */
package de.teltedex.caldavmail.domain

/**
 * As a data class, equals, hashCode and copy cover every constructor property, including the
 * internal team fields and the nested override events, so two events that differ only in an
 * override compare unequal.
 */
data class CalendarEvent(
    val uid: String,
    val calendarId: String,
    val title: String,
    val description: String,
    val location: String,
    val startEpochMillis: Long,
    val endEpochMillis: Long,
    val timeZoneId: String,
    val organizer: String,
    val attendees: List<String>,
    val sequence: Int,
    val recurrenceRule: String? = null,
    val recurrenceId: String? = null,
    val origin: CalendarEventOrigin = CalendarEventOrigin.CALDAV,
    val sourceName: String = "",
    val reminderMinutes: Int? = null,
    val attachments: List<CalendarEventAttachment> = emptyList(),
    val resourceId: String = "",
    val etag: String = "",
    val allDay: Boolean = false,
    val participationStatus: InvitationAnswer? = null,
    val optionalAttendees: Set<String> = emptySet(),
    val attendeeStatuses: Map<String, InvitationAnswer> = emptyMap(),
    val attendeeResponseRevisions: Map<String, String> = emptyMap(),
    val cancellation: CalendarCancellation? = null,
    val recurrenceProperties: String = "",
    internal val teamOccurrenceOverrides: List<CalendarEvent> = emptyList(),
    val showAs: CalendarShowAs = CalendarShowAs.BUSY,
    val teamTimeBuffers: CalendarEventTimeBuffers? = null,
    internal val teamSeriesRecordId: String? = null,
    internal val teamSeriesSequence: Int? = null,
)
