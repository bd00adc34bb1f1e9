/*
 * Finds the neighbouring entry of a keyed list and turns a single-finger horizontal touch drag
 * into a previous/next callback. The pointer handler restarts whenever the current key or the
 * enabled flag changes.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.dp
import kotlin.math.abs

/** Entry after (or before) [currentKey], or null when it is missing or at a list end. */
fun <T> adjacentContact(
    entries: List<T>,
    currentKey: String,
    next: Boolean,
    key: (T) -> String,
): T? {
    // The first matching key wins; no match gives -1.
    val index = entries.indexOfFirst { key(it) == currentKey }
    if (index < 0) return null
    // getOrNull returns null past either end, so index 0 with next false asks for -1 and gets
    // null.
    return entries.getOrNull(if (next) index + 1 else index - 1)
}

/**
 * A horizontal swipe switches between the currently visible contacts. Only
 * single-finger touch drags count.
 */
@Composable
fun Modifier.contactReadSwipes(
    currentKey: String,
    enabled: Boolean,
    onNavigate: (next: Boolean) -> Unit,
): Modifier {
    // Uses the newest callback without restarting the gesture loop.
    val onNav by rememberUpdatedState(onNavigate)
    return pointerInput(currentKey, enabled) {
        if (!enabled) return@pointerInput
        val threshold = 56.dp.toPx()
        awaitEachGesture {
            // Touch only
            val down = awaitFirstDown(requireUnconsumed = false)
            if (down.type != PointerType.Touch) return@awaitEachGesture
            var total = Offset.Zero
            var armed = false
            while (true) {
                val event = awaitPointerEvent()
                // Ends the gesture when the first pointer leaves the event.
                val change = event.changes.find { it.id == down.id } ?: break
                // only a single-finger swipe, and only while no other handler
                // has consumed the change
                if (event.changes.any { it.id != down.id && it.pressed }) break
                if (change.isConsumed) break
                total += change.positionChange()
                if (!armed) {
                    // A vertical move, or a tie, beyond the slop drops the gesture before it is
                    // armed.
                    if (abs(total.y) > viewConfiguration.touchSlop && abs(total.y) >= abs(total.x)) break
                    // For example, with a slop of 8, x 20 and y 5 arms the swipe.
                    armed = abs(total.x) > viewConfiguration.touchSlop && abs(total.x) > abs(total.y)
                }
                if (armed) change.consume()
                if (!change.pressed) {
                    // A negative x (a leftward drag) asks for the next entry, and a release short
                    // of the threshold does nothing.
                    if (armed && abs(total.x) >= threshold) onNav(total.x < 0)
                    break
                }
            }
        }
    }
}
