/*
 * Orders calendar events by ascending startEpochMillis, with no tiebreak for equal start times.
 */
package de.teltedex.caldavmail.domain

/**
 * Ordnet Termine nach Startzeit.
 */
private class EventStartComparator : Comparator<CalendarEvent> {
    override fun compare(a: CalendarEvent, b: CalendarEvent): Int =
        compareValues(a.startEpochMillis, b.startEpochMillis)
}
