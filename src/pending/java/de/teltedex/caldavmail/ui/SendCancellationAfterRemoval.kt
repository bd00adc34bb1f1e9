/*
 * Cancels a calendar event from the grid, mails the cancellation to the given recipients and
 * returns the delivery result. The organizer account is resolved first, so a missing one aborts
 * with noInvitationAccountText before anything is removed. The event returned by removeGridEvent,
 * not the selected one, becomes the mail payload. After the removal it runs the caller's callback,
 * drops matching edit history entries and reschedules reminders, and only then sends the mail.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.AccountCalendarEventReader
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMessageSender
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.CalendarMailDelivery
import de.teltedex.caldavmail.domain.CalendarMutationQueue
import de.teltedex.caldavmail.domain.DeviceCalendarGateway
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.forTeamInvitation
import de.teltedex.caldavmail.domain.sameStoredOccurrence
import de.teltedex.caldavmail.domain.scheduleCalendarEventReminders

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

internal suspend fun sendCancellationAfterRemoval(
    removed: () -> Unit,
    selected: CalendarEvent,
    accounts: List<AccountDraft>,
    occurrence: Boolean,
    gridEditing: CalendarGridEditing,
    messageSender: AccountMessageSender,
    recipients: List<String>,
    noInvitationAccountText: String,
    cancellationScope: CoroutineScope,
    cloudController: MorgaCloudController,
    eventStore: CalendarEventStore,
    calendarEventReader: AccountCalendarEventReader,
    mutationQueue: CalendarMutationQueue,
    cancellations: CalendarCancellationState,
    calendarI18n: MorgaI18n,
    preferences: MailPreferences,
    allOptions: List<AccountCalendarOption>,
    teamWorkspace: TeamCalendarWorkspace,
    desktop: Boolean,
    writableTeamIds: Set<String>,
    teamRead: TeamCalendarReadState,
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
    comment: MutableState<String>,
): CalendarMailDelivery {
    val sender = gridOrganizerAccount(selected, accounts) ?: error(noInvitationAccountText)
    // Most parameters are passed straight through, while deletedAction is built here from the
    // selected event and the shared stores. Any exception from the removal skips every later step.
    val deleted = removeGridEvent(
        selected,
        occurrence,
        deletedAction(
            cancellationScope,
            selected,
            cloudController,
            eventStore,
            accounts,
            calendarEventReader,
            mutationQueue,
            cancellations,
            calendarI18n,
            preferences,
        ),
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
    )
    // Runs only after removeGridEvent has returned normally.
    removed()
    // Drops every history entry whose original is the same stored occurrence as the removed event,
    // so no entry still refers to it.
    gridEditing.history = gridEditing.history.filterNot { sameStoredOccurrence(it.original, selected) }
    scheduleCalendarEventReminders()
    // Events in calendars whose id starts with team-calendar: are converted by forTeamInvitation
    // before sending, and all others go out as returned.
    val outgoing = if (selected.calendarId.startsWith("team-calendar:")) deleted.forTeamInvitation() else deleted
    // Reminders are stripped from a copy so that they are not mailed, and the comment is read at
    // the moment of sending.
    return messageSender.sendCalendarCancellation(sender, outgoing.copy(reminders = emptyList()), recipients, comment.value)
}
