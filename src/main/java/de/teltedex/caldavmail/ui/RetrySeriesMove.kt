/*
 * Retries a reviewed pending series move through the mutation queue. On success it bumps the
 * shared request counter and schedules a sync. On a failure other than cancellation it stores
 * localized failure text for the series-move queue.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CalendarMutationQueue
import de.teltedex.caldavmail.domain.PendingCalendarMutation
import de.teltedex.caldavmail.domain.retryReviewedCalendarMutation
import de.teltedex.caldavmail.domain.scheduleCalendarMutationSync
import java.util.concurrent.CancellationException

internal suspend fun retrySeriesMove(
    move: PendingCalendarMutation,
    mutationQueue: CalendarMutationQueue,
    calendarI18n: MorgaI18n,
    calendarMutationRequestDelegate: MutableIntState,
    seriesMoveQueueErrorDelegate: MutableState<String?>,
    cancelingSeriesMoveDelegate: MutableState<Boolean>,
) {
    try {
        retryReviewedCalendarMutation(move, mutationQueue)
        calendarMutationRequestDelegate.intValue = calendarMutationRequestDelegate.intValue + 1
        scheduleCalendarMutationSync()
    } catch (cancellation: CancellationException) {
        // Rethrown before the generic catch so cancellation is not shown as a move error.
        throw cancellation
    } catch (exception: Exception) {
        seriesMoveQueueErrorDelegate.value = calendarVersionFailureText(exception, calendarI18n)
    } finally {
        // Runs after success, failure and cancellation alike, so the canceling flag that
        // SeriesMoveStarter sets to true is always reset here.
        cancelingSeriesMoveDelegate.value = false
    }
}
