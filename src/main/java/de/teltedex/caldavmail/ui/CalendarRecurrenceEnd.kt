/*
 * Three ways a recurrence can end: never, at a date, or after a count.
 */
package de.teltedex.caldavmail.ui

internal enum class CalendarRecurrenceEnd {
    FOREVER,
    UNTIL,
    COUNT,
}
