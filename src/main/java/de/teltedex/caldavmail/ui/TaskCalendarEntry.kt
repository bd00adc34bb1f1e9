/*
 * Links a calendar event to a note page target and flags whether it is undated.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.NotePageTarget

data class TaskCalendarEntry(
    val event: CalendarEvent,
    val target: NotePageTarget,
    val undated: Boolean
)
