/*
 * Pairs a day index and hour with two display labels.
 */
package de.teltedex.caldavmail.ui

data class CalendarEventPresentation(
    val dayIndex: Int,
    val hour: Int,
    val startLabel: String,
    val periodLabel: String
)
