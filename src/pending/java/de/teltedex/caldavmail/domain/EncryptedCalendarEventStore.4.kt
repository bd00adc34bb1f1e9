package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EncryptedCalendarEventStore(
    private val originals: CalendarOriginalDocuments,
) : CalendarEventStore {
    /**
     * Serializes read, prepare and write so concurrent imports cannot start from the same snapshot
     * and drop each other's changes.
     */
    private val mutex = Mutex()

    // Imports under the lock and only persists when the prepared snapshot differs from the stored one.
    override suspend fun importOriginalCalendarFile(
        text: String,
        cloudEligible: Boolean,
        targetSourceId: String,
        cloudUserId: String?,
        expectedUid: String,
    ): CalendarImportResult = mutex.withLock {
        // Read inside the lock so preparation sees the latest stored snapshot.
        val current = read()
        val imported = originals.prepareOriginalImport(
            current,
            text,
            cloudEligible,
            targetSourceId,
            cloudUserId,
            expectedUid,
        )
        if (imported.snapshot != current) write(imported.snapshot)
        imported.result
    }

}
