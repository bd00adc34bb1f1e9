package de.teltedex.caldavmail.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.NotePageTarget

/** Per-agenda filter/sort state for the agenda panes, kept as Compose snapshot
 *  state so that an open agenda tab keeps its own filters. The period and
 *  account-filter maps start empty. */
class WorkspaceAgendaState {
    val cancellations = CalendarCancellationState()

    /**
     * Every flag is held as separate snapshot state, so each one updates on its own.
     */
    var sidebarSettings: AgendaSidebarSettings by mutableStateOf(AgendaSidebarSettings())
    var expanded by mutableStateOf(false)
    var showDeclinedInvitations by mutableStateOf(false)
    var showCalendarTimeBuffers by mutableStateOf(false)
    var showCalendarReminders by mutableStateOf(false)
    var showCompletedCalendarTasks by mutableStateOf(false)
    var showUndatedCalendarTasks by mutableStateOf(false)
    /**
     * Keyed by calendar id; a calendar with no entry here has no visibility set for this agenda.
     */
    var taskCalendarVisibility: Map<String, Boolean> by mutableStateOf(emptyMap())
    var periods: Map<AgendaSection, AgendaPeriod> by mutableStateOf(emptyMap())
    var accountFilters: Map<AgendaSection, Set<String>> by mutableStateOf(emptyMap())
    /**
     * Task statuses start from defaultAgendaTaskStatuses rather than an empty set, so a fresh
     * agenda already has a status filter applied.
     */
    var taskStatuses: Set<AgendaTaskStatus> by mutableStateOf(defaultAgendaTaskStatuses)
    /**
     * Null means no task sort has been chosen for this agenda.
     */
    var taskSort: AgendaTaskSort? by mutableStateOf(null)
    /**
     * Unlike the other show flags, this one starts true, so tasks without a reminder are listed by
     * default.
     */
    var showTasksWithoutReminder by mutableStateOf(true)
    var mailCalendarIds: Set<String> by mutableStateOf(emptySet())

    /** Event or task shown in the editor overlay; null when the overlay is closed. */
    var eventTarget: CalendarEvent? by mutableStateOf(null)
    /** Source calendar id of [eventTarget]. */
    var eventDetailCalendarId: String? by mutableStateOf(null)

    /** Note shown in the note editor overlay; null when the overlay is closed. */
    var noteTarget: NotePageTarget? by mutableStateOf(null)

    /** Loaded agenda notes; null = not yet loaded. */
    var notes: AgendaNotes? by mutableStateOf(null)
    /** Set when loading the agenda notes failed. */
    var notesFailed by mutableStateOf(false)
}

/** The agenda state of the open workspace, provided by the root. */
val LocalWorkspaceAgenda = staticCompositionLocalOf { WorkspaceAgendaState() }
