/*
 * Wraps refreshGridEvents in a suspend callback that takes the calendar option to refresh. The
 * scope, event store, selection, preload window and preferences are bound up front, along with the
 * shared events, revision and error holders.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.MorgaCloudController

import kotlinx.coroutines.CoroutineScope

/**
 * selectedIds, preloadWindow and canvasDayPreload stay fixed for the lifetime of the callback.
 * events, eventsRevision and loadError are live holders whose contents can differ between calls.
 */
internal fun refreshGridEventsHandler(
    scope: CoroutineScope,
    eventStore: CalendarEventStore,
    canvasDayPreload: Boolean,
    calendarI18n: MorgaI18n,
    selectedIds: Set<String>,
    preloadWindow: CalendarWindow,
    events: MutableState<List<CalendarEvent>>,
    eventsRevision: MutableState<Long>,
    loadError: MutableState<String>,
    preferences: MailPreferences,
    cloudController: MorgaCloudController,
): suspend (AccountCalendarOption) -> Unit = { option ->
    refreshGridEvents(
        scope = scope,
        eventStore = eventStore,
        canvasDayPreload = canvasDayPreload,
        calendarI18n = calendarI18n,
        selectedIds = selectedIds,
        preloadWindow = preloadWindow,
        events = events,
        eventsRevision = eventsRevision,
        loadError = loadError,
        preferences = preferences,
        cloudController = cloudController,
        option = option,
    )
}
