/*
 * Decides which locally created calendar rows can be dropped in favour of newer server state,
 * rebuilds a calendar's server-side view from fetched frames, and combines both to plan a scoped
 * discard. prepareScopedLocalDiscard keys frames by (type, id) and departures by id. It checks the
 * requested ids against discardableScopedCalendarRows and strips them. It then compares what
 * remains with scopedCalendarBaseline, and only on a full match hands remote revisions to the
 * relocation planner.
 */
package de.teltedex.caldavmail.domain

/**
 * Returns the requested ids of local-origin, conflict-free rows that a newer departure or remote
 * revision has overtaken. An event family is returned only as a whole.
 */
fun discardableScopedCalendarRows(
    current: CalendarEventStoreSnapshot,
    calendarId: String,
    frames: Map<Pair<String, String>, CollectionRemote>,
    departures: Map<String, CollectionDeparture>,
    ids: Set<String>,
): Set<String> {
    val scope = morgaCalendarSourceId(calendarId)
    val guard = CalendarRemoteRevisionGuard(current)
    val candidates = current.records.filter { it.recordId in ids }
    val rows = candidates.filter { row ->
            val source = morgaCalendarRecordId(row.sourceId)
            // A row in the calendar's own scope qualifies only through a calendar.event departure
            // whose revision is above the revision the guard already knows. Rows from other
            // sources qualify only through a fetched frame with a higher revision.
            val local = row.sourceId == scope &&
                departures[row.recordId]?.let { delta ->
                    delta.type == "calendar.event" &&
                        delta.revision > guard.knownRevision("calendar.event", row.recordId)
                } == true
            val remote = row.sourceId != scope &&
                frames["calendar.event" to row.recordId]?.let { frame ->
                    frame.revision > guard.knownRevision("calendar.event", row.recordId)
                } == true
            // Rows whose source id yields no record id are never discardable, nor are rows where
            // the source shows up in any original-source conflict.
            source != null && row.event.origin == CalendarEventOrigin.MORGA_LOCAL &&
                row.conflict == null &&
                current.originalSourceConflicts.none { source in it.sourceIds } &&
                (local || remote)
        }
    val rowIds = rows.mapTo(HashSet()) { it.recordId }
    // Families are keyed by source id and base UID. For example, if only A is requested but its
    // sibling A-1 is live in the same family, the family yields nothing.
    return candidates.groupBy { it.sourceId to calendarBaseUid(it.event) }
        .values.flatMapTo(HashSet()) { family ->
            val first = family.first()
            // Active means live, dirty or conflicted, taken from the whole snapshot rather than
            // only the requested ids.
            val active = current.records.filter {
                it.sourceId == first.sourceId &&
                    calendarBaseUid(it.event) == calendarBaseUid(first.event) &&
                    (!it.deleted || it.dirty || it.conflict != null)
            }
            if (family.all { it.recordId in rowIds } && active.all { it.recordId in rowIds }) {
                family.map { it.recordId }
            } else {
                emptyList()
            }
        }
}

/** Rebuilds the calendar's server-side state from the fetched collection frames. */
fun scopedCalendarBaseline(
    calendarId: String,
    userId: String,
    frames: Map<Pair<String, String>, CollectionRemote>,
): CalendarEventStoreSnapshot {
    // Without a fetched calendar.source frame the baseline is an empty snapshot.
    val source = frames["calendar.source" to calendarId] ?: return CalendarEventStoreSnapshot()
    // Only format version 2 carries original-source groups. Other versions decode as a plain
    // calendar definition.
    val original = if (source.formatVersion == 2) {
        CalendarOriginalSourcePayload.decode(calendarId, source.payload, source.revision)
    } else {
        null
    }
    val calendar = original?.calendar ?: MorgaCalendarDefinition.decode(calendarId, source.payload, source.revision)
    return CalendarEventStoreSnapshot(
        records = frames.filter { it.key.first == "calendar.event" && !it.value.deleted }
            .map { (identity, frame) ->
                CalendarEventStoreCodec.decodeRecord(frame.payload, frame.revision, false).also {
                    // The record id inside each payload must match the id in the frame key.
                    require(it.recordId == identity.second)
                }
            },
        cloudUserId = userId,
        calendars = listOf(calendar),
        originalSources = (original?.groups ?: emptyList()).map {
            CalendarOriginalSource(calendar.sourceId, it.reference.document)
        },
        authoritativeOriginalSourceScopes = if (original == null) emptySet() else setOf(calendar.sourceId),
    )
}

