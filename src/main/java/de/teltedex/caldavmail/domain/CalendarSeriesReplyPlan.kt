/*
 * Holds whether a series reply needs an end date, plus its occurrences.
 */
package de.teltedex.caldavmail.domain

data class CalendarSeriesReplyPlan(
    val needsEndDate: Boolean,
    val occurrences: List<CalendarEvent>,
)
