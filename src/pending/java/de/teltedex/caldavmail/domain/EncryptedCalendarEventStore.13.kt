package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EncryptedCalendarEventStore(
    private val originals: CalendarOriginalDocuments,
) : CalendarEventStore {
    /**
     * Serialises the whole read-check-write sequence so two invitations cannot interleave between
     * read() and write().
     */
    private val mutex = Mutex()

    override suspend fun receiveLocalInvitation(
        calendar: String,
        participant: String,
        answer: InvitationAnswer,
        sourceId: String,
    ): CalendarEvent = mutex.withLock {
        val current = read()
        val requestUid = calendarOriginalRequestUid(calendar)
        val sourceRecords = current.records.filter { record ->
            !record.deleted &&
                record.sourceId == sourceId &&
                calendarBaseUid(record.event) == requestUid
        }
        val sourceContexts = sourceRecords.mapNotNull { record ->
            record.original?.document?.interpretationTimeZone?.takeIf { it.isNotEmpty() }
        }.distinct()
        // All live records of this series from the source must agree on one non-empty
        // interpretation time zone; an empty one counts as none, and then parsing gets an empty
        // context.
        require(sourceContexts.size <= 1) {
            "Die Originalserie besitzt widersprüchliche Zeitzonenkontexte."
        }
        val sourceContext = sourceContexts.singleOrNull().orEmpty()
        val invitationKeys = inspectGeneratedCalendarExport(calendar, sourceContext)
        // One component goes through the received-request reader; several are parsed as a file,
        // and only the component without a recurrence ID is taken.
        val incoming = if (invitationKeys.size == 1) {
            readReceivedCalendarRequestInContext(calendar, sourceContext)
        } else {
            readCalendarFileInContext(calendar, sourceContext).single { it.recurrenceId.isNullOrBlank() }
        }
        // With several components, exactly one must lack a recurrence ID, otherwise single()
        // throws.
        val exactKey = invitationKeys.singleOrNull() ?: invitationKeys.single { it.recurrenceId.isEmpty() }
        val source = calendarFileSources(current).firstOrNull { it.id == sourceId && it.canImport }
            ?: error("Der verknüpfte MOrga-Kalender ist noch nicht verfügbar.")
        val related = current.records.filter { record ->
            !record.deleted &&
                record.sourceId == sourceId &&
                calendarBaseUid(record.event) == calendarBaseUid(incoming)
        }
        // A master request whose series already has an original-bound master is handled here,
        // before the single-component rule below, so multi-component invitations only pass on this
        // path.
        if (incoming.recurrenceId.isNullOrBlank()) {
            val master = related.singleOrNull { it.original != null && it.event.recurrenceId.isNullOrBlank() }
            if (master != null) {
                val updated = receiveOriginalSeriesRequest(
                    documents = originals,
                    snapshot = current,
                    record = master,
                    vcs = calendar,
                    participant = participant,
                    answer = answer,
                    currentUserIsOrganiser = true,
                )
                // Writes only when the snapshot changed, so a repeated identical invitation causes
                // no write.
                if (updated != current) write(updated)
                return@withLock updated.records.single { it.recordId == master.recordId }.event
            }
        }
        require(invitationKeys.size == 1) {
            "Für die vollständige Einladung fehlt eine eindeutig originalgebundene lokale Serie."
        }
        check(related.all { it.event.organizer.equals(incoming.organizer, ignoreCase = true) }) {
            "Der Termin ist einem anderen Einladenden zugeordnet."
        }
        val localIncoming = incoming.copy(
            calendarSourceId = sourceId,
            origin = CalendarEventOrigin.MORGA_LOCAL,
            sourceName = source.name,
            selfParticipationStatus = answer,
            attendeeStatuses = incoming.attendeeStatuses + (participant to answer),
        )
        val originalMatches = current.records.filter { record ->
            val key = record.original?.component
            record.sourceId == sourceId &&
                key != null &&
                key.uid == exactKey.uid &&
                key.valueType == exactKey.valueType &&
                when {
                    // Two masters match, while a master never matches an occurrence; two
                    // occurrences match by recurrence time, each read in its own time zone.
                    key.recurrenceId.isEmpty() && exactKey.recurrenceId.isEmpty() -> true
                    key.recurrenceId.isEmpty() || exactKey.recurrenceId.isEmpty() -> false
                    else -> calendarRecurrenceMatches(
                        record.event.recurrenceId.orEmpty(),
                        record.event.timeZoneId,
                        incoming.recurrenceId.orEmpty(),
                        incoming.timeZoneId,
                    )
                }
        }
        // Live matches win; deleted ones are used only when no live match exists, so a deleted
        // original is still found.
        val activeOriginalMatches = originalMatches.filterNot { it.deleted }
            .ifEmpty { originalMatches }
        require(activeOriginalMatches.size <= 1) {
            "Das ursprüngliche Terminvorkommen ist nicht eindeutig zugeordnet."
        }
        // getOrNull yields null when the upsert index lies outside the list.
        val existing = activeOriginalMatches.singleOrNull()
            ?: current.records.getOrNull(calendarEventUpsertIndex(current.records, sourceId, localIncoming))
        val existingVersion = existing?.event ?: related.filter { it.event.recurrenceId.isNullOrBlank() }.also {
            require(it.size <= 1) { "Die zugehörige Terminserie ist nicht eindeutig zugeordnet." }
        }.singleOrNull()?.event
        // An equal sequence passes, so re-delivery of the same version is accepted.
        check(existingVersion == null || existingVersion.sequence <= incoming.sequence) {
            "Im Kalender liegt bereits eine neuere Version dieses Termins."
        }
        if (existing?.original != null) {
            val updated = receiveStoredOriginalRequest(
                documents = originals,
                snapshot = current,
                record = existing,
                vcs = calendar,
                participant = participant,
                answer = answer,
                currentUserIsOrganiser = true,
            )
            if (updated != current) write(updated)
            return@withLock updated.records.single { it.recordId == existing.recordId }.event
        }
        // A new occurrence needs a local series master to attach to.
        if (!localIncoming.recurrenceId.isNullOrBlank() && existing == null) {
            require(related.any { isLocalSeriesMaster(it.event) }) {
                "Die zugehörige Terminserie wurde nicht gefunden."
            }
        }
        if (!localIncoming.recurrenceId.isNullOrBlank()) {
            if (related.any { it.original != null }) {
                // A new occurrence in an original-bound series needs exactly one original-bound
                // master and no stored record for it.
                val masters = related.filter { it.original != null && isLocalSeriesMaster(it.event) }
                require(masters.size == 1 && existing == null) {
                    "Das ursprüngliche Serienvorkommen ist nicht eindeutig zugeordnet."
                }
                val duplicate = current.records.any { record ->
                    record.sourceId == sourceId &&
                        calendarBaseUid(record.event) == exactKey.uid &&
                        !record.event.recurrenceId.isNullOrBlank() &&
                        calendarRecurrenceMatches(
                            record.event.recurrenceId.orEmpty(),
                            record.event.timeZoneId,
                            incoming.recurrenceId.orEmpty(),
                            incoming.timeZoneId,
                        )
                }
                require(!duplicate) { "Für dieses Serienvorkommen liegt bereits eine gespeicherte Fassung vor." }
                val updated = receiveNewOriginalRequest(
                    documents = originals,
                    snapshot = current,
                    master = masters.single(),
                    vcs = calendar,
                    participant = participant,
                    answer = answer,
                    currentUserIsOrganiser = true,
                )
                write(updated)
                // The added record is the only one whose ID was not in the snapshot read earlier.
                val knownIds = current.records.map { it.recordId }.toHashSet()
                return@withLock updated.records.single { it.recordId !in knownIds }.event
            }
        }
        // Fallback for series with no original: a plain local upsert.
        upsertLocked(current, sourceId, source.name, localIncoming, local = true, false)
    }
}
