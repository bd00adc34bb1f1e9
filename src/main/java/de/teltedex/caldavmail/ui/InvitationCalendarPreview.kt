/*
 * Shows a calendar preview for a received invitation: a short conflict summary in the message and,
 * on request, a full-screen calendar dialog where the user can look at events and propose a new
 * time to the organizer. InvitationCalendarPreview first builds an InvitationPreviewPlan off the
 * main thread. It then gathers the surrounding events from an injected eventProvider or from
 * rememberInvitationEvents, which merges stored, team, contact-date and task events and tracks
 * whether every selected source has settled or a 12-second grace period has run out. The dialog's
 * state (window, focus, picking mode, proposal input, draft, submitted flag, feedback) lives in
 * MutableState holders keyed on the invitation and account. The helpers below change that state
 * only through updateProposal, so a new proposal range always clears the draft, the submitted flag
 * and the feedback together, while closing the dialog keeps a proposal that was already submitted.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMessageSender
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarInvitationDetails
import de.teltedex.caldavmail.domain.CalendarShowAs
import de.teltedex.caldavmail.domain.InvitationAnswer
import de.teltedex.caldavmail.domain.InvitationPreviewPlan
import de.teltedex.caldavmail.domain.MailDraft
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.TeamCalendarFeed
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.calendarBaseUid
import de.teltedex.caldavmail.domain.currentMorgaEpochMillis
import de.teltedex.caldavmail.domain.calendarSelectionId
import de.teltedex.caldavmail.domain.defaultAccountStore
import de.teltedex.caldavmail.domain.defaultCalendarEventReader
import de.teltedex.caldavmail.domain.defaultCalendarEventStore
import de.teltedex.caldavmail.domain.defaultCalendarFileSourceId
import de.teltedex.caldavmail.domain.defaultDeviceCalendarGateway
import de.teltedex.caldavmail.domain.hiddenDeviceCalendarIds
import de.teltedex.caldavmail.domain.invitationInlinePreview
import de.teltedex.caldavmail.domain.invitationPreviewConflicts
import de.teltedex.caldavmail.domain.invitationPreviewRange
import de.teltedex.caldavmail.domain.invitationPreviewSameStoredSlot
import de.teltedex.caldavmail.domain.invitationPreviewStoredMatches
import de.teltedex.caldavmail.domain.invitationProposalTimes
import de.teltedex.caldavmail.domain.morgaCalendarIsVisible
import de.teltedex.caldavmail.domain.morgaCloudSessionChanges
import de.teltedex.caldavmail.domain.visibleDeviceCalendars
import java.util.concurrent.CancellationException
import kotlin.math.ceil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Callback that receives +1 while a preview needs events and -1 when it leaves the composition
 * (see rememberInvitationEventsReport). The default does nothing, so without a provider the demand
 * is dropped. Because the local is static, providing a new callback recomposes everything below
 * the provider.
 */
val LocalInvitationPreviewDemand = staticCompositionLocalOf<(Int) -> Unit> {
    ::defaultInvitationPreviewDemand
}

/**
 * Grace period in milliseconds. When the selected sources have not all settled within it,
 * rememberInvitationEvents reports the preview as ready but failed.
 */
private const val INVITATION_PREVIEW_TIMEOUT_MILLIS = 12_000L

/**
 * Collects the events in the window from every source the user has made visible, and reports
 * whether they are ready and complete. Loading runs in chained effects. Preferences and the
 * session revision produce the set of source ids. The ids plus the window drive the agenda refresh
 * and the stored-event watcher. The team feed loads through produceState, while contact dates and
 * tasks are derived directly during composition. The returned data is rebuilt on every
 * recomposition from those states: hidden cancellations are removed and duplicates with the same
 * calendar, uid and start are dropped.
 */
