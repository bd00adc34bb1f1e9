/*
 * Builds a suspend callback that takes a mail draft and its account and runs
 * confirmCalendarCancellation with them. The calendar, team, store, queue, preference and UI-state
 * dependencies are all bound once, when the callback is created, so only the draft and account
 * change from call to call. Because the callback is a suspend function, it can only be invoked
 * from a coroutine.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.AccountCalendarEventReader
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.CalendarMutationQueue
import de.teltedex.caldavmail.domain.DeviceCalendarGateway
import de.teltedex.caldavmail.domain.MailDraft
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.MorgaCloudController

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * Plain values are captured as they are when this function runs. These include selectedIds,
 * writableTeamIds, preloadWindow, desktop, canvasDayPreload and gridConflict. A callback that is
 * kept while those values change goes on passing the old ones, so rebuild it when they change. The
 * MutableState and MutableIntState holders are different: they are shared objects. Each call
 * therefore sees their current contents, and any write through them is visible to every other
 * reader of the same holder. Arguments are passed by name, so their order here does not matter.
 */
internal fun confirmCalendarCancellationHandler(
    calendarI18n: MorgaI18n,
    allOptions: List<AccountCalendarOption>,
    teamRead: TeamCalendarReadState,
    eventStore: CalendarEventStore,
    cancellations: CalendarCancellationState,
    cloudController: MorgaCloudController,
    teamWorkspace: TeamCalendarWorkspace,
    cancellationScope: CoroutineScope,
    gridEditing: CalendarGridEditing,
    accounts: List<AccountDraft>,
    calendarEventReader: AccountCalendarEventReader,
    mutationQueue: CalendarMutationQueue,
    preferences: MailPreferences,
    desktop: Boolean,
    writableTeamIds: Set<String>,
    gridConflict: String,
    calendarMutationRequest: MutableIntState,
    scope: CoroutineScope,
    canvasDayPreload: Boolean,
    selectedIds: Set<String>,
    preloadWindow: CalendarWindow,
    events: MutableState<List<CalendarEvent>>,
    eventsRevision: MutableState<Long>,
    loadError: MutableState<String>,
    calendarFetchMutex: Mutex,
    deviceCalendarGateway: DeviceCalendarGateway,
): suspend (MailDraft, AccountDraft) -> Unit = { draft, account ->
    confirmCalendarCancellation(
        calendarI18n = calendarI18n,
        allOptions = allOptions,
        teamRead = teamRead,
        eventStore = eventStore,
        cancellations = cancellations,
        cloudController = cloudController,
        teamWorkspace = teamWorkspace,
        cancellationScope = cancellationScope,
        gridEditing = gridEditing,
        accounts = accounts,
        calendarEventReader = calendarEventReader,
        mutationQueue = mutationQueue,
        preferences = preferences,
        desktop = desktop,
        writableTeamIds = writableTeamIds,
        gridConflict = gridConflict,
        calendarMutationRequest = calendarMutationRequest,
        scope = scope,
        canvasDayPreload = canvasDayPreload,
        selectedIds = selectedIds,
        preloadWindow = preloadWindow,
        events = events,
        eventsRevision = eventsRevision,
        loadError = loadError,
        calendarFetchMutex = calendarFetchMutex,
        deviceCalendarGateway = deviceCalendarGateway,
        draft = draft,
        account = account,
    )
}
