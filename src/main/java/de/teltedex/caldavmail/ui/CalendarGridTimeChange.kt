package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent

/** Ausstehende Zeitänderung eines Termins im Kalenderraster. */
data class CalendarGridTimeChange(
    val original: CalendarEvent,
    val proposed: CalendarEvent = original,
)
