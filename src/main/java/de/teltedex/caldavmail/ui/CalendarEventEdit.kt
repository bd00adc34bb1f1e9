/*
 * Holds one calendar event's values as edited, in one immutable record: text, epoch-millisecond
 * start and end, attendees, attachments, time zones, and the invitation and update-notification
 * choices.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEventAttachment
import de.teltedex.caldavmail.domain.CalendarEventTimeBuffers
import de.teltedex.caldavmail.domain.CalendarShowAs

/**
 * Being a data class, its equality and copy use every field, so one value is changed by calling
 * copy with that field.
 */
internal data class CalendarEventEdit(
    val title: String,
    val description: String,
    val location: String,
    val startEpochMillis: Long,
    val endEpochMillis: Long,
    val calendarId: String,
    val reminderMinutes: Int?,
    val showAs: CalendarShowAs,
    val timeBuffers: CalendarEventTimeBuffers?,
    val recurrenceRule: String?,
    val attendees: List<String>,
    val optionalAttendees: Set<String>,
    val attachments: List<CalendarEventAttachment>,
    val allDay: Boolean,
    val allDayTimeZoneId: String?,
    val planningTimeZoneId: String,
    val senderAccountEmail: String,
    val sendInvitation: Boolean,
    val updateNotification: CalendarUpdateNotification,
    val notificationComment: String
)
