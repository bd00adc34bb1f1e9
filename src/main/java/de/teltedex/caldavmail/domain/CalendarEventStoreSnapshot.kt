/*
 * Bundles the calendar event store's state in one value: event records, calendar definitions and
 * tombstones, original sources with their conflicts and authoritative scopes, cloud formats keyed
 * by string, and a sync revision.
 */
package de.teltedex.caldavmail.domain

/**
 * Every property has a default, so CalendarEventStoreSnapshot() is an empty store at revision 0
 * with neither the core nor the calendar catalog initialized; copy() can then change single
 * properties.
 */
data class CalendarEventStoreSnapshot(
    val syncRevision: Long = 0L,
    val records: List<StoredCalendarEvent> = emptyList(),
    val cloudUserId: String = "",
    val coreInitialized: Boolean = false,
    val calendars: List<MorgaCalendarDefinition> = emptyList(),
    val calendarCatalogInitialized: Boolean = false,
    val originalSources: List<CalendarOriginalSource> = emptyList(),
    val cloudRecordFormats: Map<String, CalendarCloudRecordFormat> = emptyMap(),
    val cloudSourceFormats: Map<String, CalendarCloudRecordFormat> = emptyMap(),
    val originalSourceConflicts: List<CalendarOriginalSourceConflict> = emptyList(),
    val authoritativeOriginalSourceScopes: Set<String> = emptySet(),
    val calendarTombstones: List<MorgaCalendarDefinition> = emptyList(),
)
