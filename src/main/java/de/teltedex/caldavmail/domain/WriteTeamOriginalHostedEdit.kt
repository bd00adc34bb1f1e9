/*
 * Adapts the hosted team calendars' edit call to this parameter list, forwarding each argument
 * unchanged and returning its result.
 */
package de.teltedex.caldavmail.domain

internal suspend fun MorgaHostedDavTeamCalendars.writeTeamOriginalHostedEdit(
    id: String,
    revision: Long,
    event: CalendarEvent?,
    occurrence: CalendarEvent?,
    participant: String?,
    confirmCreate: Boolean,
): TeamCalendarOriginalEditResult = edit(id, revision, event, occurrence, participant, confirmCreate)
