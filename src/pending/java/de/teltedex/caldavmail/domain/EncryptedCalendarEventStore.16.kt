package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class EncryptedCalendarEventStore : CalendarEventStore {
    /**
     * Serializes each read-modify-write so concurrent edits cannot overwrite one another.
     */
    private val mutex = Mutex()

    override suspend fun editLocalGridOccurrence(
        expected: CalendarEvent,
        proposal: CalendarEvent?,
        cloudEligible: Boolean
    ): CalendarEvent? = mutex.withLock {
        // Team calendars fail with IllegalArgumentException, not a grid conflict.
        require(isGridEditableOccurrence(expected) && !expected.calendarId.startsWith("team-calendar:"))
        val sourceId = expected.calendarId
        val snapshot = read()
        val range = gridOccurrenceWindow(expected)
        val current = snapshot.eventsInRange(
            setOf(sourceId),
            range.first,
            range.last
        ).singleOrNull {
            // The occurrence must be unique by uid and recurrenceId and still have the schedule
            // the caller saw; otherwise the caller's view is stale.
            it.uid == expected.uid &&
                it.recurrenceId == expected.recurrenceId &&
                isGridEditableOccurrence(it)
        }?.takeIf { sameGridSchedule(it, expected) } ?: throw CalendarGridConflict()
        val seriesUid = calendarBaseUid(current)
        // An unresolved conflict on the series master (null recurrenceId) or on this same
        // occurrence blocks the edit.
        val hasConflict = snapshot.records.any { record ->
            record.sourceId == sourceId &&
                record.conflict != null &&
                calendarBaseUid(record.event) == seriesUid &&
                (record.event.recurrenceId == null || record.event.recurrenceId == current.recurrenceId)
        }
        if (hasConflict) throw CalendarGridConflict()
        // A missing proposal keeps the current times; the edit always bumps the sequence.
        val edited = current.copy(
            startEpochMillis = proposal?.startEpochMillis ?: current.startEpochMillis,
            endEpochMillis = proposal?.endEpochMillis ?: current.endEpochMillis,
            sequence = current.sequence + 1,
            recurrenceRule = null,
            etag = ""
        )
        // A null proposal removes the occurrence instead of rewriting it.
        if (proposal == null) {
            val updated = withoutEvent(snapshot, sourceId, current, cloudEligible)
            write(updated)
            edited
        } else {
            // Zero-length events pass; an end before the start is rejected.
            require(edited.endEpochMillis >= edited.startEpochMillis)
            upsertLocked(
                current = snapshot,
                sourceId = sourceId,
                sourceName = current.sourceName,
                event = edited,
                cloudEligible = cloudEligible,
                requireExpectedSequence = true
            )
        }
    }

    override suspend fun moveLocalSeries(
        original: CalendarEvent,
        edited: CalendarEvent,
        cloudEligible: Boolean
    ): CalendarEvent? =
        moveLocalFamily(original, edited, cloudEligible, series = true)

    override suspend fun moveLocalEvent(
        original: CalendarEvent,
        edited: CalendarEvent,
        cloudEligible: Boolean
    ): CalendarEvent? =
        moveLocalFamily(original, edited, cloudEligible, series = false)

}
