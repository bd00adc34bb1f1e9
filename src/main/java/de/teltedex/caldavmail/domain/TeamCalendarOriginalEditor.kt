/*
 * Edits the original calendar documents and the name of one team calendar through a load, prepare,
 * commit and reload cycle. Each public call takes a checked snapshot and builds a
 * TeamCalendarOriginals over it to read the original state. It works out the proposed records or
 * metadata, has that core prepare a change with `key`, and hands the change to `commit`. It then
 * reloads and requires the stored revisions and key epoch to be at least those in the receipt.
 * Results carry a TeamCalendarFeed built from a snapshot and its original state.
 */
package de.teltedex.caldavmail.domain

class TeamCalendarOriginalEditor(
    private val team: String,
    private val session: MorgaCloudSession,
    private val key: String,
    private val service: MorgaCloudService,
    private val documents: CalendarOriginalDocuments,
    private val load: suspend () -> TeamCalendarOriginalSnapshot,
    private val files: (TeamCalendarOriginalSnapshot) -> MorgaCloudService,
    private val commit: suspend (TeamCalendarOriginalSnapshot, TeamCalendarOriginalPreparation) -> TeamCalendarOriginalWriteReceipt,
    private val guard: suspend () -> Unit
) {
    /**
     * Used as the calendarId of normalized events and as the sourceId of stored records and
     * original sources.
     */
    private val sourceId = "team-calendar:$team"
    /**
     * Built anew for each snapshot because `files` picks the service from that snapshot; `write`
     * calls it twice on `before` and gets two separate instances.
     */
    private fun core(snapshot: TeamCalendarOriginalSnapshot): TeamCalendarOriginals =
        TeamCalendarOriginals(
            service = files(snapshot),
            session = session,
            teamId = team,
            documents = documents,
            guard = guard
        )

    /**
     * `guard` runs both before and after `load`. A snapshot for another team, for a role other
     * than owner or editor, or one that requires rotation fails with IllegalArgumentException.
     */
    private suspend fun snapshot(): TeamCalendarOriginalSnapshot {
        guard()
        val value = load()
        guard()
        require(value.teamId == team && value.role in setOf("owner", "editor") && !value.rotationRequired)
        return value
    }

    /**
     * Lists every non-deleted record except the team's own source record. The record whose id
     * equals `team` supplies `originalSource`, and `single` throws if there are zero or several.
     */
    private fun feed(snapshot: TeamCalendarOriginalSnapshot, state: TeamCalendarOriginalState): TeamCalendarFeed {
        val metadata = service.decodeTeamCalendarMetadata(state.sourceMetadata)
        val originals = state.records.associateBy { it.recordId }
        return TeamCalendarFeed(
            id = team,
            role = snapshot.role,
            name = metadata.name,
            unverified = false,
            records = snapshot.records.filter { it.id != team && !it.deleted }.map {
                // Every listed record needs an entry in the original state; `getValue` throws
                // NoSuchElementException otherwise, and `requireNotNull` throws when details are
                // missing.
                val original = originals.getValue(it.id)
                TeamCalendarPayload(it.id, it.revision, requireNotNull(it.details), it.formatVersion, original.original, original.event)
            },
            ownerId = snapshot.ownerId,
            shareTimeBuffers = snapshot.detailsBuffers ?: CalendarShareTimeBuffers(),
            separate = metadata.separate,
            sourceOrigin = metadata.sourceOrigin,
            originalSource = snapshot.records.single { it.id == team }.details,
            protectedMetadata = snapshot.metadata,
            revision = snapshot.revision
        )
    }

    /**
     * A revision of 0 asks to create the record; any other value must equal the stored remote
     * revision. A null event deletes the selection.
     */
    suspend fun write(
        id: String,
        revision: Long,
        event: CalendarEvent?,
        occurrence: CalendarEvent? = null,
        participant: String? = null,
        confirmCreate: Boolean = false
    ): TeamCalendarOriginalEditResult {
        // The id must be a lowercase UUID with version digit 4 and variant 8, 9, a or b; uppercase
        // hex is rejected.
        require(Regex("[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}").matches(id) && revision >= 0)
        val before = snapshot()
        val originals = core(before)
        val state = originals.readOriginals(before)
        val current = state.records.singleOrNull { it.recordId == id }
        val remote = before.records.singleOrNull { it.id == id }
        // Replays a confirmed create that is already stored with the same original projection and
        // team time buffers. In that case it returns the stored event without preparing or
        // committing anything.
        if (revision == 0L && remote != null && confirmCreate && event != null &&
            current != null &&
            current.event.originalProjection() == event.originalProjection() &&
            current.event.teamTimeBuffers == event.teamTimeBuffers
        ) {
            return TeamCalendarOriginalEditResult(
                id, remote.revision, current.event, feed(before, state), null
            )
        }
        // Optimistic check: a create needs no remote record. An edit needs both the original and
        // the remote record, with the remote revision exactly equal to `revision`.
        check(
            if (revision == 0L) remote == null
            else current != null && remote != null && remote.revision == revision
        ) {
            "Der Teamtermin wurde inzwischen geändert. Bitte erneut laden."
        }
        val originalView = teamOriginalView(team, session.userId, state.records, state.groups)
        // The occurrence wins over the event, which wins over the stored event; this fixes which
        // recurrence, if any, is targeted.
        val selection = occurrence ?: event ?: current?.event
        val selectedRecurrence = selection?.recurrenceId
        val selectedBase = selection?.let { calendarBaseUid(it) }
        val exact = if (current == null || selectedRecurrence == null) current else {
            // A stored series master stands for the whole family; find the matching override instead.
            if (current.event.recurrenceId.isNullOrBlank()) {
                state.records.singleOrNull {
                    calendarBaseUid(it.event) == selectedBase &&
                        !it.event.recurrenceId.isNullOrBlank() &&
                        calendarRecurrenceMatches(
                            it.event.recurrenceId.orEmpty(), it.event.timeZoneId,
                            selectedRecurrence, selection!!.timeZoneId
                        )
                }
            } else current
        }
        // For example, editing one occurrence of a stored series master with no matching override
        // gives `exact` null but `current` set, so a fresh record id is made for the new override.
        val targetId = exact?.recordId ?: if (current != null && !selectedRecurrence.isNullOrBlank()) {
            newCalendarRecordId()
        } else id
        val proposed = if (event != null) {
            require(event.teamOccurrenceOverrides.isEmpty()) {
                "Serienausnahmen müssen über ihre vollständigen Originalkomponenten bearbeitet werden."
            }
            // For a single occurrence the recurrence rule and properties are dropped, so the
            // override does not carry the series definition; etag is cleared and origin is set
            // local.
            val normalized = event.copy(
                uid = calendarBaseUid(event),
                calendarId = sourceId,
                recurrenceRule = event.recurrenceRule.takeIf { selectedRecurrence.isNullOrBlank() },
                origin = CalendarEventOrigin.MORGA_LOCAL,
                resourceId = targetId,
                etag = "",
                recurrenceProperties = event.recurrenceProperties.orEmpty().takeIf {
                    selectedRecurrence.isNullOrBlank()
                }.orEmpty()
            )
            // Updates an existing record in place, marking it dirty and bumping its local version
            // by one.
            if (exact != null) {
                require(
                    calendarBaseUid(exact.event) == calendarBaseUid(normalized) &&
                        exact.event.recurrenceId == normalized.recurrenceId
                )
                val storedOccurrence = exact.copy(
                    event = normalized, dirty = true, modifiedAtEpochMillis = currentMorgaEpochMillis(),
                    localVersion = exact.localVersion + 1
                )
                val projection = documents.editStoredOriginal(
                    originalView, storedOccurrence, participant,
                    teamEdit = true
                )
                // A participant's response on the series master is copied to each override that
                // lists the participant and has no response revision of its own. `fold` threads
                // each child edit into the next projection.
                if (participant != null && normalized.recurrenceId.isNullOrBlank()) {
                    val status = normalized.attendeeStatuses.entries.single {
                        it.key.equals(participant, ignoreCase = true)
                    }.value
                    state.records.filter { record ->
                        calendarBaseUid(record.event) == selectedBase &&
                            !record.event.recurrenceId.isNullOrBlank() &&
                            record.event.attendees.any { it.equals(participant, true) } &&
                            record.event.attendeeResponseRevisions.keys.none {
                                it.equals(participant, ignoreCase = true)
                            }
                    }.fold(projection) { acc, child ->
                        val childEvent = acc.records.single { it.recordId == child.recordId }
                        val attendee = childEvent.event.attendees
                            .single { it.equals(participant, true) }
                        val inherited = childEvent.event.copy(
                            attendeeStatuses = childEvent.event.attendeeStatuses
                                .filterKeys { !it.equals(participant, ignoreCase = true) } +
                                (attendee to status)
                        )
                        // An unchanged child is skipped, so no extra edit is made for it.
                        if (inherited == childEvent.event) acc else {
                            val inheritedRecord = childEvent.copy(event = inherited, dirty = true)
                            documents.editStoredOriginal(
                                acc, inheritedRecord, participant, teamEdit = true
                            )
                        }
                    }
                } else projection
            } else if (!selectedRecurrence.isNullOrBlank()) {
                // A new override needs exactly one local series master with the selected base uid;
                // `single` throws otherwise.
                val master = state.records.single {
                    it.event.uid == selectedBase && it.event.isLocalSeriesMaster()
                }
                val storedOccurrence = StoredCalendarEvent(
                    recordId = targetId, sourceId = sourceId, event = normalized, dirty = true
                )
                documents.createStoredOriginalOccurrence(
                    snapshot = originalView.copy(records = originalView.records + storedOccurrence),
                    edited = storedOccurrence, master = master,
                    participant = participant, teamEdit = true
                )
            } else {
                // A brand-new event is published as a one-component calendar file, read back, and
                // linked to its reference and component. A registration of the original source is
                // added as well.
                val originalResult = documents.publish(writeCalendarFile(listOf(normalized)))
                require(originalResult.components.size == 1)
                val parsed = originalResult.readEvents().single().copy(
                    calendarId = sourceId, origin = CalendarEventOrigin.MORGA_LOCAL
                )
                val record = StoredCalendarEvent(
                    recordId = targetId, sourceId = sourceId, event = parsed, dirty = true,
                    original = CalendarOriginalLink(
                        originalResult.reference, originalResult.components.single()
                    )
                )
                originalView.copy(
                    records = originalView.records + record,
                    originalSources = originalView.originalSources + CalendarOriginalSource(
                        sourceId, originalResult.reference
                    )
                )
            }
        } else {
            // Deletion needs a selection. A series master removes its whole base-uid family, a
            // recurrence removes matching overrides, and anything else removes only the record
            // `id`.
            val target = requireNotNull(selection)
            val ids = state.records.filter { record ->
                if (target.isLocalSeriesMaster()) calendarBaseUid(record.event) ==
                    calendarBaseUid(target) else if (!selectedRecurrence.isNullOrBlank()) {
                    calendarBaseUid(record.event) == selectedBase &&
                        !record.event.recurrenceId.isNullOrBlank() &&
                        calendarRecurrenceMatches(
                            record.event.recurrenceId.orEmpty(), record.event.timeZoneId,
                            selectedRecurrence, target.timeZoneId
                        )
                } else record.recordId == id
            }.map { it.recordId }.toHashSet()
            // A null result means the original is gone and becomes IllegalArgumentException.
            documents.removeOriginalSelection(originalView, sourceId, target, ids, true)
                ?: throw IllegalArgumentException("Der Originaltermin ist nicht mehr verfügbar.")
        }.let { it.retainOriginalSources(originalView) }
        // Records that were present before but are absent or deleted in the proposal are passed as
        // deletions.
        val previousIds = state.records.map { it.recordId }.toSet()
        val proposedIds = proposed.records.filterNot { it.deleted }.map { it.recordId }.toSet()
        val preparation = core(before).prepare(
            before, proposed.teamOriginalGroups(team), key,
            deletedRecordIds = previousIds - proposedIds
        )
        // A preparation with no source has nothing to write, so the current revision is returned.
        // `requireNotNull(remote)` makes such a no-op fail for a create.
        if (preparation.source == null) {
            val change = requireNotNull(remote)
            return TeamCalendarOriginalEditResult(targetId, change.revision, exact?.event, feed(before, state), exact?.event)
        }
        // `guard` runs before the reload, and the reloaded snapshot must cover the receipt's
        // revision and key epoch.
        val receipt = commit(before, preparation)
        guard()
        val after = snapshot()
        require(after.revision >= receipt.revision && after.keyEpoch >= receipt.keyEpoch)
        val applied = after.records.associateBy { it.id }
        // Every change in the receipt must now be stored with at least its receipt revision.
        require(receipt.applied.all { change -> applied[change.id]?.let { it.revision >= change.revision } == true })
        val afterState = core(after).readOriginals(after)
        val saved = afterState.records.singleOrNull { it.recordId == targetId }
        // When the target is no longer stored, as after a delete, the revision falls back to the
        // receipt revision and `event` is null.
        return TeamCalendarOriginalEditResult(
            recordId = targetId,
            revision = applied[targetId]?.revision ?: receipt.revision,
            event = saved?.event,
            feed = feed(after, afterState),
            previous = exact?.event ?: current?.event
        )
    }

    /**
     * Only the verified owner of this team feed, matching the session user, may rename.
     */
    suspend fun rename(expected: TeamCalendarFeed, name: String): TeamCalendarFeed {
        require(
            expected.id == team && expected.kind == "team" && expected.role == "owner" &&
                !expected.unverified && expected.ownerId == session.userId
        )
        val before = snapshot()
        require(before.role == "owner" && before.ownerId == session.userId)
        val source = before.records.single { it.id == team && !it.deleted }
        val originals = core(before)
        // Format version 2 and later keep metadata in the original state; older sources use the
        // record details directly.
        val state = if (source.formatVersion >= 2) originals.readOriginals(before) else null
        val protected = state?.sourceMetadata ?: requireNotNull(source.details)
        // The renamed metadata is computed before the staleness checks but is only used if they
        // pass.
        val updated = service.renameTeamCalendarMetadata(protected, name)
        val current = service.decodeTeamCalendarMetadata(protected)
        check(current.separate == expected.separate && current.sourceOrigin == expected.sourceOrigin) {
            "Die Kalenderbeschreibung wurde inzwischen geändert. Bitte erneut laden."
        }
        // Renaming to the current name returns without committing, but only for format 2 and
        // later; legacy sources fall through.
        if (current.name == name && state != null) return feed(before, state)
        // The stored name, and when given the protected metadata revision and key epoch, must
        // still match what the caller saw.
        check(current.name == expected.name && (expected.protectedMetadata == null ||
            (before.metadata?.revision == expected.protectedMetadata.revision &&
             before.metadata?.keyEpoch == expected.protectedMetadata.keyEpoch))) {
            "Der Kalendername wurde inzwischen geändert. Bitte erneut laden."
        }
        // Existing groups are passed on unchanged so that only the protected metadata is new.
        // Without an original state, `prepareLegacy` is used instead.
        val preparation = state?.let {
            originals.prepare(
                before,
                it.groups.map { group ->
                    TeamCalendarOriginalGroup(group.reference.remote.document, group.members)
                },
                key,
                newProtectedMetadata = updated
            )
        } ?: originals.prepareLegacy(before, key, updated)
        // A format version 3 rename must not produce any record changes.
        require(source.formatVersion != 3 || preparation.changes.isEmpty())
        val receipt = commit(before, preparation)
        guard()
        val after = snapshot()
        // The reloaded metadata must exist and reach the receipt's metadata revision; null
        // metadata fails the check.
        require(after.revision >= receipt.revision && after.keyEpoch >= receipt.keyEpoch && after.metadata?.let { it.revision >= receipt.metadataRevision } == true)
        return feed(after, core(after).readOriginals(after))
    }
}
