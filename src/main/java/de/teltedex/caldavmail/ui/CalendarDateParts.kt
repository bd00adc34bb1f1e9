/*
 * Holds a day, month and year as three integers, visible only inside this file.
 */
package de.teltedex.caldavmail.ui

private data class CalendarDateParts(
    val day: Int,
    val month: Int,
    val year: Int,
)
