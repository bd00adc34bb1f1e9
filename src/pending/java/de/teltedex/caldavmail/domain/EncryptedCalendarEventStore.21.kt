package de.teltedex.caldavmail.domain

import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@StabilityInferred(parameters = 0)
class EncryptedCalendarEventStore : CalendarEventStore {
    private val mutex = Mutex()

    override suspend fun applyMailSignal(
        ownEmail: String,
        event: CalendarEvent,
        signal: CalendarMailSignal,
        cloudEligible: Boolean,
    ): CalendarEvent = mutex.withLock {
        val current = read()
        val index = calendarEventUpsertIndex(current.records, event.calendarId, event)
        val currentRecord = current.records.getOrNull(index)
        // A record already marked deleted is returned as stored, so a mail signal never revives
        // it.
        if (currentRecord?.deleted == true) {
            return@withLock currentRecord.event
        }
        val existing = currentRecord?.event
        // Only CalDAV-origin events are merged with the incoming copy; other stored events ignore
        // the incoming fields.
        val currentEvent = if (existing?.origin == CalendarEventOrigin.CALDAV) {
            mergeCalendarEventFromSource(existing, event)
        } else {
            existing ?: event
        }
        val updated = applyCalendarSignal(ownEmail, currentEvent, signal)
        // An unchanged result returns without writing, so versions and dirty flags stay as they
        // are.
        if (updated == currentEvent) return@withLock currentEvent
        // Throws when the record holds both an original and a conflict; the signal is applied only
        // once that conflict is resolved.
        require(currentRecord == null || currentRecord.original == null || currentRecord.conflict == null) {
            "Bitte den Kalenderkonflikt vor der Antwortübernahme auflösen."
        }
        upsertLocked(
            current = current,
            sourceId = updated.calendarId,
            profileName = updated.sourceName,
            incoming = updated,
            cloudEligible = cloudEligible,
            false,
            cancelledBy = signal.sender.takeIf { signal.method == "REPLY" },
            cancel = signal.method == "CANCEL",
        )
    }


    private fun CalendarEventStoreSnapshot.unstoredLocalOccurrences(
        uid: String,
        organizer: String,
        recurrenceId: String,
        sourceTimeZoneId: String,
        includeCancelled: Boolean = false,
    ): List<CalendarEvent> {
        if (recurrenceId.isBlank()) return emptyList()
        val masters = records.filter { candidateRecord ->
            val candidate = candidateRecord.event
            !candidateRecord.deleted &&
                isLocalSeriesMaster(candidate) &&
                (includeCancelled || candidate.cancellation == null) &&
                candidate.uid == uid &&
                candidate.organizer.equals(organizer, ignoreCase = true)
        }
        if (masters.isEmpty()) return emptyList()
        val around = calendarRecurrenceEpoch(recurrenceId, sourceTimeZoneId)
        // Expand two days on either side of the recurrence instant.
        val margin = 172_800_000L
        // A master yields an occurrence only when its source stores no record matching this
        // recurrence; the result has its cancellation cleared.
        return masters.mapNotNull { candidateRecord ->
            records
                .any { stored ->
                    stored.sourceId == candidateRecord.sourceId &&
                        calendarEventMatches(
                            stored.event,
                            uid,
                            organizer,
                            recurrenceId,
                            sourceTimeZoneId,
                        )
                }
                .takeUnless { it }
                ?.let {
                    expandLocalSeries(
                        candidateRecord.event,
                        emptyList(),
                        around - margin,
                        around + margin,
                    ).firstOrNull { occurrence ->
                        calendarEventMatches(
                            occurrence,
                            uid,
                            organizer,
                            recurrenceId,
                            sourceTimeZoneId,
                        )
                    }
                }
                ?.copy(cancellation = null)
        }
    }

    override suspend fun applyRemote(record: StoredCalendarEvent) {
        receiveCloud(
            id = record.recordId,
            remote = CollectionRemote(
                revision = record.remoteRevision,
                payload = if (record.deleted) "" else CalendarEventStoreCodec.encodeRecord(record),
                deleted = record.deleted,
                resources = if (record.original == null) 1 else 2,
            ),
        )
    }

    override suspend fun queueLocalCalendarsForSync(userId: String) {
        mutex.withLock {
            require(userId.isNotBlank())
            val current = read()
            // An empty cloudUserId means the store is unbound; the first user queued binds it.
            require(current.cloudUserId.isEmpty() || current.cloudUserId == userId) {
                "Der Kalenderspeicher ist bereits einem anderen MOrga-Benutzer zugeordnet."
            }
            // Only live, clean local events with remoteRevision 0 are marked dirty and get a new
            // localVersion.
            val records = current.records.map { record ->
                if (
                    record.event.origin == CalendarEventOrigin.MORGA_LOCAL &&
                    !record.deleted &&
                    !record.dirty &&
                    record.remoteRevision == 0L
                ) {
                    record.copy(dirty = true, localVersion = record.localVersion + 1)
                } else {
                    record
                }
            }
            // When no record changed, nothing is written, so cloudUserId stays unbound.
            if (records != current.records) {
                write(current.copy(records = records, cloudUserId = userId))
            }
        }
    }

}
