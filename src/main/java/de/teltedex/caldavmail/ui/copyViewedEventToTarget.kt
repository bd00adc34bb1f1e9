/*
 * Copies the viewed event into the calendar chosen as copy target. A target whose id starts with
 * the team-calendar prefix is written to the cloud as a team record. Any other target goes through
 * persistCalendarEvent with the device gateway, mutation queue and store, plus a callback that
 * confirms the update of a device copy.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.State

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.CalendarMutationQueue
import de.teltedex.caldavmail.domain.DeviceCalendarGateway
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.MorgaCloudController

internal suspend fun copyViewedEventToTarget(
    copy: CalendarEvent,
    cloudController: MorgaCloudController,
    confirmedDeviceCopies: MutableMap<String, CalendarEvent>,
    latestCopyTarget: State<AccountCalendarOption?>,
    readOnlyMessage: String,
    deviceCalendarGateway: DeviceCalendarGateway,
    accounts: List<AccountDraft>,
    mutationQueue: CalendarMutationQueue,
    eventStore: CalendarEventStore,
    preferences: MailPreferences,
) {
    // Reads the target at call time, and throws with readOnlyMessage when no target is selected.
    val selectedTarget = latestCopyTarget.value ?: error(readOnlyMessage)
    val updatedCopy = copy.copy(
        calendarId = selectedTarget.id,
        sourceName = selectedTarget.calendar.displayName,
    )
    // Team calendar targets are written through the cloud instead of the local store.
    if (selectedTarget.id.startsWith("team-calendar:")) {
        // For example "team-calendar:abc" yields the feed id "abc".
        val feedId = selectedTarget.id.removePrefix("team-calendar:")
        cloudController.writeTeamCalendarEvent(
            calendarId = feedId,
            recordId = copy.uid,
            revision = 0,
            event = updatedCopy,
            confirmCreateOnFailure = true,
        )
        return
    }
    persistCalendarEvent(
        deviceCalendarGateway = deviceCalendarGateway,
        accounts = accounts,
        mutationQueue = mutationQueue,
        eventStore = eventStore,
        preferences = preferences,
        selectedTarget = selectedTarget,
        event = updatedCopy,
        unlockedCopies = { _, _ ->
            confirmDeviceCopyUpdate(
                copies = confirmedDeviceCopies,
                event = copy,
                deviceCalendarGateway = deviceCalendarGateway,
            )
        },
    )
    // Clears the pending confirmation for this uid once the local write returns; the team branch
    // returns earlier and leaves the entry in place.
    confirmedDeviceCopies.remove(copy.uid)
}
