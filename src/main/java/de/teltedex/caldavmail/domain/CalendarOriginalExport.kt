/*
 * Builds the export text for one calendar source. It combines stored original calendar documents
 * with regenerated text for records that have no original. exportSnapshot filters the records and,
 * if asked, applies series cancellations through calendarFileEntries, then narrows them to an
 * optional selection. When no originals or bindings apply, it writes a plain calendar file.
 * Otherwise it loads each referenced document with selections for its entries, groups records
 * without originals into generated parts, and merges them all. The merged event count must equal
 * the entry count.
 */
package de.teltedex.caldavmail.domain

suspend fun CalendarOriginalDocuments.exportSnapshot(
    snapshot: CalendarEventStoreSnapshot,
    sourceId: String, inheritCancellations: Boolean = true,
    selectedRecordIds: Set<String>? = null,
): CalendarFileExport {
    snapshot.validateOriginalSourceScopes()
    val records = snapshot.records.filter { it.sourceId == sourceId }
    // Without inherited cancellations, deleted records are dropped and each event is kept as
    // stored, so a cancelled master does not cancel its occurrences.
    val all = if (inheritCancellations) calendarFileEntries(records, sourceId)
    else records.filterNot { it.deleted }.map { it to it.event }.sortedBy { (_, event) -> event.startEpochMillis }
    // A selection must not be empty, and every selected id must be an exportable entry, so
    // selecting the id of a deleted record fails here.
    require(selectedRecordIds == null || selectedRecordIds.isNotEmpty() && all.map { (record, _) -> record.recordId }.containsAll(selectedRecordIds))
    val entries = all.filter { (record) -> selectedRecordIds == null || record.recordId in selectedRecordIds }
    val originals = records.filter { it.original != null && (selectedRecordIds == null || it.recordId in selectedRecordIds) }
    val originalIds = originals.map { requireNotNull(it.original).document.id }.toSet()
    val bindings = snapshot.originalSources.filter {
        // With a selection, only bindings whose document belongs to a selected record are kept;
        // without one, every binding of the source is kept.
        it.sourceId == sourceId && (selectedRecordIds == null || it.document.id in originalIds)
    }
    // A regenerated event's DTSTAMP is its record's last change, so unchanged records export the same text.
    fun regenerated(rows: List<Pair<StoredCalendarEvent, CalendarEvent>>): String {
        // Cuts the newest change time to whole seconds, so 5999 becomes 5000; with no rows or a
        // zero time the file is written without the edit-time wrapper.
        val stamp = (rows.maxOfOrNull { it.first.modifiedAtEpochMillis } ?: 0L) / 1000L * 1000L
        val events = rows.map { it.second }
        return if (stamp > 0L) withDavCalendarOriginalEditTime(stamp) { writeCalendarFile(events) } else writeCalendarFile(events)
    }
    if (originals.isEmpty() && bindings.isEmpty()) {
        // No original documents involved: export the plain events.
        if (records.any { !it.deleted && it.conflict?.let { c -> CalendarEventStoreCodec.isOriginalRecord(c.payload) } == true }) {
            throw IllegalArgumentException("Bitte den Kalenderkonflikt vor dem Export auflösen.")
        }
        val document = regenerated(entries)
        return CalendarFileExport(document, entries.size)
    }
    // A conflict blocks the export when the record links an original or when the conflicting
    // payload is itself an original record.
    require(entries.none { (record) -> record.conflict?.let { record.original != null || CalendarEventStoreCodec.isOriginalRecord(it.payload) } == true }) {
        "Bitte den Kalenderkonflikt vor dem Originalexport auflösen."
    }

    val parts = mutableListOf<CalendarOriginalExportPart>()
    val originalsByDocument = originals.groupBy { requireNotNull(it.original).document.id }
    // In authoritative scopes only documents with at least one live record are exported.
    val documentIds =
        if (sourceId in snapshot.authoritativeOriginalSourceScopes)
            originalsByDocument.filterValues { records -> records.any { !it.deleted } }.keys
        else originalsByDocument.keys
    // Bound documents come first, then documents reached only through records, and each id appears
    // once.
    for (id in (bindings.map { it.document.id } + documentIds).distinct()) {
        val selectedRecords = originalsByDocument[id].orEmpty()
        val activeRecords = selectedRecords.filterNot { it.deleted }
        // singleOrNull also gives null when several bindings share the id, so that document is
        // then handled as unbound.
        val binding = bindings.singleOrNull { it.document.id == id }
        // The bound source document comes first; without a binding, deleted records
        // stand in when no live ones remain.
        val documentRecords = if (binding != null) activeRecords else activeRecords.ifEmpty { selectedRecords }
        // Each distinct document is loaded once for this id, the binding's document before the
        // records' own documents.
        val references = (listOfNotNull(binding?.document) + documentRecords.map { requireNotNull(it.original).document }).distinct()
        for (reference in references) {
            val document = load(reference)
            parts += CalendarOriginalExportPart(
                id,
                document.text,
                entries
                    .filter { (record, _) -> record.original?.document == reference }
                    .map { (record, event) ->
                        val link = requireNotNull(record.original)
                        // The base UID is filled in only when a stored occurrence appears without
                        // a recurrence id in the file view, and the cancellation only when it
                        // differs from the stored one.
                        CalendarOriginalExportSelection(
                            link.component,
                            if (record.event.recurrenceId != null && event.recurrenceId == null) calendarBaseUid(event.forCalendarFile()) else "",
                            event.cancellation.takeIf { it != record.event.cancellation },
                        )
                    },
                false,
                reference.interpretationTimeZone,
            )
        }
    }
    // Entries without originals are grouped by base UID, so a series and its occurrences share one
    // generated part, named by its index.
    entries.filter { it.first.original == null }
        .groupBy { calendarBaseUid(it.second.forCalendarFile()) }
        .values.forEachIndexed { index, legacyEntries ->
            val document = regenerated(legacyEntries)
            parts += CalendarOriginalExportPart(
                "legacy:$index", document,
                inspectGeneratedCalendarExport(document, "").map { CalendarOriginalExportSelection(it) },
                generated = true,
            )
        }
    val export = exportCalendarOriginalDocuments(parts)
    // Checks that merging neither lost nor added events relative to the selection.
    if (export.eventCount != entries.size) throw IllegalArgumentException("Die Originalauswahl konnte nicht vollständig exportiert werden.")
    return export
}

/**
 * The live records of one calendar with the events as the calendar file shows them (a cancelled
 * series master cancels its occurrences), sorted by start time.
 */
internal fun calendarFileEntries(
    records: List<StoredCalendarEvent>,
    sourceId: String,
): List<Pair<StoredCalendarEvent, CalendarEvent>> {
    val live = records.filter { it.sourceId == sourceId && !it.deleted }
    // zip pairs events by position, so withCalendarFileCancellations must return the events in the
    // order of the live records.
    return live.zip(live.map { it.event }.withCalendarFileCancellations())
        .sortedBy { (_, event) -> event.startEpochMillis }
}

/** The calendars an event file can go to: the MOrga calendars of the store and the built-in one. */
fun calendarFileSources(snapshot: CalendarEventStoreSnapshot): List<CalendarFileSource> =
    (snapshot.calendars.filterNot { it.deleted }.map { CalendarFileSource(it.sourceId, it.name, true) } +
        CalendarFileSource(
            defaultCalendarFileSourceId,
            "MOrga",
            snapshot.calendarTombstones.none { it.sourceId == defaultCalendarFileSourceId },
        )).distinctBy { it.id }
