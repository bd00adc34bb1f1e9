/*
 * Collapses the all-day section when its maximum count is three or fewer.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

internal fun collapseAllDayWhenFew(
    allDayMaximum: Int,
    allDayExpanded: MutableState<Boolean>,
) {
    // Larger maximums leave the expanded state unchanged.
    if (allDayMaximum <= 3) allDayExpanded.value = false
}
