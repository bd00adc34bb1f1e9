/*
 * Wraps a series-move retry as a no-argument callback. Calling it marks the move as in progress
 * and clears any earlier queue error. It then launches retrySeriesMove in the given scope and
 * returns at once. All shared state lives in the injected Compose state holders.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CalendarMutationQueue
import de.teltedex.caldavmail.domain.PendingCalendarMutation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SeriesMoveStarter(
    private val scope: CoroutineScope,
    private val calendarI18n: MorgaI18n,
    private val move: PendingCalendarMutation,
    private val mutationQueue: CalendarMutationQueue,
    private val calendarMutationRequestDelegate: MutableIntState,
    private val seriesMoveQueueErrorDelegate: MutableState<String?>,
    private val cancelingSeriesMoveDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Set before launching so readers see the busy flag at once. retrySeriesMove's finally
        // block clears it.
        cancelingSeriesMoveDelegate.value = true
        seriesMoveQueueErrorDelegate.value = null
        scope.launch {
            retrySeriesMove(
                move = move,
                mutationQueue = mutationQueue,
                calendarI18n = calendarI18n,
                calendarMutationRequestDelegate = calendarMutationRequestDelegate,
                seriesMoveQueueErrorDelegate = seriesMoveQueueErrorDelegate,
                cancelingSeriesMoveDelegate = cancelingSeriesMoveDelegate,
            )
        }
    }
}
