/*
 * Creates a direction review from the encrypted bindings, device, source reader and stored
 * originals, then stores its plan for the binding's current generation and chosen target in the
 * shared plan state.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.CalendarOriginalDocuments
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarDirectionPlan
import de.teltedex.caldavmail.domain.DavDeviceCalendarDirectionReview
import de.teltedex.caldavmail.domain.DavDeviceCalendarSourceReader
import de.teltedex.caldavmail.domain.DavDeviceDirection
import de.teltedex.caldavmail.domain.EncryptedDavDeviceBindings

/** Builds a review plan for moving the binding to the selected target direction. */
suspend fun reviewDavDeviceCalendarDirection(
    bindings: EncryptedDavDeviceBindings,
    device: String,
    source: DavDeviceCalendarSourceReader,
    originals: CalendarOriginalDocuments,
    binding: DavDeviceBinding,
    target: MutableState<DavDeviceDirection>,
    plan: MutableState<DavDeviceCalendarDirectionPlan?>,
) {
    val review = DavDeviceCalendarDirectionReview(bindings, device, source, originals)
    // Writing plan.value replaces any earlier plan, so readers of this state see the new review
    // result.
    plan.value = review.review(binding.id, binding.generation, target.value)
}
