/*
 * Renders one pending series move, picked from items by index, as a column of title, destination,
 * optional error text and up to three buttons. Click handlers are built once per move through
 * remember and share the three state holders passed to the constructor. Every button is disabled
 * while cancelingSeriesMove is true, so no second action can start during a cancel.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight

import de.teltedex.caldavmail.domain.CalendarMutationQueue
import de.teltedex.caldavmail.domain.PendingCalendarMutation
import de.teltedex.caldavmail.domain.needsVersionReview

import kotlinx.coroutines.CoroutineScope

/**
 * Lazy list item for one pending series move: shows the event, its destination calendar,
 * any error, and the actions to cancel the move.
 */
class CalendarWorkspaceMoveItem(
    private val items: List<PendingCalendarMutation>,
    private val scope: CoroutineScope,
    private val mutationQueue: CalendarMutationQueue,
    private val calendarI18n: MorgaI18n,
    private val cancelingSeriesMove: MutableState<Boolean>,
    private val seriesMoveQueueError: MutableState<String?>,
    private val calendarMutationRequest: MutableIntState
) {
    /**
     * As an invoke operator, an instance is called like a function from a lazy list builder, for
     * example moveItem(this, index).
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must be within 0 until items.size, or the lookup throws, so the list's item
        // count has to follow items.
        val move = items[index]
        Column {
            Text(move.event.title, fontWeight = FontWeight.SemiBold)
            Text(tr("calendar.series_move_destination", "calendar" to move.calendar.displayName))
            // The error area appears only when lastError holds non-whitespace text; a move needing
            // version review shows the translated explanation instead of its raw error.
            if (move.lastError.isNotBlank()) {
                Text(
                    if (move.needsVersionReview) tr("calendar.version_problem_explanation") else move.lastError,
                    color = MaterialTheme.colorScheme.error
                )
            }
            // Retry and review actions are offered only for moves that need version review.
            if (move.needsVersionReview) {
                // After the review the move is sent again against the reviewed version.
                TextButton(
                    onClick = remember(scope, move, mutationQueue, calendarI18n) {
                        SeriesMoveStarter(scope, calendarI18n, move, mutationQueue, calendarMutationRequest, seriesMoveQueueError, cancelingSeriesMove)
                    },
                    enabled = !cancelingSeriesMove.value,
                ) { Text(tr("action.retry")) }
                // Uses the same keys as the retry handler and is stored first so the button below
                // gets a stable instance.
                val cancelWithReview = remember(scope, move, mutationQueue, calendarI18n) {
                    CancelSeriesMoveWithReview(
                        scope = scope,
                        cancelingSeriesMove = cancelingSeriesMove,
                        seriesMoveQueueError = seriesMoveQueueError,
                        move = move,
                        mutationQueue = mutationQueue,
                        calendarI18n = calendarI18n,
                        calendarMutationRequest = calendarMutationRequest
                    )
                }
                TextButton(
                    onClick = cancelWithReview,
                    enabled = !cancelingSeriesMove.value,
                    content = SeriesMoveButtonLabels.reviewLabel
                )
            }
            // Shown independently of the error state, whenever the move uses the series copy
            // fallback.
            if (move.seriesCopyFallback) {
                Text(tr("calendar.cancel_series_copy_hint"))
            }
            TextButton(
                onClick = remember(scope, mutationQueue, move) {
                    CancelSeriesMoveAction(
                        scope = scope,
                        cancelingSeriesMove = cancelingSeriesMove,
                        seriesMoveQueueError = seriesMoveQueueError,
                        mutationQueue = mutationQueue,
                        move = move,
                        calendarMutationRequest = calendarMutationRequest
                    )
                },
                enabled = !cancelingSeriesMove.value,
                content = SeriesMoveButtonLabels.cancelLabel
            )
        }
    }
}
