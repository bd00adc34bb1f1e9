/*
 * Produces a block, shaped for launch, that scrolls the desktop calendar by the range amount with
 * no direction given.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.pager.PagerState

import kotlinx.coroutines.CoroutineScope

/**
 * Passes direction 0 and leaves out animate, so scrollDesktopCalendar's default for animate
 * applies. The CoroutineScope receiver matches what launch expects.
 */
internal fun scrollDesktopByAmount(
    desktopDays: LazyListState,
    rangeKind: CalendarRangeKind,
    rangeAmount: Int,
    pagerState: PagerState,
): suspend CoroutineScope.() -> Unit = {
    scrollDesktopCalendar(
        desktopDays = desktopDays,
        rangeKind = rangeKind,
        rangeAmount = rangeAmount,
        pagerState = pagerState,
        direction = 0,
    )
}
