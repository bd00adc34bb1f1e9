package de.teltedex.caldavmail.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import de.teltedex.caldavmail.domain.AccountDraft
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.TimeMark
import kotlin.time.TimeSource

/** A destructive mail operation already disappeared locally and can still be aborted. */
class MailUndoState(
    private val scope: CoroutineScope,
    private val timeSource: TimeSource = TimeSource.Monotonic,
    val findAccount: (String) -> AccountDraft? = { null },
) {
    // The deadline is taken when the offer is made, so undo can refuse it even if the removal
    // timer has not run yet.
    class Offer(
        val label: String,
        val deadline: TimeMark,
        val undo: suspend () -> Unit,
    )

    // Snapshot state list, so composables reading offers recompose when offers are added or
    // expire.
    private val pending = mutableStateListOf<Offer>()

    val offers: List<Offer> get() = pending
    var feedback by mutableStateOf<String?>(null)
        private set
    private var feedbackRevision = 0

    fun offer(label: String, undo: suspend () -> Unit) {
        val offer = Offer(label = label, deadline = timeSource.markNow() + MailUndoDuration, undo = undo)
        pending += offer
        // Removal is identity-based, so an older timer can never hide a newer offer.
        scope.launch {
            delay(MailUndoDuration)
            pending.remove(offer)
        }
    }

    fun undo(offer: Offer) {
        // Removing first means a second tap on the same offer finds nothing and runs undo at most
        // once; an offer whose deadline passed is still dropped from the list but not undone.
        if (pending.remove(offer) && !offer.deadline.hasPassedNow()) scope.launch { offer.undo() }
    }

    /** Shows a non-mutating mail notice without letting an older timer clear a newer one. */
    fun report(label: String) {
        // Each notice bumps the revision, so only the timer of the latest notice can clear it.
        feedbackRevision++
        val revision = feedbackRevision
        feedback = label
        scope.launch {
            delay(MailUndoDuration)
            if (feedbackRevision == revision) feedback = null
        }
    }
}
