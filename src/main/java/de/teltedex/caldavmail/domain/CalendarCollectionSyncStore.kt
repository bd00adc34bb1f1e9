/*
 * Adapts an EncryptedCalendarEventStore to the collection sync interfaces. Incoming and
 * acknowledged records are routed by their type string to either the event handlers or the
 * calendar-definition handlers. A snapshot combines the event store's snapshot with the optional
 * set of synced device sources. Page receipt forwards the starting cursor as the expected cursor,
 * and the replay variant also allows replay.
 */
package de.teltedex.caldavmail.domain

internal class CalendarCollectionSyncStore(
    private val events: EncryptedCalendarEventStore,
    private val syncedDeviceSources: Set<String>?,
) : ReplayableCollectionStreamStore, AtomicCollectionAcknowledgementStore {
    override suspend fun snapshot(): CollectionSnapshot =
        calendarCollectionSnapshot(events.snapshot(), syncedDeviceSources)

    override suspend fun receive(type: String, id: String, remote: CollectionRemote) {
        // Only "calendar.event" and "calendar.source" are accepted here and in acknowledge. Any
        // other type throws IllegalStateException through error(), so a new record type needs a
        // branch in both methods.
        when (type) {
            "calendar.event" -> events.receiveCloud(id, remote)
            "calendar.source" -> events.receiveCalendarDefinition(id, remote)
            else -> error("Unbekannter Kalenderdatensatz.")
        }
    }

    override suspend fun acknowledge(sent: CollectionRecord, revision: Long) {
        when (sent.type) {
            "calendar.event" -> events.acknowledgeCloud(sent, revision)
            "calendar.source" -> events.acknowledgeCalendarDefinition(sent, revision)
            else -> error("Unbekannter Kalenderdatensatz.")
        }
    }

    override suspend fun advance(cursor: Long) = events.advanceCloud(cursor)

    /**
     * fromCursor becomes expectedCursor and cursor is the new position, so the argument order
     * differs from receiveCloudPage's.
     */
    override suspend fun receiveStream(
        records: List<CollectionPageRecord>,
        fromCursor: Long,
        cursor: Long,
    ) = events.receiveCloudPage(records, cursor, expectedCursor = fromCursor)

    override suspend fun receiveReplayedStream(
        records: List<CollectionPageRecord>,
        expectedCursor: Long,
        cursor: Long,
    ) = events.receiveCloudPage(records, cursor, expectedCursor = expectedCursor, allowReplay = true)

    override suspend fun acknowledgeBatch(records: List<Pair<CollectionRecord, Long>>) =
        events.acknowledgeCloudBatch(records)
}