/**
 * Removes the discarded rows and prepares the relocation plan for the rest. When the remaining
 * scope matches the server baseline, the fetched remote revisions are passed on as choices.
 */
internal suspend fun CalendarOriginalDocuments.prepareScopedLocalDiscard(
    current: CalendarEventStoreSnapshot,
    calendarId: String,
    userId: String,
    records: List<CollectionPageRecord>,
    revision: Long,
    departures: List<CollectionDeparture>,
    discardedIds: Set<String>,
): CalendarOriginalStreamPlan {
    require(discardedIds.isNotEmpty())
    // The plan from this first pass over the full snapshot is not used. It runs before anything is
    // removed.
    prepareScopedCalendarRelocations(
        current, calendarId, userId, records, revision, emptyMap(), false, departures, emptyList(),
    )
    val frames = records.associate { (it.type to it.id) to it.remote }
    // With several departures for one id, associateBy keeps the last one.
    val deltas = departures.associateBy { it.id }
    // The requested set must equal the discardable result exactly, so any id that gets filtered
    // out, or any partial family, fails here.
    require(discardedIds == discardableScopedCalendarRows(current, calendarId, frames, deltas, discardedIds))
    val detached = current.copy(records = current.records.filterNot { it.recordId in discardedIds })
    val scope = morgaCalendarSourceId(calendarId)
    val baseline = scopedCalendarBaseline(calendarId, userId, frames)
    val currentSource = detached.records.filter { it.sourceId == scope }
    val byId = baseline.records.associateBy { it.recordId }
    val calendar = detached.calendars.singleOrNull { it.id == calendarId }
    // The remainder counts as equal only when it matches the baseline in every respect. The checks
    // are the calendar encoding, having no conflicts, the same live ids, deleted rows mirrored by
    // deleted frames, identical events and time zones, and identical iCalendar exports.
    val equal = calendar != null && calendar.encode() == baseline.calendars.singleOrNull()?.encode() &&
        currentSource.all { it.conflict == null } &&
        currentSource.filterNot { it.deleted }.mapTo(HashSet()) { it.recordId } == byId.keys &&
        currentSource.all { row ->
            if (row.deleted) {
                frames["calendar.event" to row.recordId]?.deleted == true
            } else {
                byId[row.recordId]?.let {
                    it.event == row.event &&
                        it.original?.document?.interpretationTimeZone == row.original?.document?.interpretationTimeZone
                } == true
            }
        } &&
        exportSnapshot(detached, scope).icalendar == exportSnapshot(baseline, scope).icalendar
    // When the comparison fails, the planner gets no choices.
    val choices = if (!equal) emptyMap() else records.mapNotNull { frame ->
        val version = if (frame.type == "calendar.source") {
            // Equal implies calendar is non-null here.
            calendar!!.version
        } else {
            // Frames with no matching row in the current source get no choice.
            currentSource.singleOrNull { it.recordId == frame.id }?.localVersion
        } ?: return@mapNotNull null
        // The key is (type, id), and the value pairs the local version with the fetched remote
        // revision.
        frame.type to frame.id to (version to frame.remote.revision)
    }.toMap()
    return prepareScopedCalendarRelocations(
        // Another version also passed skipOriginalRefresh = equal; this build's planner has no such step.
        detached, calendarId, userId, records, revision, choices, false, departures, emptyList(),
    )
}
