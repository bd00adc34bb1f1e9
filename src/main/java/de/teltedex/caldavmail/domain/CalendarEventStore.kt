/*
 * Declares the local calendar store's operations as suspend functions, so they must be called from
 * coroutines; only changes is a plain property. Edits of local events take the event the caller
 * expects as well as the edit, and several functions return a nullable event that callers must
 * handle. Store-changing calls take a cloudEligible flag, and imports also take a nullable cloud
 * user id. Refresh calls get their data from suspend lambdas the caller passes in.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.flow.StateFlow

/**
 * The local calendar store: events of every calendar source, the MOrga calendars and their cloud
 * sync state. [changes] counts the writes, so views reload when it moves on.
 */
interface CalendarEventStore {
    /**
     * A StateFlow always holds a current value, so a new collector gets the latest count at once
     * and then later ones.
     */
    val changes: StateFlow<Long>

    suspend fun snapshot(): CalendarEventStoreSnapshot

    suspend fun exportCalendarFile(sourceId: String): CalendarFileExport

    /**
     * The sources come as a set, so a repeated id counts once; the window is given as two
     * epoch-millisecond bounds.
     */
    suspend fun load(
        sourceIds: Set<String>,
        fromEpochMillis: Long,
        toEpochMillis: Long,
        includeDeclined: Boolean,
    ): List<CalendarEvent>

    suspend fun confirmCalDavSeriesMove(sourceId: String, targetId: String, resourceId: String)

    /**
     * Deletion is a separate flag here, while the device variant below uses a nullable saved event
     * instead.
     */
    suspend fun confirmCalDavGridOccurrence(
        expected: CalendarEvent,
        saved: CalendarEvent,
        deleted: Boolean,
    )

    suspend fun confirmDeviceGridOccurrence(
        expected: CalendarEvent,
        saved: CalendarEvent?,
        cloudEligible: Boolean,
    )

    suspend fun upsert(
        sourceId: String,
        sourceName: String,
        event: CalendarEvent,
        cloudEligible: Boolean,
        replaceAttachments: Boolean,
    ): CalendarEvent

    suspend fun receiveLocalInvitation(
        calendar: String,
        participant: String,
        answer: InvitationAnswer,
        sourceId: String,
    ): CalendarEvent

    suspend fun updateLocalParticipation(
        expected: CalendarEvent,
        participant: String,
        answer: InvitationAnswer,
    ): CalendarEvent

    /**
     * Both the proposal and the result may be null, so callers must handle either case.
     */
    suspend fun editLocalGridOccurrence(
        expected: CalendarEvent,
        proposal: CalendarEvent?,
        cloudEligible: Boolean
    ): CalendarEvent?

    suspend fun moveLocalSeries(
        original: CalendarEvent,
        edited: CalendarEvent,
        cloudEligible: Boolean
    ): CalendarEvent?

    suspend fun moveLocalEvent(
        original: CalendarEvent,
        edited: CalendarEvent,
        cloudEligible: Boolean
    ): CalendarEvent?

    suspend fun delete(sourceId: String, event: CalendarEvent, cloudEligible: Boolean)

    suspend fun removeLocalCancelled(
        ownEmail: String,
        invitation: CalendarInvitationDetails,
        cloudEligible: Boolean
    ): Boolean

    suspend fun knownSources(): List<CalendarCollection>

    suspend fun createMorgaCalendar(name: String): MorgaCalendarDefinition

    suspend fun applyToUnstoredLocalOccurrence(
        ownEmail: String,
        signal: CalendarMailSignal,
        cloudEligible: Boolean,
    ): Boolean

    suspend fun applyMailSignal(
        ownEmail: String,
        event: CalendarEvent,
        signal: CalendarMailSignal,
        cloudEligible: Boolean,
    ): CalendarEvent

    suspend fun applyRemote(record: StoredCalendarEvent)

    suspend fun queueLocalCalendarsForSync(userId: String)

    /**
     * syncedDeviceSources is nullable, so null and an empty set are two distinct values a caller
     * can pass.
     */
    suspend fun synchronizeCloud(
        userId: String,
        transport: CollectionTransport,
        syncedDeviceSources: Set<String>?,
        ensureDefaultCalendar: Boolean,
    ): CollectionSyncResult

    /**
     * expected is a whole store snapshot of the type snapshot() returns, not a single event.
     */
    suspend fun resolveOriginalSourceConflict(
        expected: CalendarEventStoreSnapshot,
        conflict: CalendarOriginalSourceConflict,
        useRemote: Boolean,
    ): Unit

    suspend fun resolveCloudConflict(record: StoredCalendarEvent, useRemote: Boolean)

    suspend fun renameMorgaCalendar(sourceId: String, name: String)

    suspend fun importOriginalCalendarFile(
        text: String,
        cloudEligible: Boolean,
        targetSourceId: String,
        cloudUserId: String?,
        expectedUid: String,
    ): CalendarImportResult

    suspend fun importLocalEvents(
        events: List<CalendarEvent>,
        cloudEligible: Boolean,
        targetSourceId: String,
        cloudUserId: String?,
    ): CalendarImportResult

    suspend fun replaceMailCalendarFile(
        text: String,
        expectedUid: String,
        expected: List<StoredCalendarEvent>,
        targetSourceId: String,
        cloudEligible: Boolean,
        cloudUserId: String?,
    ): CalendarImportResult

    suspend fun replaceSource(
        sourceId: String,
        sourceName: String,
        events: List<CalendarEvent>,
        fromEpochMillis: Long,
        toEpochMillis: Long,
        cloudEligible: Boolean
    )

    suspend fun confirmMailCalendarImport(
        sourceId: String,
        sourceName: String,
        uid: String,
        events: List<CalendarEvent>
    )

    /**
     * load is a suspend function, so it may suspend inside this call; its nullable result lets it
     * report no data apart from an empty list.
     */
    suspend fun refreshCalDavSource(
        sourceId: String,
        sourceName: String,
        from: Long,
        to: Long,
        load: suspend () -> List<CalendarEvent>?
    )

    /**
     * refreshAllowed is a separate suspend check passed alongside the loader.
     */
    suspend fun refreshCalDavOccurrence(
        expected: CalendarEvent,
        refreshAllowed: suspend () -> Boolean,
        load: suspend () -> CalendarEvent?,
    ): CalendarEvent?

    suspend fun refreshDeviceSource(
        sourceId: String,
        sourceName: String,
        from: Long,
        to: Long,
        cloudEligible: Boolean,
        load: suspend () -> List<CalendarEvent>?,
    )
}
