package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EncryptedCalendarEventStore(
    private val context: Context,
    private val keyStore: LocalSecretKeyStore
) : CalendarEventStore {

    private val originals = CalendarOriginalDocuments(context, keyStore)
    private val mutex = Mutex()

    // Moves a local event family to another local calendar and returns the moved event.
    private suspend fun moveLocalFamily(
        original: CalendarEvent,
        edited: CalendarEvent,
        cloudEligible: Boolean,
        series: Boolean
    ): CalendarEvent = mutex.withLock {
        require(original.origin == CalendarEventOrigin.MORGA_LOCAL && original.uid.isNotBlank())
        require(original.recurrenceId.isNullOrBlank() && isLocalSeriesMaster(original) == series)
        require(edited.origin == CalendarEventOrigin.MORGA_LOCAL && edited.uid == original.uid)
        require(edited.recurrenceId.isNullOrBlank() && edited.calendarId.isNotBlank() && edited.calendarId != original.calendarId)
        val current = read()
        val active = current.records.filterNot { it.deleted }
        val targetRecords = active.filter { it.sourceId == edited.calendarId }
        check(targetRecords.all { it.event.origin == CalendarEventOrigin.MORGA_LOCAL }) {
            "Der Zielkalender ist kein lokaler MOrga-Kalender."
        }
        // The target calendar must not already hold this base UID, or two families would share one
        // series key.
        check(targetRecords.none { it.event.calendarBaseUid() == original.uid }) {
            "Im Zielkalender gibt es bereits einen Termin mit dieser Serienkennung."
        }
        val family = active.filter {
            it.sourceId == original.calendarId && it.event.origin == CalendarEventOrigin.MORGA_LOCAL && it.event.calendarBaseUid() == original.uid
        }
        val master = family.singleOrNull { it.event.recurrenceId.isNullOrBlank() }
        // A stale copy, a family without exactly one master, or a single event that gained
        // exceptions fails here, so a concurrent edit is never overwritten.
        check(master?.event == original && (series || family.size == 1) && family.none { it.conflict != null }) {
            "Der Termin hat sich geändert. Bitte erneut öffnen."
        }
        // Records with a stored original take their own move path, and the master's event is read
        // back from the rebound records.
        if (family.any { it.original != null }) {
            val rebound = moveStoredOriginalFamily(originals, current, family, edited, cloudEligible)
            write(rebound)
            return@withLock rebound.records.single { it.recordId == master!!.recordId }.event
        }
        // Deleted records are left out of the family, so they stay in the old calendar.
        val familyIds = family.mapTo(HashSet()) { it.recordId }
        val persisted = currentMorgaEpochMillis()
        val updated = current.records.map { record ->
            if (record.recordId !in familyIds) return@map record
            // Only the master takes the edited content. Exceptions keep their own data and get
            // only the new calendar ID and source name.
            val movedEvent = (if (record == master) edited else record.event).copy(calendarId = edited.calendarId, sourceName = edited.sourceName)
            record.copy(
                sourceId = edited.calendarId,
                event = movedEvent,
                dirty = record.dirty || cloudEligible,
                updatedAtEpochMillis = persisted,
                localVersion = record.localVersion + 1L
            )
        }
        val next = current.copy(records = updated)
        write(next); return@withLock edited
    }

}
