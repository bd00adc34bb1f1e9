package de.teltedex.caldavmail.domain

import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@StabilityInferred(parameters = 0)
class EncryptedCalendarEventStore(
    private val originals: CalendarOriginalDocuments,
) : CalendarEventStore {
    /**
     * One lock spans read and write, so concurrent signals cannot overwrite each other's records.
     */
    private val mutex = Mutex()

    override suspend fun applyToUnstoredLocalOccurrence(
        ownEmail: String,
        signal: CalendarMailSignal,
        cloudEligible: Boolean,
    ): Boolean = mutex.withLock {
        // Without a recurrence ID no occurrence can match, so nothing is read.
        if (signal.recurrenceId.isBlank()) return@withLock false
        val snapshot = read()
        val changes = snapshot.unstoredLocalOccurrences(
            signal.uid,
            signal.organizer,
            signal.recurrenceId,
            signal.timeZoneId,
        ).mapNotNull { occurrence ->
            val updated = applyCalendarSignal(ownEmail, occurrence, signal)
            // An occurrence the signal leaves unchanged gets no new record.
            if (updated == occurrence) return@mapNotNull null
            StoredCalendarEvent(
                id = newCalendarRecordId(),
                sourceId = occurrence.calendarId,
                event = updated,
                cloudEligible = cloudEligible,
                modifiedAt = currentMorgaEpochMillis(),
            )
        }
        if (changes.isEmpty()) return@withLock false
        // Gehört die Ausnahme zu einer eindeutigen lokalen Originalserie, wird auch ihr Original angelegt.
        val updatedSnapshot = changes.fold(snapshot) { current, record ->
            val withEvent = current.copy(records = current.records + record)
            val masters = withEvent.records.filter { candidate ->
                !candidate.deleted &&
                    candidate.sourceId == record.sourceId &&
                    candidate.event.uid == calendarBaseUid(record.event) &&
                    candidate.event.isLocalSeriesMaster() &&
                    candidate.original != null
            }
            if (masters.isEmpty()) return@fold withEvent
            // Two or more matching masters throw before the write, so none of the changes are
            // stored.
            require(masters.size == 1) { "Die Originalserie ist nicht eindeutig zugeordnet." }
            // The sender is passed only for REPLY; CANCEL is flagged separately.
            originals.createStoredOriginalOccurrence(
                withEvent,
                record,
                masters.single(),
                signal.sender.takeIf { signal.method == "REPLY" },
                signal.method == "CANCEL",
            )
        }
        write(updatedSnapshot)
        // Always true here, since an empty list returned earlier.
        changes.isNotEmpty()
    }
}
