/*
 * Renames an owned team calendar through the controller and swaps the returned feed into the
 * shared list by id. Failures other than cancellation become a UI error, and the renaming marker
 * is cleared on every exit.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.TeamCalendarFeed
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal suspend fun CoroutineScope.renameTeamCalendar(
    controller: MorgaCloudController,
    calendar: TeamCalendarFeed,
    name: String,
    calendars: MutableState<List<TeamCalendarFeed>?>,
    error: MutableState<String?>,
    renamingCalendarId: MutableState<String?>,
) {
    try {
        val renamed = controller.renameOwnedTeamCalendar(calendar, name)
        // Skips the list update if the scope was cancelled while the rename ran.
        ensureActive()
        calendars.value = (calendars.value ?: emptyList()).map { if (it.id == calendar.id) renamed else it }
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        ensureActive()
        error.value = safeUiError(cause)
    } finally {
        renamingCalendarId.value = null
    }
}
