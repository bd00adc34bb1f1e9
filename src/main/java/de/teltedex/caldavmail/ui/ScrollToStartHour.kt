/*
 * Scrolls the vertical grid to the start hour and records the hour and height it used, so that the
 * next call can tell a zoom from a new start hour.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import kotlin.math.roundToInt

internal suspend fun scrollToStartHour(
    startHour: Int,
    vertical: ScrollState,
    hourHeightPx: Int,
    previousStartHour: MutableIntState,
    previousHourHeightPx: MutableIntState,
) {
    // Same start hour: keep the relative position when only the hour height changed.
    val target = if (
        startHour == previousStartHour.intValue &&
        previousHourHeightPx.intValue > 0
    ) {
        (
            vertical.value.toDouble() /
                previousHourHeightPx.intValue *
                hourHeightPx
            ).roundToInt()
    } else {
        // New start hour or no recorded height: go to the hour's top, e.g. hour 8 at 60 px is 480.
        startHour * hourHeightPx
    }
    // In the zoom case, offset 250 at 100 px per hour becomes 300 at 120 px.
    vertical.scrollTo(target)
    // Stored after scrolling for the next call's comparison.
    previousStartHour.intValue = startHour
    previousHourHeightPx.intValue = hourHeightPx
}
