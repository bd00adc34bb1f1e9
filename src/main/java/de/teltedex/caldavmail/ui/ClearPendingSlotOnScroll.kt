/*
 * Clears any pending grid slot while the grid is scrolling in either direction.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState

internal fun clearPendingSlotOnScroll(
    scrollingHorizontally: Boolean,
    vertical: ScrollState,
    pendingSlot: MutableState<CalendarGridSlot?>,
) {
    // The vertical state reports its own scroll progress, while the horizontal one arrives as a
    // flag.
    if (scrollingHorizontally || vertical.isScrollInProgress) {
        pendingSlot.value = null
    }
}
