package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.scheduleCalendarEventReminders
import de.teltedex.caldavmail.domain.scheduleCalendarMutationSync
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
    preferences: MailPreferences,
) {
    // Sync and reminder scheduling run first, so they happen for team targets too.
    scheduleCalendarMutationSync()
    scheduleCalendarEventReminders()
    if (copyTarget.id.startsWith("team-calendar:")) {
        // Team calendars come from the workspace, so the cloud sync of the store is skipped.
        teamWorkspace.refresh()
        return
    }
    // The prefix check repeats the early return above and is always true here; sync depends on
    // preferences for this target.
    val targetHasSync = !copyTarget.id.startsWith("team-calendar:") &&
        syncCalendarEventToCloud(preferences, copyTarget)
    if (targetHasSync) {
        // The sync pushes the change instead of waiting for the regular schedule.
        cloudController.synchronizeCalendarEvents(eventStore)
    }
}
