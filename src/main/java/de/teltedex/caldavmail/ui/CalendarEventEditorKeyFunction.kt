/*
 * Exposes calendarEventEditorKey as a function value keying each event.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent

internal val calendarEventEditorKeyFunction: (CalendarEvent) -> String = { event ->
    calendarEventEditorKey(event)
}
