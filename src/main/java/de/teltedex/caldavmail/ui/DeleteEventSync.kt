/*
 * Deletes a calendar event and updates the UI state around the edit. Events whose calendarId
 * carries the team-calendar prefix are deleted through the cloud controller, using the numeric
 * revision parsed from their etag. All other events go through removeCalendarEvent, followed by a
 * cloud synchronize when syncCalendarEventToCloud allows it. On success both branches clear the
 * draft and the error; any Throwable becomes error text instead, and savingEvent ends false in
 * every outcome.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.CalendarMutationQueue
import de.teltedex.caldavmail.domain.DeviceCalendarGateway
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.canWriteTeamEvent
import de.teltedex.caldavmail.domain.scheduleCalendarEventReminders
import de.teltedex.caldavmail.domain.scheduleCalendarMutationSync

/**
 * Holds the event to delete, while every collaborator is supplied to invoke per call.
 */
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
        savingEvent: MutableState<Boolean>
    ) {
        // If a check, a requireNotNull or a service call fails, the draft reset below is skipped,
        // so eventDraft keeps its value and only the error is set.
        try {
            // The prefix decides the branch; for example, "team-calendar:abc" takes the team path
            // and sends "abc" as the team calendar id.
            if (event.calendarId.startsWith("team-calendar:")) {
                // All four conditions must hold or check throws IllegalStateException: a null or
                // blank recurrenceId, membership in writableTeamIds, write access not lost, and
                // canWriteTeamEvent.
                check(
                    event.recurrenceId.isNullOrBlank() && event.calendarId in writableTeamIds &&
                        !teamRead.lostWriteAccess(event.calendarId) && event.canWriteTeamEvent(),
                )
                // A non-numeric etag makes toLongOrNull return null, and requireNotNull then
                // throws; an etag of "17", for example, gives revision 17.
                val revision = requireNotNull(event.etag.toLongOrNull())
                // Revisions such as "0" or "-3" parse, but they are rejected here.
                check(revision > 0L)
                // The removed prefix leaves the bare team id; the event is identified by
                // resourceId and the parsed revision, with null as the final argument.
                cloudController.writeTeamCalendarEvent(
                    event.calendarId.removePrefix("team-calendar:"),
                    event.resourceId,
                    revision,
                    null
                )
                scheduleCalendarEventReminders()
                // Runs only after the remote write has returned, so the workspace reloads state
                // from after the deletion.
                teamWorkspace.refresh()
                // The draft is cleared only once every earlier step in this branch has succeeded.
                eventDraft.value = null
                eventSaveError.value = null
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
                // The immediate synchronize happens only when syncCalendarEventToCloud returns
                // true, while scheduleCalendarMutationSync below runs either way.
                if (syncCalendarEventToCloud(preferences, option)) cloudController.synchronizeCalendarEvents(eventStore)
                scheduleCalendarMutationSync()
                scheduleCalendarEventReminders()
                eventDraft.value = null
                eventSaveError.value = null
            }
        } catch (error: Throwable) {
            // A Throwable from either branch is converted by safeUiError into the text shown to
            // the user.
            eventSaveError.value = safeUiError(error)
        } finally {
            // Runs after success and after failure, so the saving flag is always false once this
            // call ends.
            savingEvent.value = false
        }
    }
}

/**
 * Builds a one-shot DeleteEventSync for the event and forwards the other thirteen arguments in the
 * same order.
 */
internal suspend fun deleteEventSync(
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
    savingEvent
)
