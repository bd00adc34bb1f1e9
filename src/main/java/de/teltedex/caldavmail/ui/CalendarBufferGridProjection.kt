/*
 * Holds grid events with a map from events to their original events.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent

data class CalendarBufferGridProjection(
    val events: List<CalendarEvent>,
    val originals: Map<CalendarEvent, CalendarEvent>,
)
