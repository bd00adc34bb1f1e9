package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.CalendarMutationQueue
import de.teltedex.caldavmail.domain.DeviceCalendarGateway
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.scheduleCalendarEventReminders
import de.teltedex.caldavmail.domain.scheduleCalendarMutationSync

private class DeleteEventSync(
    private val event: CalendarEvent
) {
    suspend fun invoke(
        cloudController: MorgaCloudController,
        teamWorkspace: TeamCalendarWorkspace,
        option: AccountCalendarOption,
        eventStore: CalendarEventStore,
        writableTeamIds: Set<String>,
        teamRead: TeamCalendarReadState,
        eventDraft: MutableState<CalendarEventDraft?>,
        eventSaveError: MutableState<String?>,
        deviceCalendarGateway: DeviceCalendarGateway,
        accounts: List<AccountDraft>,
        mutationQueue: CalendarMutationQueue,
        preferences: MailPreferences,
        canvasDayPreload: Boolean,
        calendarI18n: MorgaI18n,
        selectedIds: Set<String>,
        preloadWindow: CalendarWindow,
        events: MutableState<List<CalendarEvent>>,
        eventsRevision: MutableState<Long>,
        loadError: MutableState<String?>,
        savingEvent: MutableState<Boolean>
    ) {
        try {
            // Calendar ids with this prefix are written through the cloud controller. Every other
            // id goes through the local store, the device calendar and the mutation queue.
            if (event.calendarId.startsWith("team-calendar:")) {
                // Team events are deleted only when they have no recurrence id and the user may
                // edit that team calendar. Otherwise check throws and the error is shown.
                check(event.recurrenceId.isNullOrBlank() && canEditTeamEvent(writableTeamIds, teamRead, event))
                // For team events the etag holds a numeric revision, so "7" becomes 7L. A
                // non-numeric etag fails here before anything is written.
                val revision = requireNotNull(event.etag.toLongOrNull())
                check(revision > 0L)
                // Passing null as the event body is how this call removes the event. The id is
                // sent without the prefix, so "team-calendar:abc" becomes "abc".
                cloudController.writeTeamCalendarEvent(
                    event.calendarId.removePrefix("team-calendar:"),
                    event.resourceId,
                    revision,
                    null
                )
                // Reminders are rescheduled and the workspace refreshed only after the write
                // succeeded; if it throws, the draft stays open with the error.
                scheduleCalendarEventReminders()
                teamWorkspace.refresh()
                setEventDraft(eventDraft, null)
                setEventSaveError(eventSaveError, null)
            } else {
                removeCalendarEvent(
                    deviceCalendarGateway,
                    accounts,
                    mutationQueue,
                    eventStore,
                    preferences,
                    option,
                    event
                )
                // Cloud sync runs only when the preferences and option allow it, and only after
                // the local removal, so the deleted event is what gets synchronized.
                if (syncCalendarEventToCloud(preferences, option)) cloudController.synchronizeCalendarEvents(eventStore)
                // The stored events are reloaded after removal so the visible list and revision
                // drop the deleted event before the draft closes.
                reloadStoredEvents(eventStore, canvasDayPreload, calendarI18n, selectedIds, preloadWindow, events, eventsRevision, loadError)
                scheduleCalendarMutationSync()
                scheduleCalendarEventReminders()
                setEventDraft(eventDraft, null)
                setEventSaveError(eventSaveError, null)
                setLoadError(loadError, null)
            }
        } catch (error: Throwable) {
            // Any failure, including check and requireNotNull, is turned into a UI error instead
            // of propagating.
            setEventSaveError(eventSaveError, safeUiError(error))
        } finally {
            // The saving flag is always cleared, on success or failure, so the UI is never left
            // stuck in a saving state.
            setSavingEvent(savingEvent, false)
        }
    }
}

private suspend fun deleteEventSync(
    event: CalendarEvent,
    cloudController: MorgaCloudController,
    teamWorkspace: TeamCalendarWorkspace,
    option: AccountCalendarOption,
    eventStore: CalendarEventStore,
    writableTeamIds: Set<String>,
    teamRead: TeamCalendarReadState,
    eventDraft: MutableState<CalendarEventDraft?>,
    eventSaveError: MutableState<String?>,
    deviceCalendarGateway: DeviceCalendarGateway,
    accounts: List<AccountDraft>,
    mutationQueue: CalendarMutationQueue,
    preferences: MailPreferences,
    canvasDayPreload: Boolean,
    calendarI18n: MorgaI18n,
    selectedIds: Set<String>,
    preloadWindow: CalendarWindow,
    events: MutableState<List<CalendarEvent>>,
    eventsRevision: MutableState<Long>,
    loadError: MutableState<String?>,
    savingEvent: MutableState<Boolean>
) = DeleteEventSync(event).invoke(
    cloudController,
    teamWorkspace,
    option,
    eventStore,
    writableTeamIds,
    teamRead,
    eventDraft,
    eventSaveError,
    deviceCalendarGateway,
    accounts,
    mutationQueue,
    preferences,
    canvasDayPreload,
    calendarI18n,
    selectedIds,
    preloadWindow,
    events,
    eventsRevision,
    loadError,
    savingEvent
)
