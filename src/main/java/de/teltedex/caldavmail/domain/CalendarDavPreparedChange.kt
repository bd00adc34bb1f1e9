/*
 * Pairs an event store snapshot with the ids of the records it changed.
 */
package de.teltedex.caldavmail.domain

internal data class CalendarDavPreparedChange(
    val snapshot: CalendarEventStoreSnapshot,
    val changedRecordIds: Set<String>,
)
