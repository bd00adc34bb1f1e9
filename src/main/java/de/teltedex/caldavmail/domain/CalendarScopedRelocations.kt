/*
 * Plans a scoped cloud publication for one calendar when events may have moved between calendars.
 * It validates the page frames, departures and confirmations, then folds each confirmation into a
 * preview snapshot by clearing dirty flags and advancing remote revisions. From that preview it
 * finds events leaving this calendar's source and events on this page that still sit under another
 * source. With neither, it hands straight to prepareScopedCalendarCloud. Otherwise it checks
 * format and revision floors and calls prepareScopedCalendarCloud on an empty baseline, discarding
 * the result. It publishes with forceOriginalCohort only when every touched event and source is
 * clean, and otherwise returns the preview with the touched ids.
 */
package de.teltedex.caldavmail.domain

internal suspend fun CalendarOriginalDocuments.prepareScopedCalendarRelocations(
    current: CalendarEventStoreSnapshot,
    calendarId: String,
    userId: String,
    records: List<CollectionPageRecord>,
    revision: Long,
    remoteChoices: Map<Pair<String, String>, Pair<Long, Long>>,
    ownPublicationEcho: Boolean,
    departures: List<CollectionDeparture>,
    confirmations: List<Pair<CollectionRecord, Long>>,
    forceOriginalCohort: Boolean = false
): CalendarOriginalStreamPlan {
    // A blank cloudUserId on the snapshot accepts any non-blank user; a bound one must match
    // exactly.
    require(
        userId.isNotBlank() &&
            (current.cloudUserId.isBlank() || current.cloudUserId == userId)
    )
    // revision may equal the snapshot's syncRevision but never trail it.
    require(calendarId.isNotBlank() && revision >= current.syncRevision)
    val eventSource = morgaCalendarSourceId(calendarId)
    // associateBy keeps the last duplicate, so the size check below is what rejects two frames
    // sharing a type and id.
    val ownFrames = records.associateBy {
        it.type to it.id
    }
    require(ownFrames.size == records.size)
    // Each departure must have a unique id, be an event, carry a revision from 1 up to the target
    // revision, and not also appear as a frame on this page.
    val byEvent = departures.associateBy { it.id }
    require(
        byEvent.size == departures.size &&
            departures.all {
                it.type == "calendar.event" &&
                    it.revision in 1..revision &&
                (it.type to it.id) !in ownFrames
            }
    )
    val confirmed = confirmations.associateBy { (record, _) ->
        record.type to record.id
    }
    require(confirmed.size == confirmations.size)
    // Confirmations are applied in list order to this copy; current itself is never reassigned.
    var preview = current
    confirmations.forEach { (record, storageRevision) ->
        require(storageRevision in 1..revision && record.version > 0L)
        val frame = ownFrames[
            record.type to record.id
        ]
        // A confirmation holds if this page's frame has reached the storage revision with a high
        // enough format, or if a departure of that event is newer. For example, storageRevision 5
        // is confirmed by a frame at revision 7, or by a departure at revision 6.
        val frameConfirmed = frame?.remote?.let {
            it.revision >= storageRevision &&
                it.formatVersion >= record.minimumFormatVersion
        } == true
        val departureConfirmed = record.type == "calendar.event" &&
            byEvent[record.id]?.revision?.let { it > storageRevision } == true
        require(frameConfirmed || departureConfirmed)
        when (record.type) {
            "calendar.source" -> {
                // Source confirmations are accepted only for the calendar being published.
                require(record.id == calendarId)
                preview = preview.observeCloudSourceFormat(
                    id = record.id,
                    version = record.minimumFormatVersion,
                    revision = storageRevision
                )
                // Only the matching calendar at the confirmed version and not newer than
                // storageRevision loses its dirty flag; a later local edit with another version
                // stays dirty.
                preview = preview.copy(
                    calendars = preview.calendars.map {
                        if (
                            it.id != record.id ||
                                it.version != record.version ||
                            it.revision > storageRevision
                        ) {
                            it
                        } else {
                            it.copy(dirty = false)
                        }
                    }
                )
            }

            "calendar.event" -> {
                preview = preview.observeCloudFormat(
                    id = record.id,
                    version = record.minimumFormatVersion,
                    revision = storageRevision
                )
                // Rows are settled only if they belong to this calendar's source, are at the
                // confirmed version, are not ahead of storageRevision and have no conflict.
                preview = preview.copy(
                    records = preview.records.map {
                        if (
                            it.recordId != record.id ||
                            it.sourceId != eventSource ||
                            it.localVersion != record.version ||
                            it.remoteRevision > storageRevision ||
                            it.conflict != null
                        ) {
                            it
                        } else {
                            // Only departed events take storageRevision as their remote revision;
                            // other confirmed rows keep theirs and just stop being dirty.
                            it.copy(
                                remoteRevision = if (
                                    byEvent.containsKey(it.recordId)
                                ) {
                                    storageRevision
                                } else {
                                    it.remoteRevision
                                },
                                dirty = false
                            )
                        }
                    }
                )
            }

            else -> throw IllegalArgumentException("Failed requirement.")
        }
    }
    // Keyed by recordId alone, so a later row with the same id replaces an earlier one.
    val byRecord = preview.records.associateBy { it.recordId }
    // Departed events still held by this calendar, or moved away with
    // unsynced changes the departure has not yet caught up with.
    val departingSourceEvents = departures.mapNotNull { departure ->
        byRecord[departure.id]?.takeIf {
            // A row is kept unless it already lives under another source and is either settled or
            // remotely caught up. For example, a dirty row elsewhere with remoteRevision 3 against
            // departure revision 4 is kept.
            !(
                it.sourceId != eventSource &&
                    (
                        (!it.dirty && it.conflict == null) ||
                            it.remoteRevision >= departure.revision
                        )
                )
        }
    }.associateBy { it.recordId }
    // Event frames on this page whose local row sits under a different source count as arrivals.
    val destinationRemoteEvents = records
        .filter { it.type == "calendar.event" }
        .mapNotNull { frame ->
            byRecord[frame.id]
                ?.takeIf {
                    it.sourceId != eventSource
                }
                ?.let {
                    frame.id to it
                }
        }
        .toMap()
    // Remote choices for departed events are left out of the scoped publication.
    val scopedRemoteChoices = remoteChoices.filterKeys { (type, id) ->
        type != "calendar.event" || id !in byEvent
    }
    val touchedRecordIds =
        departingSourceEvents.keys + destinationRemoteEvents.keys
    if (touchedRecordIds.isEmpty()) {
        return prepareScopedCalendarCloud(
            preview, calendarId, userId, records,
            revision, scopedRemoteChoices, ownPublicationEcho,
            forceOriginalCohort
        )
    }
    // Each frame must meet the minimum format and must not be older than the revision the guard
    // already knows.
    val ownRevisions = CalendarRemoteRevisionGuard(preview)
    records.forEach {
        // Sources take the calendar's source format floor; events take the larger of the recorded
        // and the row's own floor, defaulting to 1.
        val minimum = if (it.type == "calendar.source") {
            preview.minimumCloudSourceFormat(
                MorgaCalendarDefinition(calendarId, "MOrga")
            )
        } else {
            maxOf(
                preview.cloudRecordFormats[it.id]?.minimumVersion ?: 1,
                byRecord[it.id]?.minimumCloudFormat() ?: 1
            )
        }
        require(
            it.remote.formatVersion >= minimum &&
                it.remote.revision >=
                ownRevisions.knownRevision(it.type, it.id)
        )
    }
    val baseline = CalendarEventStoreSnapshot(
        syncRevision = current.syncRevision,
        cloudUserId = userId
    )
    // The result is discarded, so only exceptions thrown here affect the outcome.
    prepareScopedCalendarCloud(
        baseline, calendarId, userId, records,
        revision
    )
    // Outgoing events qualify only when they are still in this source, are local in origin, and
    // have a remote revision from 1 up to just below the departure's. With a departure at 4,
    // remote revisions 1 to 3 pass, while 0 or 4 fail.
    val outgoingEventsPreserved = departingSourceEvents.values.all {
        val iteration = byEvent.getValue(it.recordId).revision
        it.sourceId == eventSource &&
            it.remoteRevision in 1..<iteration &&
            it.event.origin == CalendarEventOrigin.MORGA_LOCAL
    }
    // Incoming events need local origin and a frame revision strictly above the row's remote
    // revision, its conflict revision and any recorded cloud format revision.
    val incomingEventsPreserved = destinationRemoteEvents.entries.all { (eventId, row) ->
        row.event.origin == CalendarEventOrigin.MORGA_LOCAL &&
            ownFrames.getValue("calendar.event" to eventId).remote.revision >
            maxOf(
                row.remoteRevision,
                row.conflict?.revision ?: 0L,
                preview.cloudRecordFormats[eventId]?.revision ?: 0L
            )
    }
    // Covers this calendar's source plus every source an arriving event currently sits under.
    val touchedSources = setOf(eventSource) + destinationRemoteEvents.values.map {
        it.sourceId
    }
    if (
        outgoingEventsPreserved &&
        incomingEventsPreserved &&
        touchedSources.all {
            prepareScopedCalendarRelocationsClean(preview, it)
        }
    ) {
        // Touched rows are removed from the snapshot handed to the publication, which is forced
        // into the original cohort.
        val copyForward = preview.copy(
            records = preview.records.filterNot {
                it.recordId in touchedRecordIds
            }
        )
        return prepareScopedCalendarCloud(
            copyForward, calendarId, userId,
            records, revision, scopedRemoteChoices,
            ownPublicationEcho, forceOriginalCohort = true
        )
    }
    // Returns without publishing, passing the preview, an empty set and the touched record ids.
    return CalendarOriginalStreamPlan(
        preview,
        emptySet(),
        touchedRecordIds
    )
}

