package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EncryptedCalendarEventStore(
    private val originals: CalendarOriginalDocuments,
) : CalendarEventStore {
    /**
     * Every read, compare and write runs under this lock, so two callers can't both pass the
     * expected-snapshot check and then overwrite each other.
     */
    private val mutex = Mutex()

    override suspend fun resolveOriginalSourceConflict(
        expected: CalendarEventStoreSnapshot,
        conflict: CalendarOriginalSourceConflict,
        useRemote: Boolean,
    ): Unit = mutex.withLock {
        val current = read()
        // The caller must pass the snapshot it resolved against. If the store changed or the
        // conflict is already gone, the call throws instead of resolving stale state.
        if (current != expected || !current.originalSourceConflicts.contains(conflict)) {
            throw CalendarConflictChanged()
        }
        val scopes = conflict.view.originalScopes
        val merged = resolveOriginalSourceCohort(current, conflict, useRemote, currentMorgaEpochMillis())
        // Keeping the local side re-binds the active original sources to the conflict's scopes.
        val resolved = if (useRemote) merged else normalizeActiveOriginalSources(originals, merged, scopes)
        // Tombstoned calendars that are present again in the resolved snapshot.
        val revivedCalendarIds = current.calendarTombstones
            .map { it.id }
            .filter { id -> resolved.calendars.any { it.id == id } }
            .toSet()
        write(
            resolved,
            false,
            scopes,
            revivedCalendarIds,
            setOf(conflict),
        )
    }

    /** Adopts the authoritative original-source bindings for the given scopes. */
    internal suspend fun adoptOriginalSourceIndex(
        expected: CalendarEventStoreSnapshot,
        scopes: Set<String>,
        bindings: List<CalendarOriginalSource>,
    ) = mutex.withLock {
        val current = read()
        if (current != expected) {
            throw CalendarConflictChanged()
        }
        val snapshot = withAuthoritativeOriginalSources(current, scopes, bindings)
        // Skips the write when the bindings already match.
        if (snapshot != current) {
            write(
                snapshot,
                advancedAccounts = scopes,
            )
        }
    }

}
