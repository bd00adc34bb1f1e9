/*
 * Exposes the editor's write as an internal suspend extension, passing every argument through
 * unchanged and returning its result.
 */
package de.teltedex.caldavmail.domain

internal suspend fun TeamCalendarOriginalEditor.writeTeamOriginalEdit(
    id: String,
    revision: Long,
    event: CalendarEvent?,
    occurrence: CalendarEvent?,
    participant: String?,
    confirmCreate: Boolean,
): TeamCalendarOriginalEditResult = write(id, revision, event, occurrence, participant, confirmCreate)
