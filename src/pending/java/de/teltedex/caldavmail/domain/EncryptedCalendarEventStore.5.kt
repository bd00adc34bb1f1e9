package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EncryptedCalendarEventStore : CalendarEventStore {

    private val mutex = Mutex()

    // Reads the store under the lock, checks ownership, merges the imported events into the target calendar
    // and reports how many were added.
    override suspend fun importLocalEvents(
        events: List<CalendarEvent>,
        cloudEligible: Boolean,
        targetSourceId: String,
        cloudUserId: String?,
    ): CalendarImportResult = mutex.withLock {
        read().let { current ->
            if (cloudEligible && cloudUserId != null && current.cloudUserId.isNotEmpty() && current.cloudUserId != cloudUserId) {
                throw IllegalArgumentException("Der Kalenderspeicher ist bereits einem anderen MOrga-Benutzer zugeordnet.")
            }
            val target = calendarFileSources(current).firstOrNull { it.id == targetSourceId && it.canImport }
                ?: throw IllegalArgumentException("Der Zielkalender für den Import ist nicht verfügbar.")
            val currentLogical = current.records.filter { it.sourceId == target.id && !it.deleted }.map(transform = { it.event })
            val existing = currentLogical.groupBy { it.uid to it.recurrenceId }.toMutableMap()
            var conflicts = 0
            val timestamp = currentMorgaEpochMillis()
            val added = withCalendarFileCancellations(events, currentLogical).mapNotNull { event ->
                val key = event.uid to event.recurrenceId
                val imported = asImported(target, event)
                val previousSet = existing[key]
                if (previousSet != null) {
                    // Extras are ignored when comparing an import with what is already stored.
                    val comparable = imported.copy(extras = emptyMap())
                    // An existing event counts as a conflict only when it matches the import once
                    // extras are stripped. A same-key event that differs is skipped without being
                    // counted.
                    if (previousSet.any { asImported(target, it).copy(extras = emptyMap()) == comparable }) {
                        conflicts++
                    }
                    null
                } else {
                    // Registering the key makes later events in this batch with the same uid and
                    // recurrenceId get skipped.
                    existing[key] = listOf(imported)
                    StoredCalendarEvent(
                        id = newCalendarRecordId(),
                        sourceId = target.id,
                        event = imported,
                        cloudEligible = cloudEligible,
                        updatedAt = timestamp,
                    )
                }
            }
            // The limit is checked before writing, so an oversized import leaves the store
            // unchanged.
            if (current.records.size + added.size > 100_000) {
                throw IllegalArgumentException("Der Terminspeicher hat seine maximale Größe erreicht.")
            }
            if (added.isNotEmpty()) {
                // Ownership is only assigned by a cloud-eligible import; otherwise the stored
                // owner stays.
                val nextCloudUserId = cloudUserId?.takeIf { cloudEligible } ?: current.cloudUserId
                write(current.copy(records = current.records + added, cloudUserId = nextCloudUserId))
            }
            // For example, 10 events with 6 added and 3 identical give (6, 1, 3).
            CalendarImportResult(added.size, events.size - added.size - conflicts, conflicts)
        }
    }
}
