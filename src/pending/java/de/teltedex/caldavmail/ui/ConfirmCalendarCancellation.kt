/*
 * Builds a callable object that is created once with the calendar workspace's dependencies and
 * state holders, and is then run once for each mail and account to confirm a cancellation. On each
 * call it passes every stored field unchanged, together with the two arguments, to
 * confirmCalendarCancellation. The Compose state holders, both coroutine scopes and the shared
 * fetch Mutex are passed as object references, so any changes the callee makes to them are seen by
 * every other holder of the same objects. Plain fields such as desktop, canvasDayPreload and
 * gridConflict keep the values they had at construction, so a changed setting needs a new
 * instance.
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
 * Holds the calendar workspace state captured for [confirmCalendarCancellation]
 * and forwards the mail draft and account to it when invoked.
 */
class ConfirmCalendarCancellation(
    private val calendarI18n: MorgaI18n,
    private val allOptions: List<AccountCalendarOption>,
    private val teamRead: TeamCalendarReadState,
    private val eventStore: CalendarEventStore,
    private val cancellations: CalendarCancellationState,
    private val cloudController: MorgaCloudController,
    private val teamWorkspace: TeamCalendarWorkspace,
    private val cancellationScope: CoroutineScope,
    private val gridEditing: CalendarGridEditing,
    private val accounts: List<AccountDraft>,
    private val calendarEventReader: AccountCalendarEventReader,
    private val mutationQueue: CalendarMutationQueue,
    private val preferences: MailPreferences,
    private val desktop: Boolean,
    private val writableTeamIds: Set<String>,
    private val gridConflict: String,
    private val calendarMutationRequest: MutableIntState,
    private val scope: CoroutineScope,
    private val canvasDayPreload: Boolean,
    private val selectedIds: Set<String>,
    private val preloadWindow: CalendarWindow,
    private val events: MutableState<List<CalendarEvent>>,
    private val eventsRevision: MutableState<Long>,
    private val loadError: MutableState<String>,
    private val calendarFetchMutex: Mutex,
    private val deviceCalendarGateway: DeviceCalendarGateway
) {
    /**
     * Because this is a suspend operator, callers write instance(mail, account) from inside a
     * coroutine, and the call finishes only when confirmCalendarCancellation finishes. There is no
     * try/catch, so any exception it throws reaches the caller.
     */
    suspend operator fun invoke(mail: MailDraft, account: AccountDraft) {
        // Every argument is passed by name, which makes the order irrelevant, so a parameter added
        // to confirmCalendarCancellation must also be added to the constructor and to this list.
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
            mail = mail,
            account = account
        )
    }
}
