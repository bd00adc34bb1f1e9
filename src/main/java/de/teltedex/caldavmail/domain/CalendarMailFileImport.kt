/*
 * Merges a calendar file received by mail into one event family (records sharing a base UID in one
 * source), then rewrites the snapshot's records. The family is checked against the caller's
 * `expected` list, the file is merged either into the linked original document or into a file
 * serialized from the family, and the merged events are parsed and matched to records by base UID
 * plus recurrence id. When an original document exists, the merged text is published, every record
 * using that document is relinked, and the snapshot is validated and exported.
 */
package de.teltedex.caldavmail.domain

fun CalendarEventStoreSnapshot.mailImportFamily(
    sourceId: String,
    uid: String,
): List<StoredCalendarEvent> = records.filter {
    // Deleted records are included, so `expected` must list tombstones too.
    it.sourceId == sourceId && calendarBaseUid(it.event) == uid
}

/**
 * The key separates the master from its occurrences: a master of UID "A" gives ("A", ""), and an
 * occurrence gives ("A", its recurrenceId).
 */
private fun CalendarEvent.mailImportKey(): Pair<String, String> =
    calendarBaseUid(this) to (recurrenceId ?: "")

/**
 * Merges a calendar file received by mail into the local event family of [uid] and,
 * if that family is linked to an original document, republishes and exports it.
 */
