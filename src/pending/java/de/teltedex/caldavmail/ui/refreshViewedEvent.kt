package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.scheduleCalendarEventReminders
import de.teltedex.caldavmail.domain.scheduleCalendarMutationSync
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.MorgaCloudController

/**
 * Refreshes whatever view shows the copy target after a change.
 */
internal suspend fun refreshViewedEvent(
    copyTarget: AccountCalendarOption,
    teamWorkspace: TeamCalendarWorkspace,
    cloudController: MorgaCloudController,
    eventStore: CalendarEventStore,
    canvasDayPreload: Boolean,
    calendarI18n: MorgaI18n,
    selectedIds: Set<String>,
    preloadWindow: CalendarWindow,
    events: MutableState<List<CalendarEvent>>,
    eventsRevision: MutableState<Long>,
    loadError: MutableState<String?>,
    preferences: MailPreferences,
) {
    // Sync and reminder scheduling run first, so they happen for team targets too.
    scheduleCalendarMutationSync()
    scheduleCalendarEventReminders()
    if (copyTarget.id.startsWith("team-calendar:")) {
        // Team calendars come from the workspace, so the local store reload and cloud sync are
        // skipped.
        teamWorkspace.refresh()
        return
    }
    reloadStoredEvents(
        eventStore = eventStore,
        canvasDayPreload = canvasDayPreload,
        calendarI18n = calendarI18n,
        selectedIds = selectedIds,
        preloadWindow = preloadWindow,
        events = events,
        eventsRevision = eventsRevision,
        loadError = loadError,
    )
    // The prefix check repeats the early return above and is always true here; sync depends on
    // preferences for this target.
    val targetHasSync = !copyTarget.id.startsWith("team-calendar:") &&
        syncCalendarEventToCloud(preferences, copyTarget)
    if (targetHasSync) {
        // A forced sync pushes the change instead of waiting for the regular schedule.
        cloudController.synchronizeCalendarEvents(eventStore, force = true)
    }
}
