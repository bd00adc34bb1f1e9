/*
 * Pairs a calendar event with mail delivery settings, which default to a new CalendarMailDelivery.
 */
package de.teltedex.caldavmail.domain

data class CalendarReplyDelivery(
    val event: CalendarEvent,
    val mail: CalendarMailDelivery = CalendarMailDelivery(),
)
