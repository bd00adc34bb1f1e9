package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AccountCalendarEventReader
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.CalendarMutationQueue
import de.teltedex.caldavmail.domain.DeviceCalendarGateway
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.sameStoredOccurrence
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * Deletes the selected grid event, or only one occurrence of it when occurrence is true, then
 * clears the selection and its undo history. It suspends until removeGridEvent finishes.
 */
internal suspend fun deleteGridEvent(
    selected: CalendarEvent,
    occurrence: Boolean,
    gridEditing: CalendarGridEditing,
    scope: CoroutineScope,
    eventStore: CalendarEventStore,
    canvasDayPreload: Boolean,
    calendarI18n: MorgaI18n,
    selectedIds: Set<String>,
    preloadWindow: CalendarWindow,
    events: MutableState<List<CalendarEvent>>,
    eventsRevision: MutableState<Long>,
    loadError: MutableState<String?>,
    preferences: MailPreferences,
    cloudController: MorgaCloudController,
    allOptions: List<AccountCalendarOption>,
    teamWorkspace: TeamCalendarWorkspace,
    accounts: List<AccountDraft>,
    mutationQueue: CalendarMutationQueue,
    calendarEventReader: AccountCalendarEventReader,
    desktop: Boolean,
    writableTeamIds: Set<String>,
    teamRead: TeamCalendarReadState,
    gridConflict: String?,
    calendarMutationRequest: MutableIntState,
    calendarFetchMutex: Mutex,
    deviceCalendarGateway: DeviceCalendarGateway?,
) {
    // The removal callback is built from the same scope, store and state holders that
    // removeGridEvent also receives. Local list updates and remote deletion therefore act on one
    // shared event list and revision.
    val removeAction = removeGridEventAction(
        scope,
        eventStore,
        canvasDayPreload,
        calendarI18n,
        selectedIds,
        preloadWindow,
        events,
        eventsRevision,
        loadError,
        preferences,
        cloudController,
    )
    removeGridEvent(
        allOptions,
        eventStore,
        cloudController,
        teamWorkspace,
        gridEditing,
        accounts,
        mutationQueue,
        calendarEventReader,
        desktop,
        writableTeamIds,
        teamRead,
        gridConflict,
        calendarMutationRequest,
        scope,
        canvasDayPreload,
        calendarI18n,
        selectedIds,
        preloadWindow,
        events,
        eventsRevision,
        loadError,
        preferences,
        calendarFetchMutex,
        deviceCalendarGateway,
        selected,
        occurrence,
        removeAction,
    )
    // Selection is cleared only after removeGridEvent returns, so the grid never keeps a selection
    // that points at the event being removed.
    gridEditing.select(null)
    // Drops every undo history entry whose original is the same stored occurrence as the deleted
    // event, so an undo can no longer bring back a deleted item. The comparison covers only the
    // history entry's original, not its edited form.
    gridEditing.history = gridEditing.history.filterNot { sameStoredOccurrence(it.original, selected) }
}
