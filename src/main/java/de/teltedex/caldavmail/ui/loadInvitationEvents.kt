/*
 * Builds a ready preview from the event store: events visible in the window for the selected
 * calendars, plus stored copies of the invited event.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.calendarBaseUid

internal suspend fun loadInvitationEvents(
    store: CalendarEventStore,
    selected: Set<String>,
    window: CalendarWindow,
    uid: String,
): InvitationPreviewData {
    val visible = store.load(selected, window.fromEpochMillis, window.toEpochMillis, false)
    val snapshot = store.snapshot()
    // A record matches when it is not deleted and its event's base uid equals the given uid.
    val stored = snapshot.records
        .filter { !it.deleted && calendarBaseUid(it.event) == uid }
        .map { it.event }
    return InvitationPreviewData(
        events = visible,
        ready = true,
        failed = false,
        stored = stored,
    )
}
