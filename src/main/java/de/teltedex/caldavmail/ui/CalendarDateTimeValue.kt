/*
 * Pairs a date string with a time string as one value compared by content.
 */
package de.teltedex.caldavmail.ui

data class CalendarDateTimeValue(
    val date: String,
    val time: String,
)