suspend fun CalendarOriginalDocuments.replaceMailCalendarFile(
    current: CalendarEventStoreSnapshot,
    text: String,
    uid: String,
    expected: List<StoredCalendarEvent>,
    sourceId: String,
    cloudEligible: Boolean,
    cloudUserId: String?,
): CalendarOriginalImport {
    // The source must match exactly once and be importable; otherwise an IllegalArgumentException
    // is thrown.
    val source = calendarFileSources(current).singleOrNull { it.id == sourceId && it.canImport }
        ?: throw IllegalArgumentException("Der Zielkalender ist nicht verfügbar.")
    require(uid.isNotBlank())
    // The lambda throws, so a changed family surfaces as CalendarMailImportChanged rather than
    // IllegalArgumentException.
    require(
        current.mailImportFamily(sourceId, uid).toSet() == expected.toSet(),
    ) { throw CalendarMailImportChanged() }
    // A cloud user id may only be set when neither side has one yet or when both ids are the same.
    require(!cloudEligible || cloudUserId.isNullOrBlank() ||
        current.cloudUserId.isNullOrBlank() || current.cloudUserId == cloudUserId)
    val family = expected.filterNot { it.deleted }
    // Only live, conflict-free, locally originated records may be overwritten.
    require(family.isNotEmpty() && family.none {
        it.conflict != null || it.event.origin != CalendarEventOrigin.MORGA_LOCAL
    }) { "Der Termin kann nicht eindeutig überschrieben werden. Bitte zuerst vorhandene Konflikte auflösen." }
    val incomingEvents = readMailCalendarFile(text)
    require(incomingEvents.isNotEmpty() && incomingEvents.all { calendarBaseUid(it) == uid })
    val references = family.mapNotNull { it.original?.document }.distinct()
    // Either no live record has an original document, or every live record links to the same one.
    require(references.size <= 1 && (references.isEmpty() || family.all { it.original?.document == references.single() })) {
        "Die Originalserie ist nicht eindeutig zugeordnet."
    }
    val base = references.singleOrNull()?.let { load(it) }
    if (base != null) {
        validateSnapshot(current)
        // This also covers records of other UIDs that share the document, because republishing
        // changes their link too.
        require(current.records.none { !it.deleted && it.sourceId == sourceId && it.original?.document == base.reference && it.conflict != null })
    }
    // Without an original document, the family itself is serialized to act as the merge base.
    val mergedText = mergeMailCalendarFile(
        base?.text ?: writeCalendarFile(family.map { it.event }), text, uid,
        base?.reference?.interpretationTimeZone.orEmpty())
    val projections = if (base == null) readCalendarFile(mergedText) else
        readCalendarFileInContext(mergedText, base.reference.interpretationTimeZone)
    val mergedEvents = projections.filter { calendarBaseUid(it) == uid }
    val mergedByKey = mergedEvents.associateBy { it.mailImportKey() }
    // Two merged events with the same key would make record matching ambiguous.
    require(mergedByKey.size == mergedEvents.size)
    require(expected.filter { it.deleted }.none { mergedByKey.containsKey(it.event.mailImportKey()) }) {
        "Die Datei würde ein zuvor gelöschtes Serienvorkommen wiederherstellen. Bitte die Serie zuerst prüfen."
    }
    val published = base?.let { publish(mergedText, it.reference) }
    // Published components are in the same order as the parsed projections.
    val components = published?.components?.zip(projections)
        ?.associate { (component, event) -> event.mailImportKey() to component }
        ?: emptyMap()
    val now = currentMorgaEpochMillis()
    // An incoming master (blank recurrence id) targets the whole family, so family records missing
    // from the merge are tombstoned.
    val updateMissing = incomingEvents.any { it.recurrenceId.isNullOrBlank() }
    val incomingKeys = incomingEvents.map { it.mailImportKey() }.toHashSet()
    val targetIds = family.filter { it.event.mailImportKey() in incomingKeys || updateMissing }
        .mapTo(hashSetOf()) { it.recordId }
    val records = current.records.map { record ->
        when {
            /**
             * A target found in the merge is replaced; a target not found is marked deleted, and
             * its version is still bumped.
             */
            record.recordId in targetIds -> mergedByKey[record.event.mailImportKey()]
                ?.let { event ->
                    record.copy(
                        event = importedEvent(source, sourceId, event),
                        dirty = record.dirty || cloudEligible, modifiedAtEpochMillis = now,
                        localVersion = record.localVersion + 1,
                        original = published?.let { saved -> CalendarOriginalLink(
                            saved.reference, components.getValue(event.mailImportKey())) },
                    )
                } ?: record.copy(dirty = record.dirty || cloudEligible, modifiedAtEpochMillis = now,
                    deleted = true, localVersion = record.localVersion + 1)
            /**
             * Records outside the family that share the document are relinked to the newly
             * published reference.
             */
            base != null && !record.deleted && record.sourceId == sourceId &&
                record.original?.document == base.reference -> {
                // `published` is non-null here because it is only null when `base` is null.
                val saved = published!!
                record.copy(dirty = record.dirty || cloudEligible, modifiedAtEpochMillis = now,
                    localVersion = record.localVersion + 1,
                    original = record.original.copy(document = saved.reference))
            }
            else -> record
        }
    }.toMutableList()
    val oldKeys = family.mapTo(hashSetOf()) { it.event.mailImportKey() }
    // Merged events with no matching old key, such as new occurrences, become new records.
    mergedEvents.filterNot { it.mailImportKey() in oldKeys }.forEach { event ->
        records += StoredCalendarEvent(newCalendarRecordId(), sourceId,
            importedEvent(source, sourceId, event), dirty = cloudEligible, modifiedAtEpochMillis = now,
            original = published?.let { CalendarOriginalLink(
                it.reference, components.getValue(event.mailImportKey())) })
    }
    // This caps the snapshot at 100,000 records.
    require(records.size <= 100_000)
    var next = current.copy(records = records,
        cloudUserId = (if (cloudEligible) cloudUserId else null) ?: current.cloudUserId)
    if (published != null) {
        next = next.retainOriginalSources(current)
        validateSnapshot(next)
        exportSnapshot(next, sourceId)
    }
    return CalendarOriginalImport(
        snapshot = next,
        result = CalendarImportResult(incomingEvents.size, 0, 0, published != null),
    )
}

/**
 * Imported events are rebound to the target calendar and marked as local, so later imports see
 * them as overwritable.
 */
private fun importedEvent(
    source: CalendarFileSource,
    sourceId: String,
    event: CalendarEvent,
) = event.copy(calendarId = sourceId, origin = CalendarEventOrigin.MORGA_LOCAL,
    sourceName = source.name, location = event.location, description = event.description)
