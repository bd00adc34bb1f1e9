/*
 * Builds the snapshot that results from importing an original calendar text into one importable
 * local source. It checks the cloud user, the target source and the absence of original conflicts,
 * then parses the text under a resolved time zone. An identical original that is already fully
 * imported is confirmed and returned unchanged. Otherwise the text is published to local storage
 * and one linked record is appended per component, and the proposed snapshot is validated and
 * exported for the target before it is returned.
 */
package de.teltedex.caldavmail.domain



/**
 * Pairs the resulting snapshot with the counts reported for the import.
 */
data class CalendarOriginalImport(
	val snapshot: CalendarEventStoreSnapshot,
	val result: CalendarImportResult,
)

suspend fun CalendarOriginalDocuments.prepareOriginalImport(
    current: CalendarEventStoreSnapshot,
    text: String,
    cloudEligible: Boolean,
    targetSourceId: String,
    cloudUserId: String?,
    expectedUid: String,
    interpretationTimeZone: String? = null,
): CalendarOriginalImport {
    /**
     * Fails only when the import is cloud-eligible, a user is given, and the store already belongs
     * to another non-empty user: stored a with given b fails, while stored null passes.
     */
    require(
        !(cloudEligible && cloudUserId != null && !current.cloudUserId.isNullOrEmpty() &&
            current.cloudUserId != cloudUserId)
    ) {
        "Der Kalenderspeicher ist bereits einem anderen MOrga-Benutzer zugeordnet."
    }
    val target = calendarFileSources(current).singleOrNull { it.id == targetSourceId && it.canImport }
        ?: throw IllegalArgumentException("Der Zielkalender für den Import ist nicht verfügbar.")
    val calendarId = morgaCalendarRecordId(target.id)
        ?: throw IllegalArgumentException("Das Original benötigt einen lokalen MOrga-Kalender.")
    /**
     * A conflict counts if any source conflict lists this calendar id, or if any target record has
     * both an original link and a conflict.
     */
    val targetHasOriginalConflict =
        current.originalSourceConflicts.any { calendarId in it.sourceIds } ||
            current.records.any { it.sourceId == target.id && it.original != null && it.conflict != null }
    require(!targetHasOriginalConflict) {
        "Bitte den Originalkonflikt vor dem Import auflösen."
    }
    val existingOriginal = originalUtf8(text)
    val generation = calendarOriginalDigest(existingOriginal)
    val existingSource = current.originalSources.singleOrNull {
        it.sourceId == target.id && it.document.generation == generation
    }
    val existingInterpretationTimeZone = existingSource?.document?.interpretationTimeZone
        ?.takeIf { it.isNotEmpty() }
    /**
     * Precedence: the zone of an identical existing original, then the normalised argument, then
     * the default.
     */
    val resolvedInterpretationTimeZone = existingInterpretationTimeZone
        ?: interpretationTimeZone?.let(::normalizeCalendarOriginalTimeZone)
        ?: calendarOriginalDefaultTimeZone()
    val components = inspectCalendarOriginal(text, resolvedInterpretationTimeZone)
    val events = if (components.isEmpty()) {
        emptyList()
    } else {
        readCalendarFileInContext(text, resolvedInterpretationTimeZone)
    }
    /**
     * Components and parsed events are paired by position below, so their counts must match
     * exactly.
     */
    require(events.size == components.size) {
        "Das Kalenderoriginal enthält nicht vollständig lesbare Terminkomponenten."
    }
    require(expectedUid.isBlank() || events.any { calendarBaseUid(it) == expectedUid }) {
        "Die Kalenderdatei enthält nicht die erwartete Einladung."
    }
    /**
     * Re-importing identical text changes nothing and reports every event as a duplicate, but only
     * after the stored copy and its records are checked.
     */
    if (existingSource != null) {
        // The same original is already imported: its stored records must still match it exactly.
        val loaded = load(existingSource.document)
        require(loaded.text == text)
        val records = current.records.filter {
            !it.deleted &&
                it.sourceId == target.id &&
                it.original?.document == existingSource.document
        }
        // Set equality plus equal counts: an extra record linked to an already covered component
        // fails the count.
        require(
            records.map { it.original!!.component }.toSet() == components.toSet() &&
                records.size == components.size
        ) {
            "Die vorhandene Originalquelle ist nicht mehr vollständig unverändert."
        }
        return CalendarOriginalImport(
            snapshot = current,
            result = CalendarImportResult(
                imported = 0,
                duplicates = events.size,
                conflicts = 0,
            ),
        )
    }
    /**
     * Deleted records are not filtered out, so a base UID matching even a deleted record rejects
     * the whole file.
     */
    val existingUids = current.records
        .filter { it.sourceId == target.id }
        .map { calendarBaseUid(it.event) }
        .toSet()
    require(events.none { calendarBaseUid(it) in existingUids }) {
        "Die Originaldatei überschneidet sich mit vorhandenen oder gelöschten Terminen; sie wurde nicht teilweise importiert."
    }
    /**
     * The total after import is capped at 100,000 records.
     */
    require(current.records.size + events.size <= 100000) {
        "Der Terminspeicher hat seine maximale Größe erreicht."
    }
    /**
     * With no previous reference, publish creates a fresh id and file id and writes the text
     * before the snapshot is built.
     */
    val document = publish(
        text,
        interpretationTimeZone = resolvedInterpretationTimeZone,
    )
    val now = currentMorgaEpochMillis()
    /**
     * Each event moves into the target calendar as a local record with empty resource id and etag.
     * It is marked dirty only when cloud-eligible and linked to the component at the same index.
     */
    val added = events.mapIndexed { index, event ->
        StoredCalendarEvent(
            recordId = newCalendarRecordId(),
            sourceId = target.id,
            event = event.copy(
                calendarId = target.id,
                origin = CalendarEventOrigin.MORGA_LOCAL,
                sourceName = target.name,
                resourceId = "",
                etag = "",
            ),
            dirty = cloudEligible,
            modifiedAtEpochMillis = now,
            original = CalendarOriginalLink(document.reference, components[index]),
        )
    }
    val calendars = if (current.calendars.any { it.id == calendarId }) {
        current.calendars
    } else {
        current.calendars +
            MorgaCalendarDefinition(calendarId, target.name)
    }
    /**
     * The target also becomes an authoritative original source scope; the cloud user changes only
     * for a cloud-eligible import with a given user id.
     */
    val proposed = current.copy(
        records = current.records + added,
        calendars = calendars,
        originalSources = current.originalSources +
            CalendarOriginalSource(target.id, document.reference),
        authoritativeOriginalSourceScopes =
            current.authoritativeOriginalSourceScopes + target.id,
        cloudUserId = if (cloudEligible) {
            cloudUserId ?: current.cloudUserId
        } else {
            current.cloudUserId
        },
    )
    validateSnapshot(proposed)
    exportSnapshot(proposed, target.id)
    return CalendarOriginalImport(
        snapshot = proposed,
        result = CalendarImportResult(
            imported = added.size,
            duplicates = 0,
            conflicts = 0,
            sourceChanged = true,
        ),
    )
}
