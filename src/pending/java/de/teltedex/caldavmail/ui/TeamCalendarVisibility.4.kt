package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.TeamCalendarFeed
import de.teltedex.caldavmail.domain.TeamCalendarGridCommit
import de.teltedex.caldavmail.domain.calendarBaseUid
import de.teltedex.caldavmail.domain.calendarDisplayInterval
import de.teltedex.caldavmail.domain.eventsInRange
import de.teltedex.caldavmail.domain.openedRecordEvent

/**
 * Returns null when the event can no longer be rebuilt: a load error, a missing or unverified
 * calendar, a missing record, or openedRecordEvent throwing.
 */
internal fun TeamCalendarReadState.refreshOpenedEvent(
    previous: CalendarEvent,
    i18n: MorgaI18n,
): CalendarEvent? {
    if (error != null) return null
    if (!loaded) return previous // Keep the opened event until the calendars have loaded.
    val calendar = calendars.firstOrNull { it.sourceId == previous.calendarId && !it.unverified }
        ?: return null
    // An event without a resource id is looked up by its base UID.
    val recordId = previous.resourceId.ifBlank { previous.calendarBaseUid() }
    val record = calendar.records.firstOrNull { it.id == recordId } ?: return null
    val name = teamCalendarName(calendar, i18n)
    return runCatching {
        calendar.openedRecordEvent(
            record = record,
            recurrenceId = previous.recurrenceId,
            calendarName = name,
            busyTitle = i18n.text("team_calendar.busy_block"),
        )
    }.getOrNull()
}


internal fun visibleTeamCalendarEvents(
    calendars: List<TeamCalendarFeed>,
    selectedIds: Set<String>,
    window: CalendarWindow,
    busyLabel: String,
    includeTimeBuffers: Boolean = false,
    calendarName: (TeamCalendarFeed) -> String,
): List<CalendarEvent> = calendars
    .filter { it.isVisible(selectedIds) }
    .flatMap { calendar ->
        calendar.eventsInRange(
            fromMillis = window.fromEpochMillis,
            toMillis = window.toEpochMillis,
            calendarName = calendarName(calendar),
            busyTitle = busyLabel,
            includeTimeBuffers = includeTimeBuffers,
        )
    }

/**
 * Computes the visible team events for the requested window and remembers the result until one of
 * the inputs changes.
 */
@Composable
internal fun rememberVisibleTeamEvents(
    calendars: List<TeamCalendarFeed>,
    selectedIds: Set<String>,
    window: CalendarWindow,
    includeTimeBuffers: Boolean = false,
): Result<List<CalendarEvent>> {
    val i18n = LocalMorgaI18n.current
    // i18n is a key so that a language change recomputes the busy label and the calendar names.
    return remember(calendars, selectedIds, window, i18n, includeTimeBuffers) {
        // Failures while expanding events come back as a failed Result instead of being thrown
        // during composition.
        runCatching {
            visibleTeamCalendarEvents(
                calendars = calendars,
                selectedIds = selectedIds,
                window = window,
                busyLabel = i18n.text("team_calendar.busy_block"),
                includeTimeBuffers = includeTimeBuffers,
                calendarName = { calendar -> teamCalendarName(calendar, i18n) },
            )
        }
    }
}

/**
 * Maps each team event whose display interval differs from its own times to a copy that uses the
 * display interval.
 */
internal fun teamCalendarDisplayEvents(
    calendars: List<TeamCalendarFeed>,
    events: List<CalendarEvent>,
): Map<CalendarEvent, CalendarEvent> {
    // With duplicate source ids, the last calendar wins.
    val calendarsBySource = calendars.associateBy { it.sourceId }
    return buildMap {
        events.forEach { event ->
            val calendar = calendarsBySource[event.calendarId] ?: return@forEach
            val interval = calendar.calendarDisplayInterval(event) ?: return@forEach
            if (
                interval.startEpochMillis != event.startEpochMillis ||
                interval.endEpochMillis != event.endEpochMillis
            ) {
                put(
                    event,
                    event.copy(
                        startEpochMillis = interval.startEpochMillis,
                        endEpochMillis = interval.endEpochMillis,
                    ),
                )
            }
        }
    }
}
