/*
 * Applies a received invitation REQUEST to a locally imported original calendar document and
 * returns a rebuilt event-store snapshot. The series path rewrites a whole UID family at once. The
 * single-component path and the append path both end in finishOriginalRequest. Each path validates
 * the snapshot on entry and exit, checks that the received participant answer appears exactly
 * once, and publishes new text only when it differs. Other live records of the same source that
 * pointed at the old document are moved to the published reference. When nothing changes, the
 * input snapshot instance is returned.
 */
package de.teltedex.caldavmail.domain

/** Deterministic occurrence key within one original master/recurrence-id UID family. */
private fun CalendarEvent.requestOccurrenceKey(): String {
    // A null recurrence id counts as empty, and the master gets the key "". An all-day record with
    // id R1 gets "DATE:R1", and a timed one gets "DATE-TIME:R1", so the two kinds never share a
    // key.
    val id = recurrenceId.orEmpty()
    return if (id.isEmpty()) "" else (if (allDay) "DATE" else "DATE-TIME") + ":" + id
}

/**
 * Applies a verified REQUEST to an imported original series. Every occurrence and local exception of
 * the family changes in the same snapshot as the owned .ics text. Occurrences no longer contained in
 * the request are removed, new ones are inserted, and an already deleted occurrence is never restored.
 */
suspend fun CalendarOriginalDocuments.receiveOriginalSeriesRequest(
    snapshot: CalendarEventStoreSnapshot,
    master: StoredCalendarEvent,
    received: String,
    participant: String,
    answer: InvitationAnswer,
    cloudEligible: Boolean,
): CalendarEventStoreSnapshot {
    // The master must be live and conflict-free, and a blank recurrence id counts as none.
    require(!master.deleted && master.conflict == null && master.event.recurrenceId.isNullOrBlank())
    // single throws if the record id is missing or duplicated, and the equality check rejects a
    // stale copy of the record.
    require(snapshot.records.single { it.recordId == master.recordId } == master)
    validateSnapshot(snapshot)
    val parentLink = requireNotNull(master.original)
    val before = load(parentLink.document)
    // The family is every live record of the same source whose base UID matches the linked
    // component's UID, overrides included.
    val family = snapshot.records.filter {
        !it.deleted && it.sourceId == master.sourceId && calendarBaseUid(it.event) == parentLink.component.uid
    }
    // A null original fails the document comparison, so every family member is known to have a
    // link after this check.
    require(family.all {
        it.conflict == null && it.original?.document == before.reference &&
            it.event.origin == CalendarEventOrigin.MORGA_LOCAL
    }) { "Die Originalserie ist nicht eindeutig zugeordnet oder enthält einen Konflikt." }
    val familyLinks = family.map { it.original!!.component }.toSet()
    val familySource = before.components.filter { it.uid == parentLink.component.uid }.toSet()
    // The store's links and the document's components with this UID must be the same set, so the
    // replacement starts from matching state.
    require(familyLinks == familySource)
    val oldByOccurrence = family.associateBy { it.event.requestOccurrenceKey() }
    // A smaller map means two family records share an occurrence key, which would make the
    // matching ambiguous.
    require(oldByOccurrence.size == family.size)
    val updatedText = replaceCalendarOriginalSeriesRequest(
        before.text,
        parentLink.component,
        received,
        before.reference.interpretationTimeZone,
    )
    val updatedComponents = inspectCalendarOriginal(updatedText, before.reference.interpretationTimeZone)
    val projections = readCalendarFileInContext(updatedText, before.reference.interpretationTimeZone)
    // The zip relies on both parsers listing components in the same order, and only components
    // carrying the family UID become targets.
    val targets = updatedComponents.zip(projections)
        .filter { it.first.uid == parentLink.component.uid }
        .map { (component, projected) ->
            require(
                participant.isNotBlank() && projected.attendeeStatuses.entries.singleOrNull {
                    it.key.equals(participant, ignoreCase = true)
                }?.value == answer,
            ) { "Die empfangene Teilnahmeantwort ist nicht eindeutig enthalten." }
            // When no live record has this occurrence key, the occurrence is new, and it is
            // refused if a deleted record of the family has the same key.
            val old = oldByOccurrence[projected.requestOccurrenceKey()]
            require(
                old != null || snapshot.records.none {
                    it.deleted && it.sourceId == master.sourceId &&
                        calendarBaseUid(it.event) == parentLink.component.uid &&
                        it.event.requestOccurrenceKey() == projected.requestOccurrenceKey()
                },
            ) { "Ein gelöschtes Serienvorkommen darf nicht durch ein Update wiederhergestellt werden." }
            OriginalRequestTarget(component, originalRequestEvent(projected, old, master, answer), old)
        }
    val existing = targets.mapNotNull { it.stored?.recordId }.toSet()
    // Family records not matched by any target have left the request and are soft-deleted below.
    val removed = family.filter { it.recordId !in existing }.mapTo(HashSet()) { it.recordId }
    // Only inserted occurrences grow the store, so only they count against the limit.
    require(snapshot.records.size + targets.count { it.stored == null } <= 100_000) {
        "Der Terminspeicher hat seine maximale Größe erreicht."
    }
    // The snapshot is unchanged only if the text is identical, no occurrence is removed and every
    // target equals its stored event and component.
    if (updatedText == before.text && removed.isEmpty() && targets.all { target ->
            val old = target.stored
            old != null && old.event == target.event && old.original?.component == target.component
        }
    ) {
        return snapshot
    }
    // Reusing before when the text is unchanged keeps the document reference, so the re-pointing
    // below is skipped.
    val published = if (updatedText == before.text) before else publish(updatedText, before.reference)
    val now = currentMorgaEpochMillis()
    val changed = targets.filter { it.stored != null }.associateBy { it.stored!!.recordId }
    val rebuilt = snapshot.records.map { record ->
        val local = record.dirty || cloudEligible
        when {
            record.recordId in removed -> record.copy(
                dirty = local, deleted = true, modifiedAtEpochMillis = now, localVersion = record.localVersion + 1L,
            )
            record.recordId in existing -> {
                // existing and changed come from the same stored targets, so getValue finds every
                // record in existing.
                val target = changed.getValue(record.recordId)
                record.copy(
                    event = target.event,
                    dirty = local, modifiedAtEpochMillis = now,
                    localVersion = record.localVersion + 1L,
                    original = CalendarOriginalLink(published.reference, target.component),
                )
            }
            // Other live records of this source that linked the old document follow it to the new
            // reference, with a version bump, and only when a new document was published.
            !record.deleted && record.sourceId == master.sourceId -> {
                val original = record.original
                if (original != null && original.document == before.reference && published != before) {
                    record.copy(
                        dirty = local,
                        modifiedAtEpochMillis = now,
                        localVersion = record.localVersion + 1L,
                        original = original.copy(document = published.reference),
                    )
                } else record
            }
            else -> record
        }
    } + targets.filter { it.stored == null }.map { target ->
        StoredCalendarEvent(
            recordId = newCalendarRecordId(), sourceId = master.sourceId, event = target.event,
            dirty = cloudEligible, modifiedAtEpochMillis = now,
            original = CalendarOriginalLink(published.reference, target.component),
        )
    }
    val candidate = snapshot.copy(records = rebuilt).retainOriginalSources(snapshot)
    // Validating the rebuilt snapshot makes an inconsistent result throw instead of being
    // returned.
    validateSnapshot(candidate)
    return candidate
}

