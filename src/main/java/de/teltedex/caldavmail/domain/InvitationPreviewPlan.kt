/*
 * Holds an invitation event with its occurrences, time window, and series and limited flags.
 */
package de.teltedex.caldavmail.domain

internal data class InvitationPreviewPlan(
    val event: CalendarEvent,
    val occurrences: List<CalendarEvent>,
    val from: Long,
    val to: Long,
    val series: Boolean,
    val limited: Boolean
)
