/*
 * Jumps the indicator list to the current event's item only when that item is not already visible,
 * so visible positions stay put.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollIndicatorToCurrentEvent(
    indicatorState: LazyListState,
    currentEventIndex: Int
) {
    val currentIndicatorVisible = indicatorState.layoutInfo.visibleItemsInfo.any { item ->
        item.index == currentEventIndex
    }
    if (!currentIndicatorVisible) {
        indicatorState.scrollToItem(currentEventIndex)
    }
}