/**
 * Builds the stored event for one projected REQUEST component. Response revisions are kept only within
 * the same sequence and only for attendees whose answer did not change.
 */
private fun originalRequestEvent(
    projected: CalendarEvent,
    target: StoredCalendarEvent?,
    basis: StoredCalendarEvent,
    answer: InvitationAnswer,
): CalendarEvent {
    // Revisions survive only if the sequence is unchanged and the attendee's status is the same
    // before and after. With attendees A and B where only A's status changed, only B's revision is
    // kept.
    val responses = if (target != null && projected.sequence == target.event.sequence) {
        target.event.attendeeResponseRevisions.filterKeys { email ->
            projected.attendeeStatuses.entries.firstOrNull { it.key.equals(email, ignoreCase = true) }?.value ==
                target.event.attendeeStatuses.entries.firstOrNull { it.key.equals(email, ignoreCase = true) }?.value
        }
    } else {
        emptyMap()
    }
    // The uid, resource id and etag come from the stored record, and a new record gets empty ones.
    // Source fields come from basis, and the participation status is forced to the received
    // answer.
    return projected.copy(
        uid = target?.event?.uid ?: projected.uid,
        calendarId = basis.sourceId,
        origin = basis.event.origin,
        sourceName = basis.event.sourceName,
        resourceId = target?.event?.resourceId ?: "",
        etag = target?.event?.etag ?: "",
        participationStatus = answer,
        attendeeResponseRevisions = responses,
    )
}

/** Applies one valid REQUEST to exactly the already imported backing component. */
suspend fun CalendarOriginalDocuments.receiveStoredOriginalRequest(
    snapshot: CalendarEventStoreSnapshot,
    target: StoredCalendarEvent,
    received: String,
    participant: String,
    answer: InvitationAnswer,
    cloudEligible: Boolean,
): CalendarEventStoreSnapshot {
    // Only a live, conflict-free, locally originated record can take the request.
    require(
        !target.deleted && target.conflict == null &&
            target.event.origin == CalendarEventOrigin.MORGA_LOCAL,
    )
    require(snapshot.records.single { it.recordId == target.recordId } == target)
    validateSnapshot(snapshot)
    val link = requireNotNull(target.original)
    val before = load(link.document)
    // -1 means the loaded document no longer contains the linked component.
    val parsedIndex = before.components.indexOf(link.component)
    require(parsedIndex >= 0)
    val updatedText = replaceCalendarOriginalRequest(
        before.text,
        link.component,
        received,
        before.reference.interpretationTimeZone,
    )
    // The record serves both as the record to update and as the link source.
    return finishOriginalRequest(snapshot, target, target, before, updatedText, parsedIndex, participant, answer, cloudEligible)
}

