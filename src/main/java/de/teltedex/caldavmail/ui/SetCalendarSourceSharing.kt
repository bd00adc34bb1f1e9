/*
 * Saves whether a calendar source is shared and copies the new value into automatic on success.
 * Other failures go to error, and busy is always cleared.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.calendarPublicationPreferences
import java.util.concurrent.CancellationException

internal suspend fun setCalendarSourceSharing(
    user: String,
    id: String,
    enabled: Boolean,
    automatic: MutableState<Boolean>,
    error: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        calendarPublicationPreferences.set(user, id, enabled)
        automatic.value = enabled
    } catch (error: CancellationException) {
        // Rethrown so cancellation is not shown as a UI error.
        throw error
    } catch (failure: Exception) {
        error.value = safeUiError(failure)
    } finally {
        busy.value = false
    }
}