// A source is clean when it has at most one definition, no pending local
// intent, no losing edit and no unresolved original-source conflict that
// adopting the cloud snapshot could erase.
private fun prepareScopedCalendarRelocationsClean(
    preview: CalendarEventStoreSnapshot,
    sourceId: String
): Boolean {
    // A source that does not map to a calendar record id is never clean.
    val calendarId = morgaCalendarRecordId(sourceId) ?: return false
    // Tombstones count as definitions, so a live calendar and a tombstone for one source fail the
    // at-most-one rule.
    val sources = preview.calendars + preview.calendarTombstones
    val health = sources.filter { it.sourceId == sourceId }
    if (
        health.size > 1 ||
        health.any { it.dirty && !preview.isUntouchedAutomaticDefault(it) } ||
        (
            health.isEmpty() &&
                (
                    preview.records.any { it.sourceId == sourceId } ||
                        preview.originalSources.any {
                            it.sourceId == sourceId
                        }
                    )
            ) ||
        preview.originalSourceConflicts.any {
            calendarId in it.sourceIds
        } ||
        preview.records.any {
            it.sourceId == sourceId &&
                (
                    it.dirty ||
                        it.conflict != null ||
                        (!it.deleted && it.remoteRevision == 0L)
                    )
        }
    ) {
        return false
    }
    return true
}
