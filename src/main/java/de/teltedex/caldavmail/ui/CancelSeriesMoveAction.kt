/*
 * Click handlers that cancel a queued calendar series move in a coroutine and report progress and
 * errors through Compose state. Each click raises the canceling flag, clears the previous error
 * and launches the cancel on the given scope. The flag is lowered in finally, whatever the
 * outcome. Coroutine cancellation is rethrown rather than shown, and any other exception becomes a
 * UI error string. Bumping calendarMutationRequest signals a finished cancel to whatever observes
 * that counter.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CalendarMutationQueue
import de.teltedex.caldavmail.domain.PendingCalendarMutation
import de.teltedex.caldavmail.domain.cancelPendingCalendarSeriesMove
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Plain variant: it does not check that the queued move still matches the one that was shown.
 */
internal class CancelSeriesMoveAction(
    private val scope: CoroutineScope,
    private val cancelingSeriesMove: MutableState<Boolean>,
    private val seriesMoveQueueError: MutableState<String?>,
    private val mutationQueue: CalendarMutationQueue,
    private val move: PendingCalendarMutation,
    private val calendarMutationRequest: MutableIntState,
) : () -> Unit {

    override fun invoke() {
        cancelingSeriesMove.value = true
        seriesMoveQueueError.value = null
        scope.launch {
            try {
                cancelPendingCalendarSeriesMove(mutationQueue, move.id)
                // Only reached when the cancel call did not throw, so a failure leaves the counter
                // unchanged.
                calendarMutationRequest.value += 1
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                seriesMoveQueueError.value = safeUiError(exception)
            } finally {
                cancelingSeriesMove.value = false
            }
        }
    }
}

/**
 * Click handler of a series move whose version must be reviewed: it cancels the move; when the
 * queue no longer holds it as it was, the review is reported as outdated.
 */
internal class CancelSeriesMoveWithReview(
    private val scope: CoroutineScope,
    private val cancelingSeriesMove: MutableState<Boolean>,
    private val seriesMoveQueueError: MutableState<String?>,
    private val move: PendingCalendarMutation,
    private val mutationQueue: CalendarMutationQueue,
    private val calendarI18n: MorgaI18n,
    private val calendarMutationRequest: MutableIntState,
) : () -> Unit {

    override fun invoke() {
        cancelingSeriesMove.value = true
        seriesMoveQueueError.value = null
        scope.launch {
            try {
                val current = mutationQueue.pending().firstOrNull { it.id == move.id }
                // The != uses equals, so a missing entry (null) or any changed move counts as
                // outdated, and short-circuiting then skips the cancel. A false result from the
                // cancel is reported the same way.
                if (current != move || !cancelPendingCalendarSeriesMove(mutationQueue, move.id)) {
                    seriesMoveQueueError.value = calendarI18n.text("calendar.version_review_changed")
                }
                // Unlike the plain variant, this is bumped even when the review turned out
                // outdated.
                calendarMutationRequest.value += 1
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                seriesMoveQueueError.value = safeUiError(exception)
            } finally {
                cancelingSeriesMove.value = false
            }
        }
    }
}
