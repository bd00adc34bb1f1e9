/*
 * Carries the all-day lane maximum, a selected lane and whether undated events are shown.
 */
package de.teltedex.caldavmail.ui

internal data class CalendarTimeGridLanes(
    val allDayMaximum: Int,
    val selectedLane: Int?,
    val showUndated: Boolean,
)
