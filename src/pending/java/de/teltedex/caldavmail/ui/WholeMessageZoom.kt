/*
 * Follows one pointer gesture over the message view, from its first event until every pointer
 * lifts, reading events in the Initial pass so it can consume them before child handlers do. Two
 * or more pointers pinch-zoom and pan the shared scale and pan state. One pointer pans while
 * zoomed. An unzoomed one-finger drag is tracked as a possible swipe between messages and becomes
 * a navigation call on release.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.ranges.coerceIn

internal suspend fun AwaitPointerEventScope.handleWholeMessageZoom(
    horizontalPagingHandledExternally: Boolean,
    onNavigateMessage: (Int) -> Unit,
    readingScale: MutableState<Float>,
    readingPan: MutableState<Offset>,
    readingViewportSize: MutableState<IntSize>,
) {
    // Totals cover the whole gesture but grow only in the unzoomed swipe branch.
    var totalX = 0f
    var totalY = 0f
    var horizontalGestureStarted = false
    // Once a pinch occurs, the rest of this gesture can no longer navigate, even after a finger
    // lifts.
    var pinchGestureSeen = false
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        val pressedCount = event.changes.count { it.pressed }
        val pan = event.calculatePan()
        if (pressedCount >= 2) {
            pinchGestureSeen = true
            val zoom = event.calculateZoom()
            // Example: scale 4 times zoom 1.5 gives 6, which is clamped to 5.
            val newScale =
                (readingScale.value * zoom).coerceIn(1f, 5f)
            val newPan = (readingPan.value + pan)
            readingScale.value = newScale
            readingPan.value =
                clampReadingPan(
                    pan = newPan,
                    scale = newScale,
                    viewport = readingViewportSize.value,
                )
            event.changes.forEach { it.consume() }
        } else if (readingScale.value > 1.001f && pressedCount == 1) {
            readingPan.value =
                clampReadingPan(
                    pan = (readingPan.value + pan),
                    scale = readingScale.value,
                    viewport = readingViewportSize.value,
                )
            event.changes.forEach { it.consume() }
        } else if (
            !pinchGestureSeen &&
                readingScale.value <= 1.001f &&
                !horizontalPagingHandledExternally
        ) {
            totalX += pan.x
            totalY += pan.y
            // Example: a drag of 30 px across and 20 px down starts a swipe once 30 reaches touch
            // slop, since 30 exceeds 20 × 1.25 = 25.
            if (
                !horizontalGestureStarted &&
                    abs(totalX) >= viewConfiguration.touchSlop &&
                    abs(totalX) > abs(totalY) * 1.25f
            ) {
                horizontalGestureStarted = true
            }
            // Until the drag is recognised as horizontal, events stay unconsumed so other handlers
            // still receive them.
            if (horizontalGestureStarted) {
                event.changes.forEach { it.consume() }
            }
        }
        if (event.changes.none { it.pressed }) {
            // The 72 dp threshold is converted to pixels for the current density and passed with
            // the totals to mailNavigationOffset.
            val threshold = 72.dp.toPx()
            val navigationDirection =
                mailNavigationOffset(totalX, totalY, threshold)
            // The zoom and pinch conditions are checked again because the scale may have changed
            // after the swipe began.
            if (
                !horizontalPagingHandledExternally &&
                    !pinchGestureSeen &&
                    readingScale.value <= 1.001f &&
                    horizontalGestureStarted &&
                    navigationDirection != null
            ) {
                onNavigateMessage(navigationDirection)
            }
            break
        }
    }
}
