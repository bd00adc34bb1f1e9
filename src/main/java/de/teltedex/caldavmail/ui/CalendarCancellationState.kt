/*
 * Tracks pending and confirmed calendar cancellations as Compose state, along with a list of
 * messages that holds no duplicates. A cancellation starts with begin, which returns null when an
 * overlapping one is pending or the event is already hidden. Confirm then moves the target from
 * pending to confirmed, recorded under the given store revision. Finish drops a target from
 * pending without confirming it.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import de.teltedex.caldavmail.domain.CalendarEvent

class CalendarCancellationState {
    /**
     * The mask is replaced with a copy rather than changed in place, so each assignment is a new
     * state value that Compose observes.
     */
    var mask by mutableStateOf(CalendarCancellationMask())
        private set
    var messages by mutableStateOf<List<String>>(emptyList())
        private set

    fun begin(event: CalendarEvent, storeRevision: Long): CalendarCancellationTarget? {
        val target = CalendarCancellationTarget.from(event)
        if (mask.pending.any(target::overlaps) || mask.hides(event, storeRevision)) return null
        mask = mask.copy(pending = mask.pending + target)
        return target
    }

    fun confirm(target: CalendarCancellationTarget, storeRevision: Long) {
        mask = mask.copy(
            pending = mask.pending - target,
            confirmed = mask.confirmed + (target to storeRevision),
        )
    }

    fun finish(target: CalendarCancellationTarget) {
        if (target in mask.pending) mask = mask.copy(pending = mask.pending - target)
    }

    fun report(message: String) {
        if (message !in messages) messages = messages + message
    }

    fun dismissMessages() {
        messages = emptyList()
    }
}
