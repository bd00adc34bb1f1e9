/*
 * Maps a vertical pointer position on a letter rail to a letter index, and places a floating
 * letter bubble beside the pointer. The rail treats each press as one gesture: every position goes
 * through contactAlphabetIndex and is reported to onDrag as a ContactAlphabetDrag. onDrag gets
 * null when the gesture ends or is cancelled. onSelect fires only when the index changes, and also
 * when a single letter is clicked. contactAlphabetBubbleOffset turns a rail-relative pointer into
 * a clamped bubble position, and ContactAlphabetBubble draws the enlarged letter without
 * semantics.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Returns null for an empty list, a non-finite or non-positive height, or a non-finite y.
 * Otherwise it clamps y into the rail and scales it by count. Example: y=150, height=260, count=26
 * gives 15. y equal to height gives 26, which coerceIn pulls back to 25.
 */
internal fun contactAlphabetIndex(
    y: Float,
    height: Float,
    count: Int
): Int? {
    if (count <= 0 || !height.isFinite() || height <= 0f || !y.isFinite()) return null
    val clamped = y.coerceIn(0f, height)
    return ((clamped / height) * count).toInt().coerceIn(0, count - 1)
}

/**
 * The x term shifts the rail-relative pointer by width minus railWidth, so the rail sits in the
 * rightmost railWidth of the area, and ends the bubble gap pixels left of the pointer. y centres
 * the bubble on the pointer. Example: width=400, railWidth=24, pointer=(12,100), gap=8, bubble=64
 * gives (316,68).
 */
internal fun contactAlphabetBubbleOffset(
    pointer: Offset,
    width: Float,
    height: Float,
    railWidth: Float,
    bubble: Float,
    gap: Float
): IntOffset {
    // Flooring at 0 keeps the coerceIn ranges valid when the bubble is larger than the area, since
    // a negative maximum would make coerceIn throw.
    val maxX = (width - bubble).roundToInt().coerceAtLeast(0)
    val maxY = (height - bubble).roundToInt().coerceAtLeast(0)
    return IntOffset(
        x = (width - railWidth + pointer.x - gap - bubble)
            .roundToInt()
            .coerceIn(0, maxX),
        y = (pointer.y - bubble / 2f).roundToInt().coerceIn(0, maxY)
    )
}

@Composable
internal fun ContactAlphabetRail(
    letters: List<String>,
    activeIndex: Int?,
    modifier: Modifier = Modifier,
    onSelect: (Int) -> Unit,
    onDrag: (ContactAlphabetDrag?) -> Unit
) {
    // The pointerInput coroutine restarts only when letters or height change, so it reads the
    // callbacks through these states to always call the newest ones.
    val currentSelect by rememberUpdatedState(onSelect)
    val currentDrag by rememberUpdatedState(onDrag)
    BoxWithConstraints(modifier = modifier) {
        val height = constraints.maxHeight.toFloat()
        val density = LocalDensity.current
        // Dividing by at least 1 avoids a division by zero when letters is empty.
        val slotHeight = maxHeight / letters.size.coerceAtLeast(1)
        // Dividing by fontScale keeps scaled text inside its slot. Example: a 20dp slot at scale 1
        // gives 14, capped to 11sp; a 10dp slot gives 7sp. The 0.1 floor avoids a zero size.
        val letterSize = min(11f, slotHeight.value * 0.7f / density.fontScale)
            .coerceAtLeast(0.1f)
            .sp
        Column(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(letters, height) {
                    awaitEachGesture {
                        // Reset for each gesture, so the first valid position of every press
                        // always calls onSelect.
                        var selected: Int? = null
                        fun update(position: Offset) {
                            val index = contactAlphabetIndex(
                                y = position.y,
                                height = height,
                                count = letters.size
                            ) ?: return
                            currentDrag(ContactAlphabetDrag(index, position))
                            if (index != selected) {
                                selected = index
                                currentSelect(index)
                            }
                        }
                        // The Initial pass and requireUnconsumed=false let the rail see the press
                        // before the letter boxes, even if something already consumed it.
                        val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                        // Mouse presses without the primary button end here, before any drag is
                        // reported.
                        if (down.type == PointerType.Mouse && !currentEvent.buttons.isPrimaryPressed) {
                            return@awaitEachGesture
                        }
                        // Because of finally, onDrag(null) also runs when the gesture coroutine is
                        // cancelled, for example when letters or height change mid-drag.
                        try {
                            down.consume()
                            update(down.position)
                            while (true) {
                                val event = awaitPointerEvent(PointerEventPass.Initial)
                                // The loop follows only the first pointer's id. If that pointer
                                // drops out of an event, the gesture ends.
                                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                                change.consume()
                                if (!change.pressed) break
                                update(change.position)
                            }
                        } finally {
                            currentDrag(null)
                        }
                    }
                },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            letters.forEachIndexed { index, letter ->
                val label = tr("contacts.jump_to_letter", "letter" to letter)
                // Equal weights give every letter the same height, which matches the even split
                // that contactAlphabetIndex assumes.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .background(
                            if (index == activeIndex) {
                                MaterialTheme.colorScheme.secondaryContainer
                            } else {
                                Color.Transparent
                            }
                        )
                        .clickable(role = Role.Button) { currentSelect(index) }
                        .semantics {
                            this.contentDescription = label
                            // Marks the active letter as selected for accessibility services,
                            // mirroring the background highlight.
                            selected = index == activeIndex
                        },
                    contentAlignment = Alignment.Center
                ) {
                    // Clear the letter's own semantics so screen readers announce only
                    // the parent's jump target.
                    Text(
                        text = letter,
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = letterSize,
                        lineHeight = letterSize * 1.1f,
                        softWrap = false,
                        maxLines = 1,
                        modifier = Modifier.clearAndSetSemantics {}
                    )
                }
            }
        }
    }
}

/**
 * Semantics are cleared so the bubble is never announced. Its size comes only from the caller's
 * modifier and the 36sp text.
 */
@Composable
internal fun ContactAlphabetBubble(
    letter: String,
    modifier: Modifier = Modifier
) {
    Surface(
        modifier = modifier.clearAndSetSemantics {},
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.primary,
        contentColor = MaterialTheme.colorScheme.onPrimary,
        shadowElevation = 4.dp,
        tonalElevation = 0.dp,
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text(letter, fontSize = 36.sp, softWrap = false, maxLines = 1)
        }
    }
}
