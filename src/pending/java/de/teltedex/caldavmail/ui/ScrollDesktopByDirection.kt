/*
 * Produces a block, shaped for launch, that moves the desktop calendar in the given direction with
 * animation.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.pager.PagerState

import kotlinx.coroutines.CoroutineScope

/**
 * This is the only one of the three scroll builders that sets animate = true. The direction is
 * captured when the block is built, so each direction needs its own block.
 */
internal fun scrollDesktopByDirection(
    direction: Int,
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
        direction = direction,
        animate = true,
    )
}
