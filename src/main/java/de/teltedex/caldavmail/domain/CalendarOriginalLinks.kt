/*
 * Checks and maintains the links between stored event records and the original calendar documents
 * they came from. validateSnapshot parses each referenced document once into a cache it shares
 * with validateOriginalReference, then requires every linked record, and any conflict payload the
 * codec treats as an original record, to equal its component under originalProjection.
 * retainOriginalSources carries source entries over from an earlier snapshot.
 * markOriginalSourceEdits bumps calendars whose per-source documents, members or authoritative
 * scope changed, and requireOriginalRetention rejects snapshots in which a previously linked
 * record lost its link.
 */
package de.teltedex.caldavmail.domain

/** Verifies persistent record mappings against their reconstructable calendar generations. */
suspend fun CalendarOriginalDocuments.validateSnapshot(snapshot: CalendarEventStoreSnapshot) {
    // Keyed by document reference and passed to validateOriginalReference, so each document is
    // loaded and parsed at most once per validation.
    val parsedDocuments = linkedMapOf<CalendarOriginalReference, Map<CalendarOriginalComponent, CalendarEvent>>()
    snapshot.originalSources.forEach { source ->
        require(source.sourceId.isNotBlank())
        parsedDocuments.getOrPut(source.document) {
            val document = load(source.document)
            val events = document.readEvents()
            // zip pairs components with events by position and truncates to the shorter list, so a
            // count mismatch would silently misalign the pairs; it is rejected here instead.
            require(events.size == document.components.size)
            document.components.zip(events).toMap()
        }
    }
    snapshot.records.forEach { record ->
        record.validateOriginalReference(parsedDocuments, this)
        // A conflict payload is checked only when the codec recognises it as an original record,
        // and its decoded record id must equal the record's own.
        record.conflict?.takeIf { CalendarEventStoreCodec.isOriginalRecord(it.payload) }?.let { conflict ->
            val conflictRecord = CalendarEventStoreCodec.decodeRecord(conflict.payload, conflict.revision, conflict.deleted)
            require(conflictRecord.recordId == record.recordId)
            conflictRecord.validateOriginalReference(parsedDocuments, this)
        }
    }
    snapshot.originalSourceConflicts.forEach { conflict ->
        val sourceConflict = conflict.view()
        // Only format-version 2 sources count as original sources; without any, no conflicting
        // record may carry an original link.
        val originalSources = sourceConflict.sources.filter { it.formatVersion == 2 }
        if (originalSources.isNotEmpty()) {
            validateSourceCohort(originalSources, sourceConflict.records.filter { it.original != null })
        } else require(sourceConflict.records.all { it.original == null })
    }
}

private suspend fun StoredCalendarEvent.validateOriginalReference(
    parsedDocuments: MutableMap<CalendarOriginalReference, Map<CalendarOriginalComponent, CalendarEvent>>,
    documents: CalendarOriginalDocuments,
) {
    val originalLink = original ?: return
    // The return value is discarded, so the call matters only for any exception encode raises.
    originalLink.encode()
    val components = parsedDocuments.getOrPut(originalLink.document) {
        val document = documents.load(originalLink.document)
        val events = document.readEvents()
        require(events.size == document.components.size)
        document.components.zip(events).toMap()
    }
    // A missing component fails with IllegalStateException, while a content mismatch below fails
    // with IllegalArgumentException.
    val original = checkNotNull(components[originalLink.component]) {
        "Die Originalkomponente fehlt im Kalenderdokument."
    }
    require(original.originalProjection() == event.originalProjection()) {
        "Termindaten und Kalenderoriginal stimmen nicht überein."
    }
}

/**
 * Clears store-specific fields and sets the origin to MORGA_LOCAL so that a stored event and its
 * original can be compared field by field. For all-day events, start and end pass through
 * calendarDayInUtc in the event's own zone, and the zone becomes UTC.
 */
fun CalendarEvent.originalProjection(): CalendarEvent = copy(
    uid = calendarBaseUid(this),
    // The store puts its source id into calendarId; the original's own events carry none.
    calendarId = "",
    resourceId = "",
    etag = "",
    origin = CalendarEventOrigin.MORGA_LOCAL,
    sourceName = "",
    reminderMinutes = null,
    participationStatus = null,
    attendeeStatuses = emptyMap(),
    attendeeResponseRevisions = emptyMap(),
).let { projection ->
    if (!allDay) projection else projection.copy(
        startEpochMillis = calendarDayInUtc(startEpochMillis, timeZoneId),
        endEpochMillis = calendarDayInUtc(endEpochMillis, timeZoneId),
        timeZoneId = "UTC",
    )
}

/**
 * Restores source records omitted by an older projection.
 *
 * A rebuild must never silently discard a previously established source reference. Missing memberships are recovered only when every
 * local occurrence still used that reference.
 */
