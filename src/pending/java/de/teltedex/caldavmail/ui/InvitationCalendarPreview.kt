package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.TeamCalendarFeed
import de.teltedex.caldavmail.domain.defaultAccountStore
import de.teltedex.caldavmail.domain.defaultCalendarEventReader
import de.teltedex.caldavmail.domain.defaultCalendarEventStore
import de.teltedex.caldavmail.domain.defaultDeviceCalendarGateway
import de.teltedex.caldavmail.domain.morgaCloudSessionChanges
import de.teltedex.caldavmail.domain.calendarSelectionId
import de.teltedex.caldavmail.domain.morgaCalendarIsVisible
import de.teltedex.caldavmail.domain.defaultCalendarFileSourceId
import de.teltedex.caldavmail.domain.visibleDeviceCalendars
import de.teltedex.caldavmail.domain.hiddenDeviceCalendarIds

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest

import java.util.concurrent.CancellationException

/**
 * The default does nothing, so previews without a provider need no counter.
 */
val LocalInvitationPreviewDemand = staticCompositionLocalOf<(Int) -> Unit> {
    { }
}

private const val INVITATION_PREVIEW_TIMEOUT_MILLIS = 12_000L

@Composable
internal fun rememberInvitationEvents(
    preferences: MailPreferences,
    window: CalendarWindow,
    uid: String
): InvitationPreviewData {
    val store = remember { defaultCalendarEventStore() }
    val reader = remember { defaultCalendarEventReader() }
    val sessionRevision = morgaCloudSessionChanges.collectAsState()
    // These states reset when the session revision changes. While ids is null the selection has
    // not been computed, and the effects below return early.
    val accounts = remember(sessionRevision.value) { mutableStateOf<List<AccountDraft>>(emptyList()) }
    val ids = remember(preferences, sessionRevision.value) { mutableStateOf<Set<String>?>(null) }
    val optionsFailed = remember(preferences, sessionRevision.value) { mutableStateOf(false) }
    val teamCalendarState = LocalTeamCalendarWorkspace.current
    val teamState = teamCalendarState.read
    val contactDatesState = LocalContactDateCalendar.current
    val workspaceAgendaState = LocalWorkspaceAgenda.current
    val i18n = LocalMorgaI18n.current
    // Report demand for the preview while it is part of the composition.
    val demand = LocalInvitationPreviewDemand.current
    // Keyed on the callback, so a replaced callback gets -1 on dispose and the new one gets +1,
    // keeping the count balanced.
    DisposableEffect(demand) {
        demand(1)
        onDispose { demand(-1) }
    }
    // Load the accounts and work out which calendar sources the selection covers.
    LaunchedEffect(preferences, sessionRevision.value) {
        try {
            accounts.value = defaultAccountStore().list()
            val cloudAccounts = calendarOptions(accounts.value)
            val gateway = defaultDeviceCalendarGateway()
            val deviceCalendars = if (preferences.includeDeviceCalendars && gateway.hasPermission()) {
                gateway.calendars()
            } else emptyList()
            val deviceOptions = visibleDeviceCalendars(
                deviceCalendars,
                cloudAccounts.map { it.accountEmail to it.calendar }
            )
            // Holds every device calendar id, hidden ones included. Stored sources with these ids
            // are dropped, so device calendars enter only through the visible deviceOptions. Team
            // sources are left to the team loader.
            val localDeviceIds = (
                deviceCalendars.map(CalendarCollection::url) +
                    hiddenDeviceCalendarIds(cloudAccounts.map { it.accountEmail to it.calendar })
                ).map { calendarSelectionId("@device.local", it) }.toSet()
            val sourceIds = cloudAccounts.map(AccountCalendarOption::id) +
                deviceOptions.map { calendarSelectionId("@device.local", it.url) } +
                store.knownSources().map { it.url }
                    .filterNot { it in localDeviceIds || it.startsWith("team-calendar:") } +
                defaultCalendarFileSourceId
            ids.value = sourceIds
                .filter { morgaCalendarIsVisible(it, preferences.selectedCalendarIds) }
                .toSet()
            // Selected device calendars cannot be read without calendar permission.
            optionsFailed.value = preferences.includeDeviceCalendars &&
                !gateway.hasPermission() &&
                preferences.selectedCalendarIds.any { it.startsWith("@device.local\u001f") }
        } catch (error: CancellationException) {
            // Rethrown so that cancelling the effect, when its keys change or the preview leaves
            // the composition, is not recorded as a failure by the catch below.
            throw error
        } catch (_: Exception) {
            optionsFailed.value = true
            // An empty set instead of null lets the agenda and change effects run, so the preview
            // can still settle and report the failure.
            ids.value = emptySet()
        }
    }
    // Refresh the team calendars once when the preview appears.
    LaunchedEffect(Unit) {
        try {
            teamCalendarState.refreshAndAwait()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Errors surface through the team read state.
        }
    }
    val idSet = ids.value
    // Reset to null when the sources or window change, so the preview cannot count as settled on a
    // refresh for older inputs.
    val calendarRefresh = remember(idSet, window.fromEpochMillis, window.toEpochMillis) {
        mutableStateOf<Boolean?>(null)
    }
    val local = remember(idSet, window.fromEpochMillis, window.toEpochMillis, uid) {
        mutableStateOf(InvitationPreviewData())
    }
    // Refresh the agenda for the selected sources; a failed refresh is recorded as false.
    LaunchedEffect(idSet, accounts.value, window.fromEpochMillis, window.toEpochMillis) {
        // A null selection means the account options are still loading, so nothing is refreshed
        // yet.
        val selected = ids.value ?: return@LaunchedEffect
        val outcome = try {
            refreshCalendarAgenda(
                accounts = accounts.value,
                reader = reader,
                preferences = preferences,
                sourceIds = selected,
                window = window,
                force = true
            )
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            false
        }
        calendarRefresh.value = outcome
    }
    LaunchedEffect(idSet, window.fromEpochMillis, window.toEpochMillis, uid) {
        val selected = ids.value ?: return@LaunchedEffect
        // Reload the matching stored events whenever the store reports a change.
        store.changes.collectLatest {
            watchInvitationChanges(store, selected, window, uid, local)
        }
    }
    // Visible team calendars are loaded off the composition thread.
    val teamCalendars: List<TeamCalendarFeed> = teamState.calendars
    val teamCalendarFilters: Set<String> = teamCalendars
        .filter { it.isVisible(preferences.selectedCalendarIds) }
        .map { it.sourceId }
        .toSet()
    val teamCalendarNames = teamCalendars.associate { it.sourceId to teamCalendarName(it) }
    // Starts as null. While a team calendar is selected, null keeps the preview unsettled until a
    // Result arrives.
    val teamEvents = produceState<Result<List<CalendarEvent>>?>(
        null,
        teamCalendars,
        teamCalendarFilters,
        window.fromEpochMillis,
        window.toEpochMillis
    ) {
        value = withContext(Dispatchers.Default) {
            loadTeamEvents(
                teamState,
                teamCalendarFilters,
                window,
                i18n,
                teamCalendarNames
            )
        }
    }
    // Contact dates appear only when their calendar is selected.
    val contactEvents = if ("morga://contact-dates" in preferences.selectedCalendarIds) {
        contactDateCalendarEvents(contactDatesState.dates, window, i18n)
    } else {
        emptyList()
    }

    // Notes and reminders appear as task events when their calendar is visible.
    val taskEvents = workspaceAgendaState.notes?.let { notes ->
        taskCalendarEntries(
            notes = notes,
            calendarName = i18n.text("calendar.notes_reminders_tasks"),
            showCompleted = workspaceAgendaState.showCompletedCalendarTasks,
            validCalendarAccounts = noteReminderAccounts(accounts.value),
            agendaWindow = if (workspaceAgendaState.showUndatedCalendarTasks) calendarDayWindow(1, 0) else null,
            includeReminders = workspaceAgendaState.showCalendarReminders
        ).filter { entry ->
            isTaskCalendarVisible(
                calendarId = entry.event.calendarId,
                baseVisible = taskCalendarVisible(preferences),
                visibility = workspaceAgendaState.taskCalendarVisibility
            )
        }.map { it.event }
    }.orEmpty()
    // Any team selection counts here, even one whose calendar is not in the current team list.
    val teamCalendarSelected = preferences.selectedCalendarIds.any { it.startsWith("team-calendar:") }
    val contactDatesSelected = "morga://contact-dates" in preferences.selectedCalendarIds &&
        contactDatesState.selectedBooks.isNotEmpty()
    // Every selected source must reach a terminal state before the preview counts as settled.
    val explicitScopeSettled = (idSet != null) &&
        (local.value.ready || local.value.failed) &&
        calendarRefresh.value != null &&
        (!teamCalendarSelected || teamState.error != null || (teamState.loaded && teamEvents.value != null)) &&
        (!contactDatesSelected || contactDatesState.loaded || contactDatesState.failed)
    // Bound how long the preview waits: if some source operation (account options,
    // the agenda load, the change watcher) has not finished after this grace period,
    // the preview is marked as timed out.
    val timedOut = remember(preferences, window, uid, sessionRevision.value) { mutableStateOf(false) }
    // Keyed on explicitScopeSettled, so settling cancels the pending 12 s delay before it can set
    // timedOut. The flag is remembered without that key, so once set it stays true until
    // preferences, window, uid or the session revision change.
    LaunchedEffect(preferences, window, uid, sessionRevision.value, explicitScopeSettled) {
        if (!explicitScopeSettled) {
            delay(INVITATION_PREVIEW_TIMEOUT_MILLIS)
            timedOut.value = true
        }
    }
    // Cancelled events are hidden and duplicates are dropped.
    val combined = (local.value.events + teamEvents.value?.getOrNull().orEmpty() + contactEvents + taskEvents)
        .filterNot { workspaceAgendaState.cancellations.mask.hides(it, store.changes.value.toLong()) }
        .distinctBy { Triple(it.calendarId, it.uid, it.startEpochMillis) }
    val ready = explicitScopeSettled || timedOut.value
    // Any incomplete or failed source marks the preview as failed.
    val failed = when {
        // Settling after a timeout keeps ready true, and failed then depends only on the source
        // checks below.
        timedOut.value && !explicitScopeSettled -> true
        optionsFailed.value || local.value.failed || calendarRefresh.value == false -> true
        teamEvents.value?.isFailure == true -> true
        teamCalendarSelected && teamState.error != null -> true
        // A selected team calendar that is still unverified marks the result as failed, even when
        // its events loaded.
        teamCalendarSelected &&
            teamState.calendars.any { it.sourceId in teamCalendarFilters && it.unverified } -> true
        else -> contactDatesSelected && contactDatesState.failed
    }
    // Stored events matching the invitation, without hidden cancellations.
    val retained = local.value.stored.filterNot {
        workspaceAgendaState.cancellations.mask.hides(it, store.changes.value.toLong())
    }
    return InvitationPreviewData(
        events = combined,
        ready = ready,
        failed = failed,
        stored = retained
    )
}

private suspend fun loadTeamEvents(
    teams: TeamCalendarReadState,
    filters: Set<String>,
    window: CalendarWindow,
    i18n: MorgaI18n,
    calendarNames: Map<String, String>
): Result<List<CalendarEvent>> {
    // Taken from the state passed in, so events of team calendars missing from that state are
    // dropped.
    val currentCalendars = teams.calendars.map { it.sourceId }.toSet()
    // The result is a Result, so a failed team load marks the preview failed while the other
    // sources still show.
    return tryRun {
        withContext(Dispatchers.Default) {
            loadTeamPrivatePageEvents(
                manifest = teams,
                filter = filters,
                fromEpochMillis = window.fromEpochMillis,
                toEpochMillis = window.toEpochMillis,
                dispatcher = Dispatchers.Unconfined
            )
                // Only events of team calendars still present in the current
                // state are kept; the selected team calendar supplies the
                // display name.
                .filter { it.calendarId in currentCalendars }
                .map { event ->
                    event.copy(
                        description = resolveTeamPageTitle(event, i18n),
                        calendarName = calendarNames[event.calendarId] ?: event.calendarName
                    )
                }
        }
    }
}
