/*
 * Streams the day list's first visible index into the visible-day callback.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.collectLatest

internal suspend fun observeVisibleDay(
    desktop: Boolean,
    bodyDays: LazyListState,
    reportVisibleDay: State<(Int) -> Unit>,
) {
    // Off desktop, the flow emits null while scrolling, which the reporter ignores, so a day is
    // reported only once scrolling stops.
    snapshotFlow { if (desktop || !bodyDays.isScrollInProgress) bodyDays.firstVisibleItemIndex else null }
        .collectLatest { index -> reportVisibleDayIndex(index, reportVisibleDay) }
}
