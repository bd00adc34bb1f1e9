/*
 * Runs a keep review for a binding and stores the result in the given UI state.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarKeepReview
import de.teltedex.caldavmail.domain.DavDeviceCalendarKeepReviewResult

internal suspend fun reviewComparison(
    review: DavDeviceCalendarKeepReview,
    binding: DavDeviceBinding,
    comparison: androidx.compose.runtime.MutableState<DavDeviceCalendarKeepReviewResult?>,
) {
    // The binding's generation is passed to the review along with its id.
    comparison.value = review.review(binding.id, binding.generation)
}
