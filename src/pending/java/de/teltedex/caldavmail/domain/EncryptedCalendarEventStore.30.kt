package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.withLock

// Cloud-sync members of EncryptedCalendarEventStore (jobs 46-48). They need the cloud calendar sync
// (CalendarCollectionSync*, CalendarOriginal* source cohorts), which waits here; they go back into
// EncryptedCalendarEventStore.kt as that compiles.
class EncryptedCalendarEventStore {
    /**
     * Übernimmt einen entfernten Originalquellen-Konflikt unter der Sperre in den gespeicherten Stand, sofern
     * er nicht älter als ein vorhandener Konflikt derselben Quellenmenge ist und alle Revisionsprüfungen besteht.
     */
    internal suspend fun stageOriginalSourceConflict(view: CalendarOriginalRemoteView.Complete, revision: Long): Unit = mutex.withLock {
        // Reading, checking and writing all happen under the one lock, so no other store call can
        // change the state between the checks and the write.
        val current = read()
        val conflict = CalendarOriginalSourceConflict.from(view, revision)
        CalendarRemoteRevisionGuard(current).view(conflict.view())
        val existing = current.originalSourceConflicts.singleOrNull { it.sourceIds == conflict.sourceIds }
        /** Ein älterer Stand wird verworfen, ein gleicher Stand bleibt idempotent. */
        if (existing != null && conflict.remoteRevision < existing.remoteRevision) return
        if (existing != null && conflict.remoteRevision == existing.remoteRevision) {
            require(conflict == existing) {
                "Die entfernte Quellenrevision ist widersprüchlich."
            }
            return
        }
        // A newer revision with otherwise identical content is dropped, so the stored conflict
        // keeps its older revision.
        if (existing != null && conflict.copy(remoteRevision = existing.remoteRevision) == existing) return
        /** Überlappende gespeicherte Konflikte müssen vollständig in der neuen Quellenmenge liegen und dürfen nicht neuer sein. */
        require(current.originalSourceConflicts.filter { it.sourceIds.any(conflict.sourceIds::contains) }.all { candidate ->
            conflict.sourceIds.containsAll(candidate.sourceIds) && revision >= candidate.remoteRevision
        })
        require(revision >= current.syncRevision)
        // Tombstones count too, so a deleted calendar still sets a floor for its source revision.
        // An unknown id gives a floor of 0.
        val calendars = (current.calendars + current.calendarTombstones).associateBy { it.id }
        for ((id, sourceRevision) in view.sourceRevisions) {
            // A stored minimum format version above 2 rejects the whole conflict.
            require(sourceRevision >= maxOf(calendars[id]?.revision ?: 0L, current.cloudSourceFormats[id]?.revision ?: 0L) &&
                (current.cloudSourceFormats[id]?.minimumVersion ?: 1) <= 2)
        }
        val records = current.records.associateBy { it.recordId }
        record@ for (record in conflict.records) {
            val local = records[record.recordId]
            require(record.remoteRevision >= stageOriginalSourceConflictBaseline(records, current, record.recordId) && (current.cloudRecordFormats[record.recordId]?.minimumVersion ?: 1) <= 2)
            /** Ein unveränderter lokaler Stand derselben Revision muss im Original mit dem entfernten übereinstimmen. */
            if (local != null && !local.dirty && local.conflict == null && local.remoteRevision == record.remoteRevision && !local.deleted) {
                require(local.original == record.original && local.sourceId == record.sourceId &&
                    originalProjection(local.event) == originalProjection(record.event))
            }
        }
        conflict@ for (conflict in conflict.deletions) {
            require(conflict.revision >= stageOriginalSourceConflictBaseline(records, current, conflict.id) && (current.cloudRecordFormats[conflict.id]?.minimumVersion ?: 1) <= 2)
        }
        requireSourceMemberCoverage(view, current)
        // Only format-2 sources are checked as a cohort. Without any, no record may carry an
        // original.
        val sources = view.sources.filter { it.formatVersion == 2 }
        if (sources.isNotEmpty()) validateSourceCohort(originals, sources, view.records.filter { it.original != null })
        else require(view.records.all { it.original == null })

        // Only a conflict with exactly the same source set is replaced. Stored conflicts over a
        // subset of the sources stay.
        val next = current.copy(originalSourceConflicts = current.originalSourceConflicts.filterNot {
            it.sourceIds == conflict.sourceIds
        } + conflict)
        write(next, false)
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

    internal suspend fun queueCalendarSourceDeletion(expected: CalendarEventStoreSnapshot, remote: MorgaCalendarDefinition): Unit = mutex.withLock {
        val current = read()
        // Another change may have landed since the caller took its snapshot; throwing here keeps a
        // decision based on stale data from being written.
        if (current != expected) throw CalendarConflictChanged()
        val proposed = current.withCalendarSourceDeletion(remote)
        write(proposed, sourceIds = setOf(remote.sourceId))
    }

    internal suspend fun restoreEmptyCalendarSource(expected: CalendarEventStoreSnapshot, id: String): Unit = mutex.withLock {
        val current = read()
        if (current != expected) throw CalendarConflictChanged()
        val proposed = current.withRestoredEmptyCalendar(id)
        // single throws unless exactly one calendar in the proposed snapshot has this id.
        val changedSourceId = proposed.calendars.single { it.id == id }.sourceId
        write(proposed, sourceIds = setOf(changedSourceId), calendarIds = setOf(id))
    }

    // Applies a scoped calendar update from the cloud under the store's lock and
    // returns the relocations that were blocked.
    internal suspend fun receiveScopedCloud(
        calendarId: String,
        userId: String,
        records: List<CollectionPageRecord>,
        revision: Long,
        remoteChoices: Map<Pair<String, String>, Pair<Long, Long>> = emptyMap(),
        ownPublicationEcho: Boolean = false,
        departures: List<CollectionDeparture> = emptyList(),
        confirmations: List<Pair<CollectionRecord, Long>> = emptyList(),
    ): Set<String> = mutex.withLock {
        // The read sits inside the lock, so no other update can change the snapshot between this
        // read and the write below.
        val previous = read()
        val prepared = originals.prepareScopedCalendarRelocations(
            current = previous,
            calendarId = calendarId,
            accountId = userId,
            cloudRecords = records,
            batchRevision = revision,
            remoteRetained = remoteChoices,
            durablePublicationEcho = ownPublicationEcho,
            authoritativeDepartures = departures,
            sourceConfirmations = confirmations,
        )
        // The write is skipped when nothing changed, but blocked relocations are still returned.
        if (prepared.snapshot != previous) {
            // Calendar ids tombstoned before and present again in the new snapshot are passed on,
            // along with source conflicts that the new snapshot dropped.
            write(
                snapshot = prepared.snapshot,
                refreshCurrentAccountCursor = false,
                replacedScopes = prepared.replacedScopes,
                changedTombstonedCalendarIds = previous.calendarTombstones.map(MorgaCalendarDefinition::id).toSet()
                    .intersect(prepared.snapshot.calendars.map(MorgaCalendarDefinition::id).toSet()),
                prunedCalDavConflicts = previous.originalSourceConflicts.filterNot { conflict ->
                    conflict in prepared.snapshot.originalSourceConflicts
                }.toSet(),
            )
        }
        prepared.blockedRelocations
    }

    internal suspend fun receiveCalendarDefinition(id: String, remote: CollectionRemote) = mutex.withLock {
        val snapshot = read()
        val updated = snapshot.receiveCalendarCloudDefinition(id, remote)
        // Writes only when the remote definition changed the snapshot.
        if (updated != snapshot) write(updated, false)
    }

    internal suspend fun acknowledgeCalendarDefinition(sent: CollectionRecord, revision: Long) = mutex.withLock {
        val snapshot = read()
        val updated = snapshot.acknowledgeCalendarCloudSource(sent, revision)
        if (updated != snapshot) write(updated, false)
    }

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

    internal suspend fun acknowledgeCloudBatch(records: List<Pair<CollectionRecord, Long>>) {
        // The read, modify and write run under the mutex, so concurrent acknowledgements or cursor
        // moves cannot overwrite each other.
        mutex.withLock {
            // A batch may hold each type and id pair only once, so no record is acknowledged
            // twice.
            require(records.map { it.first.type to it.first.id }.distinct().size == records.size)
            // Every acknowledged revision must be newer than the one the record was sent with, and
            // the minimum format version must lie in 1..65535.
            require(records.all { (sent, revision) ->
                setOf("calendar.source", "calendar.event").contains(sent.type) && sent.version > 0L &&
                    sent.minimumFormatVersion in 1 until 65536 && revision > sent.revision
            })
            // An empty batch passes validation and returns without reading storage.
            if (records.isEmpty()) return
            val current = read()
            var updated = current
            for ((sent, revision) in records) {
                updated = when (sent.type) {
                    "calendar.source" -> acknowledgeCalendarCloudSource(updated, sent, revision)
                    "calendar.event" -> acknowledgeCalendarCloudEvent(updated, sent, revision)
                    else -> error("Unbekannter Kalenderdatensatz.")
                }
            }
            // Storage is only rewritten when an acknowledgement changed the snapshot.
            if (updated != current) write(updated, false)
        }
    }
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
            calendarId = sourceId,
            origin = CalendarEventOrigin.MORGA_LOCAL,
            sourceName = source.name,
            participationStatus = answer,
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
            require(related.any { it.event.isLocalSeriesMaster() }) {
                "Die zugehörige Terminserie wurde nicht gefunden."
            }
        }
        if (!localIncoming.recurrenceId.isNullOrBlank()) {
            if (related.any { it.original != null }) {
                // A new occurrence in an original-bound series needs exactly one original-bound
                // master and no stored record for it.
                val masters = related.filter { it.original != null && it.event.isLocalSeriesMaster() }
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
        upsertLocked(current, sourceId, source.name, localIncoming, false, false)
    }

    override suspend fun applyRemote(record: StoredCalendarEvent) {
        receiveCloud(
            id = record.recordId,
            remote = CollectionRemote(
                revision = record.remoteRevision,
                payload = if (record.deleted) "" else CalendarEventStoreCodec.encodeRecord(record),
                deleted = record.deleted,
                resources = if (record.original == null) 1 else 2,
            ),
        )
    }

    /**
     * Binds the local calendar store to the given cloud user, optionally adds the default
     * calendar and then synchronizes the calendar collections through [transport].
     */
    override suspend fun synchronizeCloud(
        userId: String,
        transport: CollectionTransport,
        syncedDeviceSources: Set<String>?,
        ensureDefaultCalendar: Boolean,
    ): CollectionSyncResult = cloudMutex.withLock {
        require(userId.isNotBlank())
        transport.commitLocally {
            mutex.withLock {
                val current = read()
                // An empty cloudUserId means the store is unbound; a store bound to a different
                // user fails here before anything is written or transferred.
                require(current.cloudUserId.isEmpty() || current.cloudUserId == userId) {
                    "Der Kalenderspeicher ist bereits einem anderen MOrga-Benutzer zugeordnet. Es wurden keine Daten übertragen."
                }
                var updated = current
                // Binding or first initialization also resets cloudSyncedAtEpochMillis to 0.
                if (!current.coreInitialized || !current.calendarCatalogInitialized || current.cloudUserId.isEmpty()) {
                    updated = updated.copy(
                        syncRevision = 0L,
                        coreInitialized = true,
                        calendarCatalogInitialized = true,
                        cloudUserId = userId,
                    )
                }
                // The tombstone check keeps a deleted default calendar from being recreated on
                // every sync.
                if (
                    ensureDefaultCalendar &&
                    current.calendars.none { calendar -> calendar.id == "00000000-0000-4000-8000-000000000000" } &&
                    current.calendarTombstones.none { tombstone -> tombstone.id == "00000000-0000-4000-8000-000000000000" }
                ) {
                    updated = updated.copy(
                        calendars = updated.calendars + MorgaCalendarDefinition(
                            id = "00000000-0000-4000-8000-000000000000",
                            name = "MOrga",
                        ),
                    )
                }
                // Skips the write when nothing changed.
                if (updated != current) write(updated)
            }
        }
        // Still runs under cloudMutex, so two cloud syncs never overlap.
        CollectionSynchronizer(
            store = CalendarCollectionSyncStore(this, syncedDeviceSources),
            legacyCoreScopes = setOf("calendar.event", "calendar.source"),
        ).synchronize(transport)
    }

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
