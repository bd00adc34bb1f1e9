/*
 * Refreshes a preview state by loading on Dispatchers.Default and writing the result back; any
 * other exception keeps the previous data and only sets failed.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CalendarEventStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

private suspend fun MutableState<InvitationPreviewData>.refresh(
    store: CalendarEventStore,
    selected: Set<String>,
    window: CalendarWindow,
    uid: String,
) {
    try {
        val data = withContext(Dispatchers.Default) {
            loadInvitationEvents(
                store = store,
                selected = selected,
                window = window,
                uid = uid,
            )
        }
        value = data
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        value = value.copy(failed = true)
    }
}
