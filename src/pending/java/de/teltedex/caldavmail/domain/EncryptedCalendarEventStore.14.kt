package de.teltedex.caldavmail.domain

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 0)
class EncryptedCalendarEventStore(
    private val originals: CalendarOriginalDocuments,
) : CalendarEventStore {

    private suspend fun upsertLocked(
        current: CalendarEventStoreSnapshot,
        sourceId: String?,
        sourceName: String?,
        event: CalendarEvent,
        cloudEligible: Boolean,
        replaceAttachments: Boolean,
        originalParticipant: String? = null,
        originalCancellation: Boolean = false,
    ): CalendarEvent {
        val stampedEvent = event.copy(sourceId = sourceId, sourceName = sourceName)
        // A result of -1 means no record matches, and getOrNull then yields null.
        val existingIndex = calendarEventUpsertIndex(current.records, sourceId, stampedEvent)
        val existing = current.records.getOrNull(existingIndex)
        val merged = mergeCalendarEventFromSource(existing?.event, stampedEvent)
        val updated = if (replaceAttachments) {
            merged.copy(attachments = stampedEvent.attachments)
        } else {
            merged
        }
        val records = current.records.toMutableList()
        val record = if (existingIndex >= 0) {
            val previous = records[existingIndex]
            // An unchanged, live record keeps its version and timestamp; it is only marked dirty
            // when cloud-eligible and never synced (remoteRevision 0).
            if (previous.event == updated && !previous.deleted) {
                previous.copy(dirty = previous.dirty || cloudEligible && previous.remoteRevision == 0L)
            } else {
                // A changed or previously deleted record is revived and its localVersion is
                // bumped.
                previous.copy(
                    event = updated,
                    dirty = previous.dirty || cloudEligible,
                    deleted = false,
                    updatedAt = currentMorgaEpochMillis(),
                    localVersion = previous.localVersion + 1L,
                )
            }
        } else {
            StoredCalendarEvent(
                recordId = newCalendarRecordId(),
                sourceId = sourceId,
                event = updated,
                dirty = cloudEligible,
                updatedAt = currentMorgaEpochMillis(),
            )
        }
        if (existingIndex >= 0) {
            records[existingIndex] = record
        } else {
            records += record
        }
        val updatedSnapshot = current.copy(records = records)
        // The stored original only needs editing when its projected content has changed.
        val snapshotWithOriginal = if (record.original == null ||
            existing?.event?.let { originalProjection(it) } == originalProjection(updated)
        ) {
            // A new occurrence override gets an original only from exactly one live series master
            // with the same source and base uid. With no match it gets none, and with several it
            // throws before anything is written.
            if (existingIndex < 0 &&
                updated.recurrenceId?.isNotBlank() == true
            ) {
                val matchingSeries = current.records.filter { stored ->
                    !stored.deleted &&
                            stored.sourceId == sourceId &&
                            stored.event.uid == calendarBaseUid(updated) &&
                            isLocalSeriesMaster(stored.event) &&
                            stored.original != null
                }
                when {
                    matchingSeries.isEmpty() -> updatedSnapshot
                    matchingSeries.size != 1 ->
                        throw IllegalArgumentException("Die Originalserie ist nicht eindeutig zugeordnet.")

                    else -> originals.createStoredOriginalOccurrence(
                        updatedSnapshot,
                        record,
                        matchingSeries.single(),
                        originalParticipant,
                        originalCancellation,
                    )
                }
            } else {
                updatedSnapshot
            }
        } else {
            originals.editStoredOriginal(
                updatedSnapshot,
                record,
                originalParticipant,
                ownDeletedOccurrence = originalCancellation,
            )
        }
        write(snapshotWithOriginal)
        // The record is read back from the final snapshot because the originals step may have
        // changed it.
        return snapshotWithOriginal.records.first { it.recordId == record.recordId }.event
    }

}
