/*
 * Settles an unconfirmed calendar reply in the mutation queue, then bumps a shared request counter
 * and schedules a sync. Any failure other than cancellation becomes a UI error string.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CalendarMutationQueue
import de.teltedex.caldavmail.domain.resolveUnconfirmedCalendarReply
import de.teltedex.caldavmail.domain.scheduleCalendarMutationSync
import java.util.concurrent.CancellationException

internal suspend fun resolveCalendarReply(
    mutationQueue: CalendarMutationQueue,
    id: String,
    sent: Boolean,
    calendarMutationRequestDelegate: MutableIntState,
    loadErrorDelegate: MutableState<String?>,
) {
    try {
        resolveUnconfirmedCalendarReply(mutationQueue, id, sent)
        // This runs only after the queue update succeeded, so readers of this counter see a change
        // only for replies that were actually settled.
        calendarMutationRequestDelegate.intValue = calendarMutationRequestDelegate.intValue + 1
        scheduleCalendarMutationSync()
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (exception: Exception) {
        // On success the error is left as it was.
        loadErrorDelegate.value = exception.safeUiError()
    }
}
