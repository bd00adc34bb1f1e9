/*
 * Renames the calendar with the option's id, then synchronizes events; cancellation is rethrown
 * and any other exception becomes a status text.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.MorgaCloudController
import java.util.concurrent.CancellationException

internal suspend fun renameAndSyncCalendar(
    publicationStore: CalendarEventStore,
    option: AccountCalendarOption,
    name: String,
    sharingController: MorgaCloudController,
    status: MutableState<String>
) {
    try {
        publicationStore.renameMorgaCalendar(option.id, name)
        // Skipped if the rename throws; status is written only on failure, so a success leaves it
        // unchanged.
        sharingController.synchronizeCalendarEvents(publicationStore)
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        status.value = cause.safeUiError()
    }
}
