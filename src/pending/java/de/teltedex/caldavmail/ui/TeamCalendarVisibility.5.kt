package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventOrigin
import de.teltedex.caldavmail.domain.CalendarEventTimeBuffers
import de.teltedex.caldavmail.domain.CalendarShareTimeBuffers
import de.teltedex.caldavmail.domain.TeamCalendarFeed
import de.teltedex.caldavmail.domain.isDeviceCalendarSource
import de.teltedex.caldavmail.domain.isMorgaLocalCalendarSource

/**
 * Each side resolves to a value only when every default agrees, e.g. befores [15, 15] give 15
 * while [15, 30] or an empty list give null.
 */
fun commonCalendarBufferDefaults(defaults: List<CalendarShareTimeBuffers>): CalendarEventTimeBuffers =
    CalendarEventTimeBuffers(
        beforeMinutes = defaults.map { it.beforeMinutes }.distinct().singleOrNull(),
        afterMinutes = defaults.map { it.afterMinutes }.distinct().singleOrNull(),
    )

// Own calendars with events that lack an explicit before or after buffer and so fall back to the calendar defaults.
fun ownCalendarIdsWithInheritedBuffers(
    calendars: List<TeamCalendarFeed>,
    events: List<CalendarEvent>,
): Set<String> {
    val ownCalendarIds = calendars
        .filter { it.role == "owner" && !it.unverified }
        .mapTo(HashSet()) { it.sourceId }
    return events
        .filter { event ->
            event.cancellation == null &&
                (event.origin == CalendarEventOrigin.CALDAV ||
                    event.calendarId in ownCalendarIds ||
                    isMorgaLocalCalendarSource(event.calendarId) ||
                    isDeviceCalendarSource(event.calendarId)) &&
                (event.teamTimeBuffers?.beforeMinutes == null || event.teamTimeBuffers.afterMinutes == null)
        }
        .mapTo(LinkedHashSet()) { it.calendarId }
}

fun calendarBufferGridProjection(
    calendars: List<TeamCalendarFeed>,
    events: List<CalendarEvent>,
    showOwnBuffers: Boolean,
    ownDefaults: Map<String, CalendarEventTimeBuffers>,
    title: (CalendarEvent) -> String,
): CalendarBufferGridProjection {
    val received = teamCalendarDisplayEvents(calendars, events)
    val own = if (showOwnBuffers) ownCalendarTimeBufferSegments(calendars, events, ownDefaults, title) else emptyMap()
    // Received events are swapped for their display version in place, and own buffer segments are
    // appended after all events.
    val gridEvents = events.map { event -> received[event] ?: event } + own.keys
    // Maps each grid entry back to the event it came from, for both received events and own
    // segments.
    val gridSources = received.entries.associate { (source, grid) -> grid to source } + own
    return CalendarBufferGridProjection(gridEvents, gridSources)
}

fun ownCalendarTimeBufferSegments(
    calendars: List<TeamCalendarFeed>,
    events: List<CalendarEvent>,
    ownDefaults: Map<String, CalendarEventTimeBuffers> = emptyMap(),
    title: (CalendarEvent) -> String,
): Map<CalendarEvent, CalendarEvent> {
    val feedsById = calendars.associateBy { it.sourceId }
    return buildMap {
        for (event in events) {
            if (event.cancellation != null) continue
            // A calendar absent from the feeds still counts as own.
            val feed = feedsById[event.calendarId]
            // Events of known calendars only count as own when the calendar is a verified owned one.
            if (feed != null && (feed.role != "owner" || feed.unverified)) continue
            val explicit = event.teamTimeBuffers ?: CalendarEventTimeBuffers()
            val inherited = ownDefaults[event.calendarId]
            val buffers = explicit.displayInterval(
                event,
                CalendarShareTimeBuffers(inherited?.beforeMinutes ?: 0, inherited?.afterMinutes ?: 0),
            )
            // No buffer on either side means there is nothing to draw.
            if (buffers.startEpochMillis == event.startEpochMillis && buffers.endEpochMillis == event.endEpochMillis) continue
            ownCalendarTimeBufferSegmentsAddSegment(event, title, this, "before", buffers.startEpochMillis, event.startEpochMillis)
            ownCalendarTimeBufferSegmentsAddSegment(event, title, this, "after", event.endEpochMillis, buffers.endEpochMillis)
        }
    }
}
