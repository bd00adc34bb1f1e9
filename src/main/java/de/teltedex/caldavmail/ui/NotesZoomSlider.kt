/*
 * Zoom slider composable in which a CompactSlider draws the value, while a pointer handler on the
 * surrounding Box takes each touch in the Initial pass and turns it into whole zoom steps reported
 * through onZoom. A tap away from the thumb jumps to the tapped track position, and a horizontal
 * drag past the touch slop moves one step per unit width. The two internal helpers compute these
 * results from plain numbers.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.roundToInt

/** Horizontal zoom slider with a content description; taps and horizontal drags move the zoom step by step. */
@Composable
fun NotesZoomSlider(
    zoom: Int,
    maxZoom: Int,
    label: String,
    onZoom: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // rememberUpdatedState lets the gesture coroutine read the latest zoom and callback without
    // restarting, since pointerInput is keyed only on rtl and maxZoom.
    val currentZoom by androidx.compose.runtime.rememberUpdatedState(zoom)
    val changeZoom by androidx.compose.runtime.rememberUpdatedState(onZoom)
    val thumbHitWidth = 42.dp
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl

    Box(
        modifier = modifier.pointerInput(rtl, maxZoom) {
            val touchSlop = 6.dp.toPx()
            val thumbRadius = thumbHitWidth.toPx() / 2f
            awaitEachGesture {
                val down = awaitFirstDown(pass = PointerEventPass.Initial)
                // Consuming in the Initial pass keeps the inner slider from also reacting to the
                // touch.
                down.consume()
                val trackStart = thumbRadius
                // The track excludes half a thumb at each end, and the width is clamped to at
                // least 1 pixel.
                val trackWidth = (size.width - thumbRadius * 2f).coerceAtLeast(1f)
                val unitWidth = trackWidth / maxZoom
                val startZoom = currentZoom
                // Mirroring x in right-to-left layouts keeps zoom rising from the start edge.
                val startX = if (rtl) size.width - down.position.x else down.position.x
                var dragging = false
                var draggedZoom = startZoom

                do {
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    // The gesture ends if the first pointer disappears from the event.
                    val change = event.changes.firstOrNull { it.id == down.id } ?: return@awaitEachGesture
                    event.changes.forEach { it.consume() }
                    // A second pressed finger cancels the gesture.
                    if (event.changes.any { it.id != down.id && it.pressed }) return@awaitEachGesture

                    val dragVector = change.position - down.position
                    val horizontal = if (rtl) -dragVector.x else dragVector.x
                    // A mostly vertical movement before dragging starts is left to other handlers
                    if (!dragging && abs(dragVector.y) >= touchSlop && abs(dragVector.y) > abs(horizontal)) {
                        return@awaitEachGesture
                    }
                    // Once set, dragging stays true for the rest of the gesture.
                    if (abs(horizontal) >= touchSlop) dragging = true
                    val next = when {
                        dragging -> notesZoomDragStep(startZoom, maxZoom, horizontal, touchSlop, unitWidth)
                        // A tap is evaluated only on release without a drag.
                        !change.pressed -> notesZoomTapStep(startZoom, maxZoom, startX, trackStart, trackWidth)
                        else -> draggedZoom
                    }
                    // onZoom fires only when the step actually changes.
                    if (next != draggedZoom) {
                        draggedZoom = next
                        changeZoom(next)
                    }
                } while (change.pressed)
            }
        }
    ) {
        CompactSlider(
            zoom.toFloat(),
            { onZoom(it.roundToInt()) },
            0f..maxZoom.toFloat(),
            Modifier.fillMaxWidth()
                .semantics { contentDescription = label },
            steps = maxZoom - 1,
            trackHeight = 48.dp,
            thumbWidth = 18.dp,
            thumbHeight = thumbHitWidth
        )
    }
}

internal fun notesZoomDragStep(start: Int, maxZoom: Int, delta: Float, slop: Float, stepWidth: Float): Int {
    val distance = abs(delta)
    if (distance < slop) return start
    // With slop 6, stepWidth 10 and delta 27, steps = 1 + 2 = 3, so start 2 becomes 5, clamped to
    // maxZoom.
    val steps = 1 + ((distance - slop) / stepWidth).toInt()
    return (start + if (delta > 0f) steps else -steps).coerceIn(0, maxZoom)
}

internal fun notesZoomTapStep(start: Int, maxZoom: Int, x: Float, inset: Float, width: Float): Int {
    // With inset 21, width 200, maxZoom 4 and start 1, thumbX is 71; a tap at x 171 gives
    // round(150 / 200 * 4) = 3.
    val thumbX = inset + width * start / maxZoom
    // The thumb radius doubles as the hit radius, so taps within it keep start.
    val hitRadius = inset
    return if (abs(x - thumbX) > hitRadius) ((x - inset) / width * maxZoom).roundToInt()
        .coerceIn(0, maxZoom) else start
}
