/*
 * Immutable value grouping the recurrence editor's inputs, compared and copied by value as a data
 * class.
 */
package de.teltedex.caldavmail.ui

internal data class CalendarRecurrenceEditorState(
    val frequency: CalendarRecurrenceFrequency,
    val interval: Int,
    val weekdays: Set<String>,
    val monthlyPattern: CalendarMonthlyPattern,
    val end: CalendarRecurrenceEnd,
    val untilDate: String,
    val count: Int,
)
