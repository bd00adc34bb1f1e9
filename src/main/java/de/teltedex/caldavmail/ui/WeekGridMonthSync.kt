/*
 * Keeps the focused week and the month label in step with scrolling, and list index 10000 is the
 * current week. collectLatest drops unfinished work for positions already scrolled past.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.collectLatest

internal suspend fun syncWeekGridMonth(
    listState: LazyListState,
    heightPx: Int,
    onFocusWeek: (Int) -> Unit,
    count: Int,
    locale: String,
    onMonthChange: (String) -> Unit,
    activeMonthLabel: MutableState<String>
) {
    snapshotFlow {
        // A row at least half scrolled out counts as gone: with heightPx 200 and offset 100, the
        // next index is taken.
        listState.firstVisibleItemIndex + if (listState.firstVisibleItemScrollOffset >= heightPx / 2) 1 else 0
    }.collectLatest { firstWeek ->
        // Item index 10000 is week offset 0.
        onFocusWeek(firstWeek - 10000)
        // When more than one week is shown, the second row decides the month.
        val monthOwnerWeek = firstWeek + if (count > 1) 1 else 0
        val monthLabel = calendarMonthLabel(calendarDayWindow(7, (monthOwnerWeek - 10000) * 7), 3, locale)
        if (monthLabel != activeMonthLabel.value) activeMonthLabel.value = monthLabel
        onMonthChange(monthLabel)
    }
}
