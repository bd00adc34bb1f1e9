/*
 * Bundles a month's heading and weekday labels with its ordered day cells.
 */
package de.teltedex.caldavmail.ui

internal data class CalendarMonthGrid(
    val label: String,
    val year: Int,
    val weekdayLabels: List<String>,
    val days: List<CalendarMonthDay>
)
