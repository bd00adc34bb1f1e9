/*
 * Pairs a timed event with its column and the total column count.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent

data class CalendarTimedEventLayout(
    val event: CalendarEvent,
    val column: Int,
    val columnCount: Int,
)
