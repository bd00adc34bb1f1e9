/*
 * Click action that points the shared agenda state at one event, collapses the agenda, then calls
 * the open-calendar callback.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent

internal class OpenEventInCalendarAction(
    private val agenda: WorkspaceAgendaState,
    private val event: CalendarEvent,
    private val onOpenCalendar: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Both fields are set before onOpenCalendar runs.
        agenda.eventTarget = event
        agenda.expanded = false
        onOpenCalendar()
    }
}
