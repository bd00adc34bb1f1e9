package de.teltedex.caldavmail.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected

/**
 * Semantics populater for an event entry.
 * Sets contentDescription and selected state.
 */
private class EventTitleSemantics(
    private val eventTitle: String,
    private val isCurrent: Boolean
) : (SemanticsPropertyReceiver) -> Unit {
    /**
     * Uses the title as the spoken label, so an empty title leaves the entry with no readable
     * description.
     */
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        receiver.contentDescription = eventTitle
        // Marks the open event as selected for accessibility services, matching the filled circle
        // drawn for it.
        receiver.selected = isCurrent
    }
}
