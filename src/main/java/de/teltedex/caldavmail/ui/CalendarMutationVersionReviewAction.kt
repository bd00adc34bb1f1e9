/*
 * Wraps an edit callback for a calendar mutation version review so that one call runs it, turns
 * any failure other than cancellation into localized error text, and clears the loading flag
 * afterwards.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CalendarMutationVersionReview
import java.util.concurrent.CancellationException

internal class CalendarMutationVersionReviewAction(
    private val onEditCurrent: suspend (CalendarMutationVersionReview) -> Unit,
    private val value: CalendarMutationVersionReview,
    private val i18n: MorgaI18n,
    private val error: MutableState<String>,
    private val loading: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        try {
            onEditCurrent(value)
        } catch (cancelled: CancellationException) {
            // Rethrown so that coroutine cancellation propagates instead of appearing as an error
            // message.
            throw cancelled
        } catch (failure: Exception) {
            error.value = calendarVersionFailureText(failure, i18n)
        } finally {
            loading.value = false
        }
    }
}
