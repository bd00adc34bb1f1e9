/*
 * Pairs a calendar component and event with an optional stored event.
 */
package de.teltedex.caldavmail.domain

internal data class OriginalRequestTarget(
    val component: CalendarOriginalComponent,
    val event: CalendarEvent,
    val stored: StoredCalendarEvent?
)
