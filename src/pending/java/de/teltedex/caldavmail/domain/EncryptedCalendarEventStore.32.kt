package de.teltedex.caldavmail.domain

import kotlinx.coroutines.flow.MutableStateFlow

class EncryptedCalendarEventStore internal constructor(
    private val storage: SecureTextStorage,
    private val originals: CalendarOriginalDocuments,
) : CalendarEventStore {
    private companion object {
        private const val STORAGE_KEY = "calendar-event-store-v1"
    }

    private var lastReadOriginalIds: Set<String>? = null
    val changes = MutableStateFlow(0L)

    private suspend fun write(
        proposed: CalendarEventStoreSnapshot,
        localOriginalChanges: Boolean = true,
        replacingOriginalSourceScopes: Set<String> = emptySet(),
        restoringCalendarSources: Set<String> = emptySet(),
        resolvedOriginalSourceConflicts: Set<CalendarOriginalSourceConflict> = emptySet(),
    ) {
        // Every write starts from the stored snapshot, not the caller's copy, so sources,
        // conflicts, tombstones and cloud formats from the stored snapshot are carried over.
        // Nothing stored starts from an empty snapshot.
        val current = storage.read(STORAGE_KEY)?.let(
            CalendarEventStoreCodec::decodeForRetention
        ) ?: CalendarEventStoreSnapshot()
        // A calendar may be restored only if it is tombstoned now, present in the proposal and no
        // longer tombstoned there. Otherwise this throws before anything is written.
        require(
            restoringCalendarSources.all { calendarId ->
                current.calendarTombstones.any { it.id == calendarId } &&
                    proposed.calendars.any { it.id == calendarId } &&
                    proposed.calendarTombstones.none { it.id == calendarId }
            },
        )
        if (replacingOriginalSourceScopes.isNotEmpty()) {
            require(
                proposed.authoritativeOriginalSourceScopes
                    .containsAll(replacingOriginalSourceScopes),
            )
            proposed.validateOriginalSourceScopes()
        }
        val preserved = proposed
            .retainOriginalSources(current, replacingOriginalSourceScopes)
            .retainOriginalSourceConflicts(current, resolvedOriginalSourceConflicts)
            .retainCalendarTombstones(current, restoringCalendarSources)
            .let {
                if (localOriginalChanges) it.markOriginalSourceEdits(current) else it
            }
            .retainCloudFormats(current)
        // Record ids must be unique after merging. A duplicate throws before storage is touched.
        check(preserved.records.mapTo(HashSet(), StoredCalendarEvent::recordId).size ==
            preserved.records.size)
        // Uses the ids cached by the last successful write, otherwise decodes storage again. Empty
        // when nothing is stored.
        val previousOriginalIds = lastReadOriginalIds ?: storage.read(STORAGE_KEY)?.let {
            CalendarEventStoreCodec.decodeForRetention(it).originalReferenceRecordIds()
        }.orEmpty()
        preserved.requireOriginalRetention(previousOriginalIds)
        originals.validateSnapshot(preserved)
        storage.write(STORAGE_KEY, CalendarEventStoreCodec.encode(preserved))
        // Cached and counted only after storage.write returns, so a failed write leaves both
        // unchanged.
        lastReadOriginalIds = preserved.originalReferenceRecordIds()
        changes.value += 1
    }

    private fun CalendarEvent.hasCalDavIdentity(): Boolean =
        origin == CalendarEventOrigin.CALDAV && uid.isNotBlank()

    // CalDAV events are keyed by uid and recurrence id, joined by a unit separator.
    private fun identity(event: CalendarEvent): String =
        if (event.hasCalDavIdentity()) {
            "${event.uid}\u001f${event.recurrenceId.orEmpty()}"
        } else {
            calendarEventIdentity(event)
        }

    /**
     * Imported copies become local events and drop the organizer name and email.
     */
    private fun CalendarEvent.asImported(target: CalendarFileSource): CalendarEvent =
        copy(
            sourceId = target.id,
            origin = CalendarEventOrigin.MORGA_LOCAL,
            calendarSourceName = target.name,
            organizerName = "",
            organizerEmail = "",
        )

    /**
     * Highest revision known for the record, with each missing one counted as 0. Remote 3,
     * conflict 5 and no cloud format gives 5.
     */
    private fun Map<String, StoredCalendarEvent>.baseline(
        current: CalendarEventStoreSnapshot,
        id: String,
    ): Long = maxOf(
        get(id)?.remoteRevision ?: 0L,
        get(id)?.conflict?.revision ?: 0L,
        current.cloudRecordFormats[id]?.revision ?: 0L,
    )

    private fun StoredCalendarEvent.inSources(sourceIds: Set<String>): Boolean =
        sourceId in sourceIds

    private fun CalendarEvent.hasLocalRecurrenceId(): Boolean =
        origin == CalendarEventOrigin.MORGA_LOCAL && !recurrenceId.isNullOrBlank()

    private fun StoredCalendarEvent.eventOf(): CalendarEvent = event

    private fun CalendarEvent.isLocalCancellation(
        ownEmail: String,
        invitation: CalendarInvitationDetails,
    ): Boolean {
        if (origin != CalendarEventOrigin.MORGA_LOCAL) return false
        return calendarCancellationMatches(ownEmail, this, invitation)
    }
}
