/*
 * Value type pairing a day index with a nullable hour, compared by value.
 */
package de.teltedex.caldavmail.ui

internal data class CalendarGridSlot(val dayIndex: Int, val hour: Int?)
