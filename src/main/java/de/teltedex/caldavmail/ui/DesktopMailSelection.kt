/*
 * Holds the desktop mail list's selection logic as pure functions over ordered id lists and id
 * sets. A selection is a set of ids plus an anchor id that shift-click ranges start from. Click
 * handling, stepping to a neighbour and choosing what to select after deletion each return new
 * values instead of changing state. The key modifier only routes Up and Down, with the Shift
 * state, to a callback supplied by the caller.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type

data class DesktopMailSelection(
    val ids: Set<String>,
    val anchor: String?,
)

fun Modifier.desktopMailArrowNavigation(onMove: (Boolean, Boolean) -> Boolean): Modifier {
    return onPreviewKeyEvent { event ->
        if (event.type != KeyEventType.KeyDown || event.isCtrlPressed || event.isAltPressed || event.isMetaPressed) {
            false
        } else when (event.key) {
            Key.DirectionDown -> onMove(true, event.isShiftPressed)
            Key.DirectionUp -> onMove(false, event.isShiftPressed)
            else -> false
        }
    }
}

fun extendDesktopMailSelection(
    orderedIds: List<String>,
    selected: Set<String>,
    anchor: String?,
    clickedId: String,
    ctrl: Boolean,
    shift: Boolean,
): DesktopMailSelection {
    // A clicked id that is not in the list leaves the selection and the anchor unchanged.
    val clickedIndex = orderedIds.indexOf(clickedId).takeIf { it >= 0 } ?: return DesktopMailSelection(selected, anchor)
    if (shift) {
        // Range starts at the anchor, else at the first selected mail, else at the clicked mail.
        val start = anchor?.takeIf { it in orderedIds }
            ?: orderedIds.firstOrNull { it in selected }
            ?: clickedId
        val startIndex = orderedIds.indexOf(start)
        // Example: with order a,b,c,d, anchor b and a click on d, the range is b,c,d. With ctrl,
        // that range is added to the existing set, and the anchor stays b.
        val range = orderedIds.subList(
            minOf(startIndex, clickedIndex),
            maxOf(startIndex, clickedIndex) + 1,
        )
        return DesktopMailSelection(
            ids = if (ctrl) selected + range else range.toSet(),
            anchor = start,
        )
    }
    // A plain click selects only the clicked mail, and a ctrl-click toggles it in or out; in both
    // cases the clicked mail becomes the new anchor.
    val ids = when {
        !ctrl -> setOf(clickedId)
        clickedId in selected -> selected - clickedId
        else -> selected + clickedId
    }
    return DesktopMailSelection(ids, clickedId)
}

fun desktopMailNavigationTarget(
    orderedIds: List<String>,
    current: String?,
    forward: Boolean,
): String? {
    val index = orderedIds.indexOf(current)
    // With no current id, or one missing from the list, moving down starts at the top and moving
    // up starts at the bottom. Stepping past either end gives null.
    if (index < 0) return if (forward) orderedIds.firstOrNull() else orderedIds.lastOrNull()
    return orderedIds.getOrNull(index + if (forward) 1 else -1)
}

fun desktopMailSelectionAfterRemoval(
    selected: Set<String>,
    removed: Set<String>,
    visible: Set<String>,
    successor: String,
    anchor: String?,
): DesktopMailSelection {
    // Keeps the selected ids that are still visible and were not removed. If none remain,
    // successor alone is selected; otherwise the old anchor is kept if it survived, else the set's
    // first element becomes the anchor.
    val remaining = (selected intersect visible) - removed
    if (remaining.isEmpty()) return DesktopMailSelection(setOf(successor), successor)
    return DesktopMailSelection(remaining, anchor?.takeIf(remaining::contains) ?: remaining.first())
}

fun desktopMailIdAfterRemoval(
    previousOrder: List<String>,
    visibleOrder: List<String>,
    anchor: String,
    removed: Set<String>,
    direction: DesktopMailDeleteDirection,
): String? {
    // Searches the current visible order while the anchor is still shown, else the order from
    // before the removal; an anchor found in neither gives null.
    val order = when {
        anchor in visibleOrder -> visibleOrder
        anchor in previousOrder -> previousOrder
        else -> return null
    }
    // Only ids that are visible now and were not removed are candidates. Example: with previous
    // order a,b,c, b removed, anchor b and NEXT, the result is c; if c was also removed, it falls
    // back to a.
    val remaining = visibleOrder.toHashSet() - removed
    val index = order.indexOf(anchor)
    fun next() = (index + 1 until order.size).map(order::get).firstOrNull(remaining::contains)
    fun previous() = (index - 1 downTo 0).map(order::get).firstOrNull(remaining::contains)
    // Prefer the requested direction, fall back to the other one.
    return if (direction == DesktopMailDeleteDirection.NEXT) next() ?: previous() else previous() ?: next()
}