@Composable
internal fun rememberInvitationEvents(
    preferences: MailPreferences,
    window: CalendarWindow,
    uid: String
): InvitationPreviewData {
    // The store and reader are created once for this call site and kept across recompositions; the
    // watcher below uses the store's change flow and current value.
    val store = remember { defaultCalendarEventStore() }
    val reader = remember { defaultCalendarEventReader() }
    // Each new session revision re-keys the accounts, ids, failure flag and timeout below, so they
    // restart from their empty values and the loading effect runs again.
    val sessionRevision = morgaCloudSessionChanges.collectAsState()
    val accounts = remember(sessionRevision.value) { mutableStateOf<List<AccountDraft>>(emptyList()) }
    // Null means the source ids are not computed yet. The refresh and watcher effects return early
    // while it is null, and the settled check requires it to be non-null. An empty set, written on
    // failure, still lets both proceed.
    val ids = remember(preferences, sessionRevision.value) { mutableStateOf<Set<String>?>(null) }
    // Set when device calendars are selected but cannot be read, or when loading the options
    // throws; either case marks the preview failed.
    val optionsFailed = remember(preferences, sessionRevision.value) { mutableStateOf(false) }
    val teamCalendarState = LocalTeamCalendarWorkspace.current
    // Read once per composition; its calendars, error and loaded flags feed the team filters and
    // the settled and failed checks below.
    val teamState = teamCalendarState.read
    val contactDatesState = LocalContactDateCalendar.current
    val workspaceAgendaState = LocalWorkspaceAgenda.current
    val i18n = LocalMorgaI18n.current
    // Report demand for the preview while it is part of the composition.
    val demand = LocalInvitationPreviewDemand.current
    // Keyed on the callback: if a different callback is provided, onDispose gives the old one its
    // -1 before the new one gets +1, so each callback sees balanced counts.
    DisposableEffect(demand) { rememberInvitationEventsReport(demand, this) }
    // Load the accounts and work out which calendar sources the selection covers.
    LaunchedEffect(preferences, sessionRevision.value) {
        try {
            // Accounts are written before ids, so by the time ids becomes non-null the account
            // list is already there for the agenda refresh, which is keyed on both.
            accounts.value = defaultAccountStore().list()
            val cloudAccounts = calendarOptions(accounts.value)
            val gateway = defaultDeviceCalendarGateway()
            // Device calendars are read only when the preference is on and permission is granted;
            // otherwise the list is empty and no device calendar reaches the source ids.
            val deviceCalendars = if (preferences.includeDeviceCalendars && gateway.hasPermission()) {
                gateway.calendars()
            } else emptyList()
            val deviceOptions = visibleDeviceCalendars(
                deviceCalendars,
                cloudAccounts.map { it.accountEmail to it.calendar }
            )
            // Selection ids of every device calendar, plus the ids hiddenDeviceCalendarIds returns
            // for the cloud calendars. Store sources in this set are excluded below, so a device
            // calendar only enters through deviceOptions.
            val localDeviceIds = (
                deviceCalendars.map(CalendarCollection::url) +
                    hiddenDeviceCalendarIds(cloudAccounts.map { it.accountEmail to it.calendar })
                ).map { calendarSelectionId("@device.local", it) }.toSet()
            // Source ids come from four parts: cloud account calendars, visible device calendars,
            // known store sources that are neither local device ids nor team calendars (team
            // calendars come through teamState instead), and the default calendar-file source.
            // Repeats collapse in the toSet below.
            val sourceIds = cloudAccounts.map(AccountCalendarOption::id) +
                deviceOptions.map { calendarSelectionId("@device.local", it.url) } +
                store.knownSources().map { it.url }
                    .filterNot { it in localDeviceIds || it.startsWith("team-calendar:") } +
                defaultCalendarFileSourceId
            // On the desktop an account calendar is shown by its collection's visibility (as in the
            // calendar workspace), not by an entry in selectedCalendarIds.
            val shownAccountCalendars = cloudAccounts.filter { it.calendar.isVisible }.map(AccountCalendarOption::id)
            // Keeps only the sources morgaCalendarIsVisible accepts against the user's selected
            // ids plus the account calendars whose collections are visible.
            ids.value = sourceIds
                .filter { morgaCalendarIsVisible(it, preferences.selectedCalendarIds + shownAccountCalendars) }
                .toSet()
            // Selected device calendars cannot be read without calendar permission.
            optionsFailed.value = preferences.includeDeviceCalendars &&
                !gateway.hasPermission() &&
                preferences.selectedCalendarIds.any { it.startsWith("@device.local\u001f") }
        } catch (error: CancellationException) {
            // Cancellation is rethrown, so re-keying or leaving the composition stops the effect
            // instead of marking the options failed. On the JVM the coroutine
            // CancellationException is this same class.
            throw error
        } catch (_: Exception) {
            // Any other failure marks the options failed. Ids is set to an empty set rather than
            // left null, so the effects and the settled check can still finish.
            optionsFailed.value = true
            ids.value = emptySet()
        }
    }
    // Refresh the team calendars once when the preview appears.
    LaunchedEffect(Unit) {
        try {
            // Suspends until the team refresh completes. Keyed on Unit, so it runs once each time
            // the preview enters the composition, not on every window change.
            teamCalendarState.refreshAndAwait()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Errors surface through the team read state.
        }
    }
    // Reading ids here subscribes the composition, so the effects and remembered states keyed on
    // idSet restart when the set changes.
    val idSet = ids.value
    // Null while the agenda refresh is still running, then true or false. Re-keyed on the ids and
    // window bounds, so each new window starts unsettled again.
    val calendarRefresh = remember(idSet, window.fromEpochMillis, window.toEpochMillis) {
        mutableStateOf<Boolean?>(null)
    }
    // Stored events for this uid and window, written by watchInvitationChanges. It starts as a
    // default InvitationPreviewData whenever the ids, window or uid change.
    val local = remember(idSet, window.fromEpochMillis, window.toEpochMillis, uid) {
        mutableStateOf(InvitationPreviewData())
    }
    // Refresh the agenda for the selected sources; a failed refresh is recorded as false.
    LaunchedEffect(idSet, accounts.value, window.fromEpochMillis, window.toEpochMillis) {
        // No refresh until the source ids are known.
        val selected = ids.value ?: return@LaunchedEffect
        // Any exception other than cancellation counts as a failed refresh (false). The failed
        // check below treats false exactly like a failed stored load.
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
        // Written only after the refresh returns. Until then the value stays null and
        // explicitScopeSettled stays false.
        calendarRefresh.value = outcome
    }
    // Keyed like local, so a new window or uid starts a new watcher that writes into the fresh
    // holder.
    LaunchedEffect(idSet, window.fromEpochMillis, window.toEpochMillis, uid) {
        // Without source ids the watcher is not started.
        val selected = ids.value ?: return@LaunchedEffect
        // Reload the matching stored events whenever the store reports a change.
        store.changes.collectLatest {
            watchInvitationChanges(store, selected, window, uid, local)
        }
    }
    // Visible team calendars are loaded off the composition thread.
    val teamCalendars: List<TeamCalendarFeed> = teamState.calendars
    // Source ids of the team calendars that are visible under the current selection; only these
    // are loaded and checked for being unverified.
    val teamCalendarFilters: Set<String> = teamCalendars
        .filter { it.isVisible(preferences.selectedCalendarIds) }
        .map { it.sourceId }
        .toSet()
    // Maps each team source id to its display name, for the events built by
    // loadTeamInvitationEvents.
    val teamCalendarNames = teamCalendars.associate { it.sourceId to teamCalendarName(it) }
    // Null until the first load finishes, then a Result. It reloads on Dispatchers.Default
    // whenever the calendar list, the filters or the window bounds change, and a failed Result
    // marks the preview failed.
    val teamEvents = produceState<Result<List<CalendarEvent>>?>(
        null,
        teamCalendars,
        teamCalendarFilters,
        window.fromEpochMillis,
        window.toEpochMillis
    ) {
        value = withContext(Dispatchers.Default) {
            loadTeamInvitationEvents(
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
            label = i18n.text("calendar.notes_reminders_tasks"),
            showCompleted = workspaceAgendaState.showCompletedCalendarTasks,
            accountLabels = noteReminderAccounts(accounts.value),
            undatedDay = if (workspaceAgendaState.showUndatedCalendarTasks) calendarDayWindow(1, 0) else null,
            showReminders = workspaceAgendaState.showCalendarReminders
        ).filter { entry ->
            isTaskCalendarVisible(
                id = entry.event.calendarId,
                defaultVisible = preferences.taskCalendarVisible(),
                overrides = workspaceAgendaState.taskCalendarVisibility
            )
        }.map { it.event }
    }.orEmpty()
    // Any selected team calendar makes the team state part of both the settled check and the
    // failed check.
    val teamCalendarSelected = preferences.selectedCalendarIds.any { it.startsWith("team-calendar:") }
    // Contact dates count only when their calendar is selected and at least one address book is
    // chosen.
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
    // Keyed on explicitScopeSettled. When the sources settle, a pending wait is cancelled before
    // its delay ends; if they become unsettled again, a fresh 12 000 ms wait starts. timedOut is
    // reset only when its own remember keys change. For example, if the team refresh never
    // finishes, after 12 s timedOut becomes true, so ready is true and failed is true.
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
    // The preview counts as ready once everything settled or the grace period ran out, even if
    // some sources never answered.
    val ready = explicitScopeSettled || timedOut.value
    // Any incomplete or failed source marks the preview as failed.
    val failed = when {
        // The first matching case wins: a timeout without settling, a failed option, stored load
        // or agenda refresh, a failed team load or team error, an unverified visible team
        // calendar, and finally a failed contact-date load.
        timedOut.value && !explicitScopeSettled -> true
        optionsFailed.value || local.value.failed || calendarRefresh.value == false -> true
        teamEvents.value?.isFailure == true -> true
        teamCalendarSelected && teamState.error != null -> true
        teamCalendarSelected &&
            teamState.calendars.any { it.sourceId in teamCalendarFilters && it.unverified } -> true
        else -> contactDatesSelected && contactDatesState.failed
    }
    // Stored events matching the invitation, without hidden cancellations.
    val retained = local.value.stored.filterNot {
        workspaceAgendaState.cancellations.mask.hides(it, store.changes.value.toLong())
    }
    // Events drive the grid and conflict checks. Stored holds the saved copies of the invitation
    // that may lie outside the visible sources.
    return InvitationPreviewData(
        events = combined,
        ready = ready,
        failed = failed,
        stored = retained
    )
}


/**
 * Shows the preview of one invitation, and on request a full-screen calendar dialog where the user
 * can move between weeks, inspect events, pick another occurrence and, with an account that is an
 * attendee, send a new-time proposal. It shows only a loading or failure text until the plan has
 * loaded. Every piece of state is keyed on the invitation and the account key, so switching either
 * one starts clean. The query window spans the plan, the tentative range and whatever range the
 * grid last reported, so scrolling the grid widens the events that get loaded.
 */
@Composable
fun InvitationCalendarPreview(
    invitation: CalendarInvitationDetails, preferences: MailPreferences,
    desktop: Boolean,
    account: AccountDraft?, proposalFallback: (Long, Long) -> Unit,
    eventProvider: (@Composable (MailPreferences, CalendarWindow) -> InvitationPreviewData?)? = null,
    proposalSender: AccountMessageSender? = null,
    importCompletedRevision: Int = 0,
    responseContent: @Composable () -> Unit
) {
    val i18n = LocalMorgaI18n.current
    // Scope of this composable, used to launch proposal sending; it is cancelled when the preview
    // leaves the composition.
    val jobs = rememberCoroutineScope()
    // Passed to the calendar view and to submitInvitationProposal as the scope for their delivery
    // work.
    val deliveryJobs = LocalCalendarCancellationScope.current
    // Nullable: without an account there is no key, and the proposal controls stay hidden because
    // canCounter is false.
    val accountKey = account?.accountKey()
    val preview = remember(invitation, accountKey) {
        mutableStateOf<InvitationPreviewPlan?>(null)
    }
    val previewFailed = remember(invitation, accountKey) { mutableStateOf(false) }
    val expanded = remember(invitation, accountKey) { mutableStateOf(false) }
    val viewWindow = remember(invitation, accountKey) { mutableStateOf<CalendarWindow?>(null) }
    val selectedOccurrence = remember(invitation, accountKey) { mutableStateOf<CalendarEvent?>(null) }
    val picking = remember(invitation, accountKey) { mutableStateOf(false) }
    val proposalInput = remember(invitation, accountKey) { mutableStateOf<InvitationProposalInput?>(null) }
    val proposalSubmitted = remember(invitation, accountKey) { mutableStateOf(false) }
    val proposalDraft = remember(invitation, accountKey) { mutableStateOf<MailDraft?>(null) }
    val sending = remember(invitation, accountKey) { mutableStateOf(false) }
    val proposalFeedback = remember(invitation, accountKey) { mutableStateOf<String?>(null) }
    val preparedInvitation = invitation
    // The plan is built on Dispatchers.Default. Cancellation is rethrown; any other exception
    // leaves preview null and shows the failure text.
    LaunchedEffect(preparedInvitation, accountKey) {
        try {
            preview.value = withContext(Dispatchers.Default) {
                loadInvitationPlan(preparedInvitation)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) { previewFailed.value = true }
    }
    // Returns early until the plan exists. The remembered states after this point are created only
    // once the plan is available.
    val planned = preview.value ?: run {
        Text(tr(if (previewFailed.value) "invitation.preview_failed" else "invitation.preview_loading"))
        return
    }
    // The occurrence the user clicked in the grid, or else the plan's main event.
    val occurrence = selectedOccurrence.value ?: planned.event
    // Initialized from the occurrence's start when first created; later changes of the occurrence
    // do not reset it, only the navigation and picking actions do.
    val focusEpoch = remember(invitation, accountKey) { mutableStateOf(occurrence.startEpochMillis) }
    val gridReference = remember(invitation, accountKey) { mutableStateOf<CalendarEvent?>(null) }
    val chooseDate = remember(invitation, accountKey) { mutableStateOf(false) }
    val inspected = remember(invitation, accountKey) { mutableStateOf<CalendarEvent?>(null) }

    // closePreview resets only the dialog and an unsubmitted proposal. The selected occurrence and
    // focus are kept.
    fun closePreview() = closePreview(
        expanded, viewWindow, picking, gridReference, proposalSubmitted, proposalInput, proposalDraft, proposalFeedback
    )

    // A counter-proposal needs an account, a non-blank organizer, and the account's address among
    // the attendees, compared without case.
    val canCounter = account != null && invitation.organizer.isNotBlank() &&
        invitation.attendees.any { it.equals(account.emailAddress, ignoreCase = true) }
    val (tentativeStart, tentativeEnd) = invitationPreviewRange(occurrence, preferences)
    // Long.MAX_VALUE and 0L act as neutral values when the grid has not reported a window yet.
    // Example: plan from 1 000, tentative start 800, no window gives 800; a reported window from
    // 500 gives 500.
    val queryStart = minOf(
        planned.from, tentativeStart, viewWindow.value?.fromEpochMillis ?: Long.MAX_VALUE
    )
    val queryEnd = maxOf(planned.to, tentativeEnd, viewWindow.value?.toEpochMillis ?: 0L)
    val previewWindow = CalendarWindow(queryStart, queryEnd, "", 0, 1)
    // When the injected provider returns null or is absent, the built-in loader is used instead.
    // Switching between the two drops the loader's remembered state.
    val providedEvents = eventProvider?.invoke(preferences, previewWindow)
    val events = providedEvents ?: rememberInvitationEvents(preferences, previewWindow, invitation.uid)
    // Published events that need no reply are only shown next to the calendar, not checked against themselves.
    val attachmentOnly = !invitation.actionable && invitation.method.trim().uppercase() in setOf("", "PUBLISH")
    // Events from the invitation's own series (same base uid) are dropped, so they cannot conflict
    // with themselves.
    val scheduling = events.events.filterNot { calendarBaseUid(it) == invitation.uid }
    // Only attachment-only invitations use the filtered list. The third argument says whether the
    // event list is complete enough to trust.
    val conflicts = invitationPreviewConflicts(
        planned, if (attachmentOnly) scheduling else events.events,
        events.ready && !events.failed, preferences.invitationPreviewIncludeFree
    )
    val proposed = proposalInput.value?.event
    // Each positive change of the revision closes the dialog; the initial 0 is ignored.
    LaunchedEffect(importCompletedRevision) {
        if (importCompletedRevision > 0) {
            closePreview()
        }
    }
    // Includes stored copies that lie outside the visible sources, for the import notice and the
    // open-calendar buttons.
    val storedEvents = invitationPreviewStoredMatches(
        invitation, occurrence, events.events + events.stored, attachmentOnly
    )
    // For a series shown without a specific recurrence id, no stored occurrence is listed.
    // Otherwise only non-repeating stored events are kept whose presence of a recurrence id
    // matches the occurrence's.
    val storedOccurrences = if (planned.series && occurrence.recurrenceId.isNullOrBlank()) {
        emptyList()
    } else storedEvents.filter { saved ->
        saved.recurrenceRule.isNullOrBlank() &&
            saved.recurrenceId.isNullOrBlank() == occurrence.recurrenceId.isNullOrBlank()
    }
    // Stored occurrences may already be among the events; the same calendar, uid and start key
    // removes the second copy.
    val visibleStored = (events.events + storedOccurrences)
        .distinctBy { Triple(it.calendarId, it.uid, it.startEpochMillis) }
    // A tentative occurrence is hidden when a stored event already fills the same slot, so the
    // grid does not draw it twice; attachment-only invitations keep all of them.
    val displayedOccurrences = if (attachmentOnly) planned.occurrences
    else planned.occurrences.filterNot { tentative ->
        visibleStored.any { invitationPreviewSameStoredSlot(tentative, it) }
    }
    val displayedEvents = (visibleStored + displayedOccurrences + listOfNotNull(proposed))
    // While the proposal covers exactly the original slot, only the proposal is drawn.
    val gridEvents = if (picking.value && proposed != null &&
        proposed.startEpochMillis == occurrence.startEpochMillis &&
        proposed.endEpochMillis == occurrence.endEpochMillis
    ) displayedEvents.filterNot { it == occurrence }
    else displayedEvents
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(tr("invitation.preview_title"), style = MaterialTheme.typography.titleSmall)
        // Names of the calendars that already hold this invitation; a blank source name falls back
        // to the calendar id.
        val stored = storedEvents.map { it.sourceName.ifBlank { it.calendarId } }.distinct()
        if (stored.isNotEmpty()) {
            Text(tr("invitation.import_existing", "calendar" to stored.joinToString(", ")), style = MaterialTheme.typography.bodySmall)
        }
        when {
            // Loading takes precedence; the incomplete warning appears only once the preview is
            // ready but failed.
            !events.ready -> Text(tr("invitation.preview_loading"))
            events.failed -> Text(
                tr("invitation.preview_incomplete"), color = MaterialTheme.colorScheme.error
            )
        }
        // Series summary with the number of conflicts out of the occurrences checked, shown once
        // events are ready.
        if (planned.series && events.ready) {
            Text(tr(
                "invitation.preview_series",
                "conflicts" to conflicts.conflicts, "count" to conflicts.checked
            ))
            // planned.to is treated as an exclusive end, so one millisecond less gives the last
            // included date.
            Text(tr(
                "invitation.preview_range",
                "from" to calendarInputDate(planned.from),
                "to" to calendarInputDate(planned.to - 1)
            ), style = MaterialTheme.typography.bodySmall)
            // Shown when the plan reports that it was cut short.
            if (planned.limited) {
                Text(
                    tr("invitation.preview_limited"),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        } else if (events.ready && conflicts.conflicts > 0) {
            // Busy is shown even when some sources failed; free is only claimed when nothing
            // failed.
            Text(tr("invitation.preview_busy"))
        } else if (events.ready && !events.failed) {
            Text(tr("invitation.preview_free"))
        }
        // The inline time range and excerpt appear only for occurrences invitationInlinePreview
        // accepts.
        if (invitationInlinePreview(occurrence)) {
            Text(
                "${calendarInputDate(tentativeStart)} ${calendarInputTime(tentativeStart)} – " +
                    "${calendarInputDate(tentativeEnd)} ${calendarInputTime(tentativeEnd)}",
                style = MaterialTheme.typography.bodySmall
            )
            // The proposal is left out, so the excerpt compares only the invitation time with
            // existing events.
            InvitationTimeExcerpt(occurrence, displayedEvents.filterNot {
                it.resourceId == "@invitation-time-proposal"
            }, preferences)
        }
        storedOccurrences.filter { saved ->
            if (attachmentOnly) {
                // For attachment-only invitations, stored occurrences overlapping the tentative
                // range are skipped; otherwise those in the same slot are. Each remaining one gets
                // a button that opens the dialog at its start.
                !(saved.startEpochMillis < tentativeEnd && saved.endEpochMillis > tentativeStart)
            } else !invitationPreviewSameStoredSlot(occurrence, saved)
        }.forEach { saved ->
            TextButton(onClick = {
                focusEpoch.value = saved.startEpochMillis
                gridReference.value = occurrence
                expanded.value = true
            }) {
                // Labels the button with the stored copy's calendar, falling back to the calendar
                // id.
                Text(tr(
                    "invitation.open_calendar",
                    "calendar" to saved.sourceName.ifBlank { saved.calendarId }
                ))
            }
        }
        // Opens the dialog focused on the occurrence; for attachment-only invitations the first
        // stored occurrence becomes the grid reference.
        TextButton(onClick = {
            focusEpoch.value = occurrence.startEpochMillis
            gridReference.value = if (attachmentOnly) storedOccurrences.firstOrNull() else null
            expanded.value = true
        }) {
            Text(tr("invitation.preview_open"))
        }
    }
    // On a chosen date, pickDate moves the focus and, while picking for an all-day occurrence,
    // also moves the proposal.
    if (chooseDate.value) {
        SingleDateSelectionDialog(
            initialDate = calendarInputDate(focusEpoch.value),
            title = tr("invitation.preview_open"),
            onDismiss = { chooseDate.value = false }
        ) { date ->
            pickDate(
                chooseDate, occurrence, focusEpoch, picking, sending, proposed,
                proposalInput, proposalDraft, proposalSubmitted, proposalFeedback, date
            )
        }
    }
    // Read-only details of a clicked event that is not one of the invitation's occurrences.
    inspected.value?.let { event ->
        AlertDialog(
            onDismissRequest = { inspected.value = null },
            confirmButton = {
                TextButton(onClick = { inspected.value = null }) { Text(tr("common.close")) }
            },
            title = { inspectedTitle(event) },
            text = { EventDetails(event) }
        )
    }
    // While a proposal is sending, dismiss requests are ignored so the dialog stays open until the
    // send finishes.
    if (expanded.value) Dialog(
        onDismissRequest = {
            if (!sending.value) {
                closePreview()
            }
        },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // Desktop shows a padded card with rounded corners; other layouts fill the whole screen.
        Surface(
            modifier = if (desktop) {
                Modifier.fillMaxSize().padding(24.dp)
            } else Modifier.fillMaxSize(),
            shape = if (desktop) {
                RoundedCornerShape(24.dp)
            } else RectangleShape,
            color = MaterialTheme.colorScheme.surface
        ) {
            // Back closes the dialog like the close button, and it is disabled while sending.
            PlatformBackHandler(enabled = expanded.value && !sending.value) {
                closePreview()
            }
            Column(
                modifier = Modifier.fillMaxSize().padding(if (desktop) 24.dp else 0.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Header with the summary and a hint, shown only on desktop.
                if (desktop) Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(invitation.summary, style = MaterialTheme.typography.titleLarge)
                        Text(
                            tr("invitation.header_hint"),
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    PlatformAdaptiveFullscreenButton(
                        fullscreen = true,
                        enabled = !sending.value,
                        onClick = {
                            closePreview()
                        }
                    )
                }
                // The week steps, the date, now, close and the proposal toggle in one row above the week.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Steps back from the start of the visible window, or from the focus if the
                    // grid has not reported a window yet.
                    IconButton(onClick = {
                        stepFocusBack(desktop, viewWindow, focusEpoch)
                    }) {
                        MorgaSymbolIcon(
                            "calendar_view_week",
                            contentDescription = tr("calendar.previous_week")
                        )
                    }
                    TextButton(onClick = {
                        chooseDate.value = true
                    }) {
                        Text(tr("invitation.preview_jump_date"))
                    }
                    // Focuses 15 minutes (900 000 ms) before now, so the current time is not at
                    // the very top.
                    TextButton(onClick = {
                        focusEpoch.value = currentMorgaEpochMillis() - 15 * 60_000L
                    }) {
                        Text(tr("invitation.preview_current_time"))
                    }
                    IconButton(onClick = {
                        stepFocusForward(desktop, viewWindow, focusEpoch)
                    }) {
                        MorgaSymbolIcon(
                            "calendar_view_week",
                            contentDescription = tr("calendar.next_week")
                        )
                    }
                    TextButton(
                        enabled = !sending.value,
                        onClick = {
                            closePreview()
                        }
                    ) { Text(tr("common.close")) }
                    // A new time is proposed to the organizer (calendar mail, plan with Plus).
                    if (canCounter && LocalCalendarMailAccess.current) {
                        // Toggling starts picking with a proposal seeded from the occurrence, or
                        // cancels an unsubmitted proposal.
                        TextButton(enabled = !sending.value, onClick = {
                            onProposeToggle(
                                occurrence, picking, gridReference, focusEpoch,
                                proposalInput, proposalDraft, proposalSubmitted, proposalFeedback
                            )
                        }) { proposeButtonLabel(picking.value) }
                    }
                }
                Box(Modifier.fillMaxWidth().weight(1f)) {
                    // Draws gridEvents as temporary events under the invitation preview calendar
                    // id, which onEventClick checks. The focus runs from focusEpoch to
                    // invitationPreviewFocusEnd. Clicks on temporary events go to onEventClick and
                    // drag ends to onEditClick.
                    PlatformCalendarView(
                        invitationCacheScope = invitation.uid,
                        preferences = preferences,
                        permissionGranted = true,
                        requestPermissionOnAvailable = false,
                        temporaryEvents = gridEvents,
                        temporaryCalendarId = "@invitation-preview",
                        allowTemporarySourceEventEdit = true,
                        inlineSelectionEnabled = true,
                        focusedStartEpochMillis = focusEpoch.value,
                        focusedEndEpochMillis = invitationPreviewFocusEnd(focusEpoch.value, preferences),
                        showCalendarNavigation = false,
                        keepImportedDayRequested = true,
                        onEventRange = { start, end ->
                            if (start != null && end != null) {
                                // The reported range is stored as viewWindow, which widens
                                // queryStart and queryEnd and so loads events for the part of the
                                // grid being viewed.
                                updateViewWindow(viewWindow, CalendarWindow(start, end, "", 0, 1))
                            }
                        },
                        onTemporaryEventSelected = {
                            onEventClick(
                                sending.value, picking.value, selectedOccurrence,
                                proposalInput, proposalDraft, proposalSubmitted, proposalFeedback, inspected, it
                            )
                        },
                        onEventDragEnd = {
                            onEditClick(
                                picking.value, sending.value, proposed, focusEpoch,
                                proposalInput, proposalDraft, proposalSubmitted, proposalFeedback, it
                            )
                        },
                        bottomContentInset = 88.dp,
                        requestEventEdit = null,
                        requestSettings = 0,
                        selectionCancellationRevision = 0,
                        cancellationScope = deliveryJobs
                    )
                }
                Column(
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Error text from the last proposal attempt, limited to two lines.
                    proposalFeedback.value?.let {
                        Text(
                            it,
                            color = MaterialTheme.colorScheme.error,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    // The proposal's fields; dragging it in the week view edits them too. It goes to the
                    // organizer through the outbox (submitInvitationProposal).
                    val editing = proposalInput.value
                    // The fields edit the proposal through ProposalEditor; they appear only while
                    // picking with an input and an account.
                    if (picking.value && editing != null && account != null) {
                        InvitationProposalFields(
                            editing, !sending.value,
                            ProposalEditor(editing.event, focusEpoch, proposalInput, proposalDraft, proposalSubmitted, proposalFeedback)
                        )
                        // The button is blocked while sending, after a submission, and while the
                        // input has a validation error. sending is set before the launch, so grid
                        // edits, dialog dismissal and close are blocked immediately.
                        Button(
                            enabled = !sending.value && !proposalSubmitted.value && editing.errorKey == null,
                            onClick = {
                                sending.value = true
                                jobs.launch {
                                    // The start and end are taken from the input captured at click
                                    // time; later edits do not change a send already in progress.
                                    submitInvitationProposal(
                                        proposalSender, account, invitation, occurrence,
                                        editing.event.startEpochMillis, editing.event.endEpochMillis, i18n, deliveryJobs,
                                        proposalDraft, proposalSubmitted, proposalFeedback, picking, sending
                                    )
                                }
                            }
                        ) { Text(tr("invitation.preview_send_proposal")) }
                    }
                    // The caller's response controls appear once a proposal has been submitted.
                    if (proposalSubmitted.value) responseContent()
                }
            }
        }
    }
}

/** Draws hour rows and the timed events that overlap an invitation's time range. */
@Composable
fun InvitationTimeExcerpt(
    invitation: CalendarEvent,
    events: List<CalendarEvent>,
    preferences: MailPreferences,
) {
    // Example: an invitation from 10:00 to 11:00 with an event from 9:30 to 10:30 overlaps, so the
    // range below starts at 9:30. An event from 11:00 to 12:00 only touches the invitation and is
    // left out.
    val proposedFrom = invitation.startEpochMillis
    val proposedTo = invitation.endEpochMillis
    // Only timed events that strictly overlap the invitation's range are drawn; all-day events are
    // left out.
    val timed = events.filter { !it.allDay && it.startEpochMillis < proposedTo && it.endEpochMillis > proposedFrom }
    // The shown range grows to cover every overlapping event and never shrinks below the
    // invitation itself.
    val from = (timed.minOfOrNull { it.startEpochMillis } ?: proposedFrom).coerceAtMost(proposedFrom)
    val to = (timed.maxOfOrNull { it.endEpochMillis } ?: proposedTo).coerceAtLeast(proposedTo)
    // At least one millisecond, so the divisions below never divide by zero.
    val duration = (to - from).coerceAtLeast(1L)
    // overlapLayouts gives each event a column and a column count, so overlapping events are drawn
    // side by side.
    val layouts = overlapLayouts(timed)
    // Colour entries are parsed as hexadecimal after dropping a leading #; unparsable ones are
    // skipped, and the top byte is set so each colour is opaque.
    val colors = preferences.calendarColors.mapNotNull { (id, hex) -> hex.removePrefix("#").toLongOrNull(16)?.let { id to Color(0xFF000000 or it) } }.toMap()
    // 42dp per hour of the shown range, between 150dp and 420dp.
    BoxWithConstraints(Modifier.fillMaxWidth().height((duration / 3_600_000f * 42).dp.coerceIn(150.dp, 420.dp))) {
        // Width left for event blocks next to the 54 dp hour label column.
        val available = (maxWidth - 54.dp).coerceAtLeast(1.dp)
        // Full height of the excerpt, which the hour fractions below scale.
        val h = maxHeight
        // Example: a 90-minute range gives ceil(1.5) = 2, so dividers 0..2 are drawn, and the last
        // one is capped at fraction 1.
        val rows = ceil(duration / 3.6E06).toInt()
        // One labelled divider per hour of the shown range.
        for (row in 0..rows) {
            // Capped at 1, so the last divider sits at the bottom even when the range is not a
            // whole number of hours.
            val fraction = (row * 3.6E06 / duration).coerceAtMost(1.0).toFloat()
            // Kept at least 18 dp above the bottom, so the bottom label stays inside the box.
            Row(
                modifier = Modifier
                    .offset(y = (h * fraction).coerceAtMost((h - 18.dp).coerceAtLeast(0.dp)))
                    .fillMaxWidth(),
            ) {
                // The label shows the time at this divider's position, which equals the hour
                // boundary measured from the range start.
                Text(
                    calendarInputTime(from + (duration * fraction).toLong()),
                    modifier = Modifier.width(52.dp),
                    fontSize = 11.sp,
                )
                HorizontalDivider(Modifier.weight(1f))
            }
        }
        // Each event block is placed by its time fractions and its overlap column.
        for (layout in layouts) {
            val event = layout.event
            // Start fraction of the visible part of the event, clamped to 0..1.
            val start = ((event.startEpochMillis.coerceAtLeast(from) - from).toFloat() / duration).coerceIn(0f, 1f)
            // The end fraction is never below the start, so a block cannot get a negative height.
            val end = ((event.endEpochMillis.coerceAtMost(to) - from).toFloat() / duration).coerceIn(start, 1f)
            val tint = calendarColor(event.calendarId, colors)
            // Clamped like the labels, so a block starting near the bottom still has 18 dp of
            // room.
            val top = (h * start).coerceAtMost((h - 18.dp).coerceAtLeast(0.dp))
            // Example: with 2 columns, column 1 starts 54 dp plus half the remaining width in and
            // takes the other half.
            Column(
                modifier = Modifier
                    .offset(54.dp + available * layout.column / layout.columnCount, top)
                    .width(available / layout.columnCount)
                    .height((h * end - top).coerceAtLeast(18.dp))
                    .calendarTimedEventFill(tint, event)
                    .padding(3.dp)
                    .semantics { contentDescription = event.title },
            ) {
                // White text is used only for busy, non-tentative events on a dark tint (luminance
                // below 0.4); all others get dark text.
                Text(
                    event.title,
                    color = if (
                        event.showAs == CalendarShowAs.BUSY &&
                        event.participationStatus != InvitationAnswer.TENTATIVE &&
                        tint.luminance() < 0.4f
                    ) Color.White else Color(0xFF122A3A),
                    fontSize = 11.sp,
                    lineHeight = 13.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
        }
    }
}

/**
 * Dialog body for an inspected event: date and time range, then the location and description when
 * they are not blank, scrolling beyond 360 dp.
 */
@Composable
private fun EventDetails(
    event: CalendarEvent,
) {
    Column(
        modifier = Modifier
            .heightIn(max = 360.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        Text(
            "${calendarInputDate(event.startEpochMillis)} · " +
                "${calendarInputTime(event.startEpochMillis)}–" +
                calendarInputTime(event.endEpochMillis),
        )
        if (event.location.isNotBlank()) Text(event.location)
        if (event.description.isNotBlank()) Text(event.description)
    }
}

/**
 * Must match the temporary calendar id given to PlatformCalendarView; onEventClick uses it to
 * recognise the invitation's own occurrences.
 */
private const val INVITATION_EVENT_CALENDAR_ID = "@invitation-preview"
/**
 * Set on every proposal event by setProposalRange. Proposal clicks are ignored, and the proposal
 * is left out of the inline excerpt.
 */
private const val INVITATION_PROPOSAL_RESOURCE_ID = "@invitation-time-proposal"

/**
 * The step starts from the visible window's start when the grid has reported one, otherwise from
 * the current focus, and the new focus is the start of the shifted day window.
 */
private fun stepFocusBack(
    desktop: Boolean,
    viewWindow: MutableState<CalendarWindow?>,
    focusEpoch: MutableState<Long>,
) {
    // Desktop steps a whole week, compact layouts a single day.
    focusEpoch.value = calendarDayWindowAt(
        viewWindow.value?.fromEpochMillis ?: focusEpoch.value,
        1,
        if (desktop) -7 else -1,
    ).fromEpochMillis
}

/**
 * Mirrors stepFocusBack with a positive step: 7 on desktop, 1 otherwise.
 */
private fun stepFocusForward(
    desktop: Boolean,
    viewWindow: MutableState<CalendarWindow?>,
    focusEpoch: MutableState<Long>,
) {
    focusEpoch.value = calendarDayWindowAt(
        viewWindow.value?.fromEpochMillis ?: focusEpoch.value,
        1,
        if (desktop) 7 else 1,
    ).fromEpochMillis
}

/**
 * Turning picking on seeds a proposal and moves the focus to it. Turning it off clears the
 * proposal unless it was already submitted.
 */
private fun onProposeToggle(
    occurrence: CalendarEvent,
    picking: MutableState<Boolean>,
    gridReference: MutableState<CalendarEvent?>,
    focusEpoch: MutableState<Long>,
    proposalInput: MutableState<InvitationProposalInput?>,
    proposalDraft: MutableState<MailDraft?>,
    proposalSubmitted: MutableState<Boolean>,
    proposalFeedback: MutableState<String?>,
) {
    // The flag is flipped first; the branches below read the new value.
    picking.value = !picking.value
    if (picking.value) {
        // Prefer the grid reference as the starting range when its all-day flag matches.
        val seed = gridReference.value
            ?.takeIf { it.allDay == occurrence.allDay }
            ?: occurrence
        focusEpoch.value = seed.startEpochMillis
        setProposalRange(
            proposalInput,
            proposalDraft,
            proposalSubmitted,
            proposalFeedback,
            occurrence,
            seed.startEpochMillis,
            seed.endEpochMillis,
        )
    } else if (!proposalSubmitted.value) {
        // A submitted proposal is kept, so the response content stays visible after cancelling.
        updateProposal(
            proposalInput,
            proposalDraft,
            proposalSubmitted,
            proposalFeedback,
            null,
        )
    }
}

@Composable
private fun RowScope.proposeButtonLabel(
    picking: Boolean,
) {
    Text(tr(if (picking) "common.cancel" else "calendar.propose_new_time"))
}

/**
 * Stores the range the grid last reported; a new value recomposes and widens the query window.
 */
private fun updateViewWindow(
    viewWindow: MutableState<CalendarWindow?>,
    next: CalendarWindow,
) {
    viewWindow.value = next
}

/**
 * Drag ends only edit the proposal while picking and not sending. The dragged event becomes the
 * new input through editProposal, which may move the focus.
 */
private fun onEditClick(
    picking: Boolean,
    sending: Boolean,
    proposed: CalendarEvent?,
    focusEpoch: MutableState<Long>,
    proposalInput: MutableState<InvitationProposalInput?>,
    proposalDraft: MutableState<MailDraft?>,
    proposalSubmitted: MutableState<Boolean>,
    proposalFeedback: MutableState<String?>,
    event: CalendarEvent,
) {
    if (!picking || sending) return
    editProposal(
        proposed,
        focusEpoch,
        proposalInput,
        proposalDraft,
        proposalSubmitted,
        proposalFeedback,
        InvitationProposalInput.from(event),
    )
}

/**
 * Clicking one of the invitation's occurrences selects it; while picking, the proposal is reseeded
 * from it, otherwise any unsubmitted proposal is cleared. Other events open their details, and the
 * proposal itself is ignored. While sending, an occurrence click opens details instead of
 * selecting.
 */
private fun onEventClick(
    sending: Boolean,
    picking: Boolean,
    selectedOccurrence: MutableState<CalendarEvent?>,
    proposalInput: MutableState<InvitationProposalInput?>,
    proposalDraft: MutableState<MailDraft?>,
    proposalSubmitted: MutableState<Boolean>,
    proposalFeedback: MutableState<String?>,
    inspected: MutableState<CalendarEvent?>,
    event: CalendarEvent,
) {
    if (!sending &&
        event.calendarId == INVITATION_EVENT_CALENDAR_ID &&
        event.resourceId != INVITATION_PROPOSAL_RESOURCE_ID
    ) {
        selectedOccurrence.value = event
        if (picking) {
            setProposalRange(
                proposalInput,
                proposalDraft,
                proposalSubmitted,
                proposalFeedback,
                event,
                event.startEpochMillis,
                event.endEpochMillis,
            )
        } else {
            updateProposal(
                proposalInput,
                proposalDraft,
                proposalSubmitted,
                proposalFeedback,
                null,
            )
        }
    } else if (event.resourceId != INVITATION_PROPOSAL_RESOURCE_ID) {
        inspected.value = event
    }
}

private fun setChooseDate(chooseDate: MutableState<Boolean>, value: Boolean) {
    chooseDate.value = value
}

/**
 * Every proposal change goes through here: the input is replaced and the draft, submitted flag and
 * feedback are cleared, so none of them outlives the input it belonged to.
 */
internal fun updateProposal(
    proposalInput: MutableState<InvitationProposalInput?>,
    proposalDraft: MutableState<MailDraft?>,
    proposalSubmitted: MutableState<Boolean>,
    proposalFeedback: MutableState<String?>,
    input: InvitationProposalInput?,
) {
    setProposalInput(proposalInput, input)
    setProposalDraft(proposalDraft, null)
    setProposalSubmitted(proposalSubmitted, false)
    setProposalFeedback(proposalFeedback, null)
}

/**
 * Builds a proposal event from the source with the given range, and installs it through
 * updateProposal.
 */
internal fun setProposalRange(
    proposalInput: MutableState<InvitationProposalInput?>,
    proposalDraft: MutableState<MailDraft?>,
    proposalSubmitted: MutableState<Boolean>,
    proposalFeedback: MutableState<String?>,
    source: CalendarEvent,
    start: Long,
    end: Long,
) {
    // The proposal copies the occurrence but has its own uid built from the occurrence's and no
    // recurrence rule, so it stands as one non-repeating event with only the new start and end;
    // its resource id marks it as the proposal.
    val event = source.copy(
        uid = "proposal:${source.uid}",
        recurrenceRule = null,
        startEpochMillis = start,
        endEpochMillis = end,
        resourceId = INVITATION_PROPOSAL_RESOURCE_ID,
    )
    // Installing the input also clears any earlier draft and feedback.
    updateProposal(
        proposalInput,
        proposalDraft,
        proposalSubmitted,
        proposalFeedback,
        InvitationProposalInput.from(event),
    )
}

/**
 * Installs a picked time as the proposal, built on the occurrence. The times derive from
 * the current proposal if there is one, otherwise from the occurrence.
 */
internal fun pickProposalTime(
    proposed: CalendarEvent?,
    occurrence: CalendarEvent,
    proposalInput: MutableState<InvitationProposalInput?>,
    proposalDraft: MutableState<MailDraft?>,
    proposalSubmitted: MutableState<Boolean>,
    proposalFeedback: MutableState<String?>,
    picked: Long,
) {
    // The times come from the current proposal when there is one, but the event is always built on
    // the occurrence, so its uid stays proposal: plus the occurrence uid.
    val (start, end) = invitationProposalTimes(proposed ?: occurrence, picked)
    setProposalRange(
        proposalInput,
        proposalDraft,
        proposalSubmitted,
        proposalFeedback,
        occurrence,
        start,
        end,
    )
}

/**
 * Applies an edited proposal. When a valid edit moves the proposal to another start date,
 * the view follows it so the change is visible on the grid.
 */
internal fun editProposal(
    proposed: CalendarEvent?,
    focusEpoch: MutableState<Long>,
    proposalInput: MutableState<InvitationProposalInput?>,
    proposalDraft: MutableState<MailDraft?>,
    proposalSubmitted: MutableState<Boolean>,
    proposalFeedback: MutableState<String?>,
    input: InvitationProposalInput,
) {
    // The focus moves only for a valid edit whose display start date differs from the current
    // proposal's; a time change on the same day keeps the view. With no current proposal, the
    // comparison is against null.
    if (input.errorKey == null && input.event.displayStartDate() != proposed?.displayStartDate()) {
        setFocusEpoch(focusEpoch, input.event.startEpochMillis)
    }
    updateProposal(proposalInput, proposalDraft, proposalSubmitted, proposalFeedback, input)
}

/**
 * Closes the dialog and resets the window, picking mode and grid reference. The proposal is
 * cleared only if it was not submitted.
 */
internal fun closePreview(
    expanded: MutableState<Boolean>,
    viewWindow: MutableState<CalendarWindow?>,
    picking: MutableState<Boolean>,
    gridReference: MutableState<CalendarEvent?>,
    proposalSubmitted: MutableState<Boolean>,
    proposalInput: MutableState<InvitationProposalInput?>,
    proposalDraft: MutableState<MailDraft?>,
    proposalFeedback: MutableState<String?>,
) {
    setExpanded(expanded, false)
    setViewWindow(viewWindow, null)
    setPicking(picking, false)
    setGridReference(gridReference, null)
    // Keeping a submitted proposal leaves its draft and submitted flag in place for the response
    // content.
    if (!proposalSubmittedOf(proposalSubmitted)) {
        updateProposal(proposalInput, proposalDraft, proposalSubmitted, proposalFeedback, null)
    }
}

/**
 * Closes the date dialog and focuses the chosen date at 09:00. If the date cannot be parsed,
 * nothing else changes. While picking for an all-day occurrence and not sending, the date also
 * becomes the proposal.
 */
private fun pickDate(
    chooseDate: MutableState<Boolean>,
    occurrence: CalendarEvent,
    focusEpoch: MutableState<Long>,
    picking: MutableState<Boolean>,
    sending: MutableState<Boolean>,
    proposed: CalendarEvent?,
    proposalInput: MutableState<InvitationProposalInput?>,
    proposalDraft: MutableState<MailDraft?>,
    proposalSubmitted: MutableState<Boolean>,
    proposalFeedback: MutableState<String?>,
    date: String,
) {
    setChooseDate(chooseDate, false)
    calendarInputEpochMillis(date, "09:00")?.let { anchor ->
        setFocusEpoch(focusEpoch, anchor)
        if (picking.value && occurrence.allDay && !sending.value) {
            pickProposalTime(
                proposed,
                occurrence,
                proposalInput,
                proposalDraft,
                proposalSubmitted,
                proposalFeedback,
                anchor,
            )
        }
    }
}

/**
 * Title of the inspected event dialog.
 */
@Composable
private fun inspectedTitle(event: CalendarEvent) {
    Text(event.title)
}

/**
 * No-op default for LocalInvitationPreviewDemand.
 */
private fun defaultInvitationPreviewDemand(unused: Int) = Unit

// Reports demand while in composition and withdraws it again on dispose.
private fun rememberInvitationEventsReport(
    reportDemand: (Int) -> Unit,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    // Called when the DisposableEffect starts: demand is raised by one now and lowered by one on
    // dispose.
    reportDemand(1)
    return scope.onDispose { reportDemand(-1) }
}

/**
 * Small setters used by the helpers above, so each state change reads as a named step.
 */
internal fun setExpanded(expanded: MutableState<Boolean>, value: Boolean) { expanded.value = value }

internal fun setViewWindow(viewWindow: MutableState<CalendarWindow?>, window: CalendarWindow?) { viewWindow.value = window }

internal fun setPicking(picking: MutableState<Boolean>, value: Boolean) { picking.value = value }

internal fun setProposalInput(proposalInput: MutableState<InvitationProposalInput?>, input: InvitationProposalInput?) { proposalInput.value = input }

/**
 * Takes read-only State, since closePreview only needs to check the flag before deciding whether
 * to clear.
 */
private fun proposalSubmittedOf(proposalSubmitted: State<Boolean>): Boolean = proposalSubmitted.value

internal fun setProposalSubmitted(proposalSubmitted: MutableState<Boolean>, value: Boolean) { proposalSubmitted.value = value }

internal fun setProposalDraft(proposalDraft: MutableState<MailDraft?>, draft: MailDraft?) { proposalDraft.value = draft }

internal fun setProposalFeedback(proposalFeedback: MutableState<String?>, value: String?) { proposalFeedback.value = value }

internal fun setFocusEpoch(focusEpoch: MutableState<Long>, value: Long) { focusEpoch.value = value }

internal fun setGridReference(gridReference: MutableState<CalendarEvent?>, event: CalendarEvent?) { gridReference.value = event }
