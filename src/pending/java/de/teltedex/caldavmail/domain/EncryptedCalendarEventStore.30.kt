package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EncryptedCalendarEventStore internal constructor(
    private val originals: CalendarOriginalDocuments,
    private val mutex: Mutex = Mutex()
) : CalendarEventStore {

    internal suspend fun copyScopedFamily(
        expected: CalendarEventStoreSnapshot,
        sourceId: String,
        raw: String,
        interpretationTimeZone: String,
        newUid: String = newCalendarRecordId()
    ): MorgaDavCopyResult = mutex.withLock {
        val current = read()
        // The caller's snapshot must still match the stored one; if anything changed since it was
        // taken, the copy aborts before writing.
        require(current == expected) {
            "Die lokalen Kalenderfassungen wurden inzwischen geändert. Bitte erneut vergleichen."
        }
        val target = calendarCopyTarget(current, sourceId)
            ?: throw IllegalArgumentException("Der Zielkalender ist nicht mehr verfügbar.")
        // An empty zone falls back to the default before normalizing.
        val timeZone = normalizeCalendarOriginalTimeZone(
            interpretationTimeZone.ifEmpty { calendarOriginalDefaultTimeZone() }
        )
        val copied = copyCalendarOriginalFamily(raw, newUid, timeZone)
        val imported = prepareOriginalImport(
            originals, current, copied, true, sourceId, current.cloudUserId, newUid, timeZone
        )
        // The copy must land as new events only, without duplicates or conflicts.
        require(imported.result.imported > 0 && imported.result.duplicates == 0 && imported.result.conflicts == 0)
        // Reached only after every check passed, so a rejected copy leaves the store unchanged.
        write(imported.snapshot)
        MorgaDavCopyResult(target, imported.result.imported)
    }

    internal suspend fun acknowledgeCloud(
        sent: CollectionRecord,
        revision: Long
    ) = mutex.withLock {
        val current = read()
        val updated = acknowledgeCalendarCloudEvent(current, sent, revision)
        // Writes only when the acknowledgement changed something.
        if (updated != current) write(updated, false)
    }
}
