package de.teltedex.caldavmail.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

/**
 * Side-drawer mechanics: a left swipe opens the right-hand drawer, a right swipe
 * closes it, relative to the OPEN state.
 */

/**
 * Horizontal swipe detection: reports 1 for a left swipe and -1 for a right swipe
 * once the drag has travelled more than 40dp.
 */
@Composable
internal fun Modifier.onHorizontalSwipe(enabled: Boolean, onSwipe: (Int) -> Unit): Modifier {
    // Read through updated state so the long-lived pointerInput block calls the latest callback
    // without restarting the gesture detector.
    val swipe by rememberUpdatedState(onSwipe)
    if (!enabled) return this
    return pointerInput(Unit) {
        val threshold = 40.dp.toPx()
        var distance = 0f
        detectHorizontalDragGestures(
            onDragStart = { distance = 0f },
            onDragEnd = {
                if (distance < -threshold) {
                    // Drag distance is negative when moving left, so crossing -threshold means a
                    // left swipe; a drag of 40dp or less in either direction reports nothing.
                    swipe(1)
                } else if (distance > threshold) {
                    swipe(-1)
                }
            },
            onHorizontalDrag = { change, amount ->
                change.consume()
                distance += amount
            },
        )
    }
}

/**
 * Only a left swipe while closed opens and only a right swipe while open closes; other
 * combinations are ignored.
 */
@Composable
fun Modifier.swipeRightDrawer(enabled: Boolean, expanded: Boolean, onChange: (Boolean) -> Unit): Modifier =
    onHorizontalSwipe(enabled, remember(expanded, onChange) {
        { direction -> if ((!expanded && direction > 0) || (expanded && direction < 0)) onChange(!expanded) }
    })
