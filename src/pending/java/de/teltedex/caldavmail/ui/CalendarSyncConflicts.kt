package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CalendarConflictChanged
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.CalendarEventStoreSnapshot
import de.teltedex.caldavmail.domain.CalendarOriginalSourceConflict
import java.util.concurrent.CancellationException

internal suspend fun resolveSourceConflict(
    store: CalendarEventStore,
    expected: CalendarEventStoreSnapshot,
    conflict: CalendarOriginalSourceConflict,
    useRemote: Boolean,
    changed: String,
    sourceReview: MutableState<Pair<CalendarEventStoreSnapshot, CalendarOriginalSourceConflict>?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        store.resolveOriginalSourceConflict(expected, conflict, useRemote)
        // Cleared only after the store call returns, so a failure leaves the review open for
        // another try.
        sourceReview.value = null
        error.value = null
    } catch (cancellation: CancellationException) {
        // Rethrown so coroutine cancellation propagates; the catch-all below would otherwise
        // swallow it and show it as an error.
        throw cancellation
    } catch (exception: Exception) {
        // CalendarConflictChanged shows the caller-supplied changed text; any other failure goes
        // through safeUiError.
        error.value = if (exception is CalendarConflictChanged) changed else safeUiError(exception)
    } finally {
        // Runs after success, failure and cancellation, so busy is always cleared.
        busy.value = false
    }
}
