/*
 * Creates a calendar, makes its source visible, reports it saved, then synchronizes events; any
 * failure except cancellation becomes a status text.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.MorgaCloudController
import java.util.concurrent.CancellationException

internal suspend fun createAndSyncCalendar(
    publicationStore: CalendarEventStore,
    name: String,
    setCalendarVisible: (String, Boolean) -> Unit,
    i18n: MorgaI18n,
    sharingController: MorgaCloudController,
    status: MutableState<String>
) {
    try {
        val created = publicationStore.createMorgaCalendar(name)
        setCalendarVisible(created.sourceId, true)
        status.value = i18n.text("settings.calendar_saved")
        // Runs after the saved message, so a failed sync overwrites it, although the calendar
        // already exists.
        sharingController.synchronizeCalendarEvents(publicationStore)
    } catch (cause: CancellationException) {
        // Rethrown so coroutine cancellation keeps propagating instead of showing as an error.
        throw cause
    } catch (cause: Exception) {
        status.value = cause.safeUiError()
    }
}
