/*
 * Supports reordering notes by dragging, with all three pieces sharing one NotesReorderState. The
 * handle calls start with a root-coordinate point, feeds each movement to drag and calls cancel
 * when the gesture ends, then passes the dragged id and the target id to onDrop. The highlight
 * modifier outlines the current target unless it is the dragged note itself. While source is set,
 * the scroll effect polls edgeScroll and scrolls the list.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/** Markiert verstandlich, an welche Stelle der frei platzierte Eintrag beim Loslassen fällt. */
@Composable
fun Modifier.notesReorderHighlight(state: NotesReorderState, id: String): Modifier =
    if (state.target == id && state.source != id) border(2.dp, MaterialTheme.colorScheme.primary, MaterialTheme.shapes.small) else this

/** Scrollt sanft, solange der Eintrag in den Randbereich der Liste gezogen wird. */
@Composable
fun NotesReorderScroll(state: NotesReorderState, scroll: ScrollState) {
    // The edge band is 32 dp in pixels, for example 64 px at density 2. It is passed to edgeScroll
    // and also scales the scroll step.
    val edge = with(LocalDensity.current) { 32.dp.toPx() }
    // Because source is a key, the loop restarts when a drag begins or changes and ends once
    // source becomes null.
    LaunchedEffect(state.source, scroll, edge) {
        while (state.source != null) {
            val velocity = state.edgeScroll(edge)
            // Each step scrolls velocity times edge times 0.35, so a velocity of 1 with a 64 px
            // edge scrolls 22.4 px.
            if (velocity != 0f) scroll.scrollBy(velocity * edge * 0.35f)
            // The 16 ms pause gives about 60 steps per second.
            delay(16)
        }
    }
}

/** Griff zum Ziehen einer Notiz; bietet zusätzlich Bedienungshilfe-Aktionen zum Verschieben. */
@Composable
fun NotesReorderHandle(id: String, ids: List<String>, state: NotesReorderState, onDrop: (String, String) -> Unit) {
    // The gesture and semantics lambdas read the latest onDrop without restarting pointerInput,
    // which is keyed only on state and id.
    val drop by rememberUpdatedState(onDrop)
    var origin by remember { mutableStateOf(Offset.Zero) }
    // The first note gets no previous action and the last gets no next action, because getOrNull
    // returns null outside the list.
    val index = ids.indexOf(id)
    // Die Aktionen bleiben zusätzlich für Tastatur und Screenreader nutzbar.
    val previous = tr("notes.reorder_previous")
    val next = tr("notes.reorder_next")
    val label = tr("notes.reorder")
    val color = MaterialTheme.colorScheme.onSurfaceVariant
    // Verschwindet der Griff während des Ziehens, wird der Vorgang abgebrochen.
    DisposableEffect(state, id) {
        onDispose {
            // Only the handle that owns the running drag cancels it, so disposing other handles
            // leaves that drag alone.
            if (state.source == id) state.cancel()
        }
    }
    Canvas(
        Modifier
            .size(28.dp, 40.dp)
            .onGloballyPositioned { origin = it.positionInRoot() }
            .semantics {
                contentDescription = label
                customActions = listOfNotNull(
                    ids.getOrNull(index - 1)?.let { before -> CustomAccessibilityAction(previous) { drop(id, before); true } },
                    ids.getOrNull(index + 1)?.let { after -> CustomAccessibilityAction(next) { drop(id, after); true } },
                )
            }
            // Startpunkt in Root-Koordinaten: Griffposition plus Berührungspunkt.
            .pointerInput(state, id) {
                // On release, target is read before cancel, and onDrop runs only for a target
                // other than the dragged note.
                detectDragGestures(
                    onDragStart = { state.start(id, origin + it) },
                    onDrag = { change, amount ->
                        change.consume()
                        state.drag(amount)
                    },
                    onDragEnd = {
                        val target = state.target
                        state.cancel()
                        if (target != null && target != id) drop(id, target)
                    },
                    onDragCancel = state::cancel,
                )
            },
    ) {
        // Draws six dots in two columns 4 dp apart and three rows 4 dp apart, each with a radius
        // of 1.25 dp.
        val spread = 4.dp.toPx()
        listOf(-0.5f, 0.5f).forEach { x -> (-1..1).forEach { y -> drawCircle(color, 1.25.dp.toPx(), center + Offset(x * spread, y * spread)) } }
    }
}
