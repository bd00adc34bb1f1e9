/*
 * Produces a block, shaped for launch, that scrolls the desktop calendar in a given direction
 * without asking for animation.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.pager.PagerState

import kotlinx.coroutines.CoroutineScope

/**
 * Forwards the same arguments as scrollDesktopByDirection but leaves animate at
 * scrollDesktopCalendar's default. Direction, range kind and amount are fixed when the block is
 * created.
 */
internal fun scrollDesktopGridModifier(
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
    )
}