fun CalendarEventStoreSnapshot.retainOriginalSources(
    before: CalendarEventStoreSnapshot,
    replacingScopes: Set<String> = emptySet(),
): CalendarEventStoreSnapshot {
    // Keyed by source id and document id. Later writes win, so a current entry replaces an earlier
    // one with the same key.
    val sources = linkedMapOf<Pair<String, String>, CalendarOriginalSource>()
    (before.originalSources.filterNot { it.sourceId in replacingScopes } + originalSources).forEach {
        sources[it.sourceId to it.document.id] = it
    }
    before.records
        .filter {
            // Records in replaced scopes or in scopes already marked authoritative are never
            // recovered from the earlier snapshot.
            it.original != null &&
                it.sourceId !in replacingScopes &&
                it.sourceId !in before.authoritativeOriginalSourceScopes
        }
        .groupBy { it.sourceId to it.original!!.document.id }
        .forEach { (key, inherited) ->
            if (key in sources) return@forEach
            // Prefers live records. For example, two live records on reference A and one deleted
            // record on B with the same document id yield only A. Deleted records count only when
            // no live ones exist.
            val documents = inherited
                .filterNot { it.deleted }
                .ifEmpty { inherited }
                .map { it.original!!.document }
                .distinct()
            // Two distinct references sharing a document id cannot be merged automatically.
            require(documents.size == 1) { "Die Originalquelle muss vor der Änderung eindeutig zusammengeführt werden." }
            sources[key] = CalendarOriginalSource(key.first, documents.single())
        }
    // Current live records take precedence. An ambiguous family is tolerated only if an entry for
    // its key already exists.
    records
        .filter { !it.deleted && it.original != null }
        .groupBy { it.sourceId to it.original!!.document.id }
        .forEach { (key, family) ->
            val documents = family.map { it.original!!.document }.distinct()
            if (documents.size == 1) {
                sources[key] = CalendarOriginalSource(key.first, documents.single())
            } else require(key in sources) { "Die Originalquelle ist nicht eindeutig zugeordnet." }
        }
    // Authoritative scopes only accumulate; none from the earlier snapshot is dropped.
    return copy(
        originalSources = sources.values.toList(),
        authoritativeOriginalSourceScopes = authoritativeOriginalSourceScopes + before.authoritativeOriginalSourceScopes,
    )
}

/**
 * Covers records linked directly and records whose pending conflict payload is itself an original
 * record.
 */
fun CalendarEventStoreSnapshot.originalReferenceRecordIds(): Set<String> =
    records
        .filter {
            it.original != null ||
                it.conflict?.let { conflict -> CalendarEventStoreCodec.isOriginalRecord(conflict.payload) } == true
        }
        .mapTo(hashSetOf()) { it.recordId }

/**
 * Bumps the version of every calendar whose original documents, original members or authoritative scope
 * changed since [before], and marks it dirty.
 */
fun CalendarEventStoreSnapshot.markOriginalSourceEdits(
    before: CalendarEventStoreSnapshot,
): CalendarEventStoreSnapshot {
    // With no calendars there is nothing to bump, so the snapshot is returned unchanged.
    if (calendars.isEmpty()) return this
    val oldDocuments = before.documentsBySource()
    val newDocuments = documentsBySource()
    val oldMembers = before.membersBySource()
    val newMembers = membersBySource()
    val oldCalendars = before.calendars.associateBy { it.id }
    val editedCalendars = calendars.map { calendar ->
        val documentsChanged = oldDocuments[calendar.sourceId].orEmpty() != newDocuments[calendar.sourceId].orEmpty()
        val membershipChanged = oldMembers[calendar.sourceId].orEmpty() != newMembers[calendar.sourceId].orEmpty()
        val authoritativeScopeChanged =
            calendar.sourceId in before.authoritativeOriginalSourceScopes !=
                calendar.sourceId in authoritativeOriginalSourceScopes
        if (!documentsChanged && !membershipChanged && !authoritativeScopeChanged) return@map calendar
        val old = oldCalendars[calendar.id]
        // Guards the old + 1 step below against overflow.
        require(old == null || old.version < Long.MAX_VALUE) { "Die lokale Kalender-Editversion ist ausgeschöpft." }
        // A calendar absent from before keeps its own version. Otherwise, with old 5 and current 5
        // the result is 6, and with current 9 it stays 9.
        calendar.copy(
            version = if (old == null) calendar.version else maxOf(calendar.version, old.version + 1L),
            dirty = true,
        )
    }
    return copy(calendars = editedCalendars)
}

fun CalendarEventStoreSnapshot.requireOriginalRetention(previous: Set<String>) {
    val current = originalReferenceRecordIds()
    // Only records still present are checked. Each id that was linked before must still be linked
    // directly or through its conflict payload.
    require(records.all { it.recordId !in previous || it.recordId in current }) {
        "Die Originalzuordnung des Termins darf nicht durch eine ältere Projektion ersetzt werden."
    }
}

private fun CalendarEventStoreSnapshot.documentsBySource(): Map<String, Set<CalendarOriginalReference>> =
    originalSources
        .groupBy { it.sourceId }
        .mapValues { source -> source.value.map { it.document }.toSet() }

/**
 * Members are pairs of record id and link, so re-linking a record to another component also counts
 * as a change.
 */
private fun CalendarEventStoreSnapshot.membersBySource(): Map<String, Set<Pair<String, CalendarOriginalLink>>> =
    records
        .asSequence()
        .filter { !it.deleted && it.original != null }
        .groupBy { it.sourceId }
        .mapValues { source -> source.value.map { it.recordId to it.original!! }.toSet() }
