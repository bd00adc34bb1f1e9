/*
 * On desktop, periodic sync and reminder scheduling do nothing, and only mutation sync does work.
 * scheduleCalendarMutationSync launches one IO coroutine on a supervisor scope that runs the
 * pending calendar mutation queue for all stored accounts.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

fun scheduleCalendarBackgroundSync(
    preferences: MailPreferences,
    wakeIntervalMinutes: Int = preferences.calendarSyncIntervalMinutes,
) = Unit
internal fun scheduleCalendarEventReminders() = Unit
private val desktopCalendarMutationScope =
    CoroutineScope(SupervisorJob() + Dispatchers.IO)
private var desktopCalendarMutationJob: Job? = null
internal fun scheduleCalendarMutationSync() {
    // A call made while a previous run is still active returns without starting a second run.
    if (desktopCalendarMutationJob?.isActive == true) return
    desktopCalendarMutationJob = desktopCalendarMutationScope.launch {
        // Failures are swallowed, so the job just ends and a later call can launch a new run.
        runCatching {
            processPendingCalendarMutations(defaultAccountStore().list(), defaultCalendarEventReader(), defaultCalendarEventStore(), defaultCalendarMutationQueue()) {
                defaultMorgaCloudController().calendarMailAccessAvailable()
            }
        }
    }
}
