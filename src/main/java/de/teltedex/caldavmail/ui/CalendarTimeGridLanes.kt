package de.teltedex.caldavmail.ui

/**
 * selectedLane is null when no lane is selected.
 */
private data class CalendarTimeGridLanes(
    val allDayMaximum: Int,
    val selectedLane: Int?,
    val showUndated: Boolean,
)
