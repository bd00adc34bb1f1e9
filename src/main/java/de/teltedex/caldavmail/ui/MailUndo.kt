package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * How long a destructive mail action's undo window stays open.
 */
val MailUndoDuration = 3.toDuration(DurationUnit.SECONDS)

/**
 * Access to the app-level mail-undo hub from anywhere in the screen hierarchy.
 * `null` means undo is unavailable (no [MailUndoHost] mounted).
 */
val LocalMailUndo = compositionLocalOf<MailUndoState?> { null }

/**
 * Renders [MailUndoState]'s offers (with an "Undo" action button) above any
 * transient info message, stacked on top of each other.
 */
@Composable
fun MailUndoHost(state: MailUndoState?, modifier: Modifier = Modifier) {
    if (state == null) return
    // Nothing to show, so no empty Column is laid out to take space or focus.
    if (state.offers.isEmpty() && state.feedback == null) return
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Every open offer gets its own snackbar in list order, placed above the feedback one.
        for (offer in state.offers) {
            Snackbar(
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                action = {
                    val undoOffer = remember(state, offer) { { state.undo(offer) } }
                    TextButton(
                        onClick = undoOffer,
                        colors = ButtonDefaults.textButtonColors(
                            contentColor = MaterialTheme.colorScheme.inversePrimary,
                        ),
                    ) { Text("Undo") }
                },
            ) { Text(offer.label) }
        }
        // Read once into a local so the null check smart-casts it; a property of another class
        // can't be smart-cast, so using state.feedback directly would not compile as a String.
        val feedback = state.feedback
        if (feedback != null) {
            Snackbar(
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            ) { Text(feedback) }
        }
    }
}
