package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EncryptedCalendarEventStore(
    private val originals: CalendarOriginalDocuments,
) : CalendarEventStore {
    /**
     * Serializes the read-modify-write cycle so two concurrent imports cannot read the same
     * snapshot and overwrite each other's changes.
     */
    private val mutex = Mutex()

    // Replaces a calendar file imported from mail while holding the store's lock;
    // the snapshot is only written back when the import changed it.
    override suspend fun replaceMailCalendarFile(
        text: String,
        expectedUid: String,
        expected: List<StoredCalendarEvent>,
        targetSourceId: String,
        cloudEligible: Boolean,
        cloudUserId: String?,
    ): CalendarImportResult = mutex.withLock {
        val current = read()
        val result = replaceMailCalendarFile(
            originals,
            current,
            text,
            expectedUid,
            expected,
            targetSourceId,
            cloudEligible,
            cloudUserId,
        )
        // Compared with equals, so an import that leaves the snapshot equal causes no write.
        if (result.snapshot != current) write(result.snapshot)
        result.result
    }
}