/** Appends a REQUEST override to the master's original document and stores it as a new record. */
suspend fun CalendarOriginalDocuments.receiveNewOriginalRequest(
    snapshot: CalendarEventStoreSnapshot,
    master: StoredCalendarEvent,
    received: String,
    participant: String,
    answer: InvitationAnswer,
    cloudEligible: Boolean,
): CalendarEventStoreSnapshot {
    // Only a live, conflict-free local series master can receive an appended override.
    require(!master.deleted && master.conflict == null && master.event.isLocalSeriesMaster())
    require(snapshot.records.single { it.recordId == master.recordId } == master)
    // The strict bound leaves room for the one record this call adds.
    require(snapshot.records.size < 100_000) {
        "Der Terminspeicher hat seine maximale Größe erreicht."
    }
    validateSnapshot(snapshot)
    val link = requireNotNull(master.original)
    val before = load(link.document)
    val updatedText = appendCalendarOriginalRequest(
        before.text,
        link.component,
        received,
        before.reference.interpretationTimeZone,
    )
    // Appending must add exactly one component at the end and leave the existing ones equal, so
    // the new component's index is lastIndex.
    val insertedIndex = inspectCalendarOriginal(updatedText, before.reference.interpretationTimeZone)
        .also { components ->
            require(components.size == before.components.size + 1 && components.dropLast(1) == before.components)
        }.lastIndex
    // A null target makes finishOriginalRequest insert a new record.
    return finishOriginalRequest(snapshot, null, master, before, updatedText, insertedIndex, participant, answer, cloudEligible)
}

/**
 * The shared tail of both single-component paths: target is the record to replace or null for an
 * insert, and linkSource supplies the source id, origin and document. parsedIndex must address the
 * same component in both parsers' output.
 */
private suspend fun CalendarOriginalDocuments.finishOriginalRequest(
    snapshot: CalendarEventStoreSnapshot,
    target: StoredCalendarEvent?,
    linkSource: StoredCalendarEvent,
    before: CalendarOriginalDocument,
    updatedText: String,
    parsedIndex: Int,
    participant: String,
    answer: InvitationAnswer,
    cloudEligible: Boolean,
): CalendarEventStoreSnapshot {
    // An index outside the parsed list throws here.
    val parsed = readCalendarFileInContext(updatedText, before.reference.interpretationTimeZone)[parsedIndex]
    require(
        participant.isNotBlank() && parsed.attendeeStatuses.entries.singleOrNull {
            it.key.equals(participant, ignoreCase = true)
        }?.value == answer,
    ) { "Die empfangene Teilnahmeantwort ist nicht eindeutig enthalten." }
    val event = originalRequestEvent(parsed, target, linkSource, answer)
    // With a null target the event never equals null, so an insert always continues.
    if (updatedText == before.text && event == target?.event) return snapshot
    val published = if (updatedText == before.text) before else publish(updatedText, before.reference)
    val now = currentMorgaEpochMillis()
    // The link stores the component as it appears in the published document, not the one loaded
    // before.
    val updatedTarget = if (target == null) {
        StoredCalendarEvent(
            recordId = newCalendarRecordId(),
            sourceId = linkSource.sourceId,
            event = event,
            dirty = cloudEligible,
            modifiedAtEpochMillis = now,
            original = CalendarOriginalLink(published.reference, published.components[parsedIndex]),
        )
    } else target.copy(
        event = event,
        dirty = target.dirty || cloudEligible,
        modifiedAtEpochMillis = now,
        localVersion = target.localVersion + 1L,
        original = CalendarOriginalLink(published.reference, published.components[parsedIndex]),
    )
    val rebuilt = snapshot.records.map { record ->
        when {
            record.recordId == updatedTarget.recordId -> updatedTarget
            /**
             * Sibling records of the source that still reference the old document are moved to the
             * published one, just as in the series path.
             */
            !record.deleted && record.sourceId == linkSource.sourceId -> {
                val original = record.original
                if (original != null && original.document == before.reference && published != before) {
                    record.copy(
                        dirty = record.dirty || cloudEligible,
                        modifiedAtEpochMillis = now,
                        localVersion = record.localVersion + 1L,
                        original = original.copy(document = published.reference),
                    )
                } else record
            }
            else -> record
        }
    }.let { if (target == null) it + updatedTarget else it }
    val candidate = snapshot.copy(records = rebuilt).retainOriginalSources(snapshot)
    // The candidate is validated before it replaces the caller's snapshot.
    validateSnapshot(candidate)
    return candidate
}
