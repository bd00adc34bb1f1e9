/*
 * Groups a source's calendar records into UID families, exports one family as a CalDAV resource,
 * and turns an incoming CalDAV resource, or its deletion, into a new snapshot. Export and
 * replacement both recompute the family from the snapshot first and refuse to go on if it differs
 * from the caller's view or if any conflict touches the source. Replacement checks the prior
 * original documents, publishes the new text, maps incoming events onto existing rows by UID and
 * recurrence-id key, and rebuilds the record list. It returns the prospective snapshot with the
 * ids of every record that differs.
 */
package de.teltedex.caldavmail.domain

/**
 * Entries are grouped by calendarBaseUid of their calendar-file form, and each group becomes one
 * family keyed by that UID.
 */
internal fun CalendarEventStoreSnapshot.calDavFamilies(sourceId: String): List<CalendarDavFamily> =
    calendarFileEntries(records, sourceId)
        .groupBy { calendarBaseUid(it.second.forCalendarFile()) }
        .map { (uid, entries) ->
            require(uid.isNotBlank())
            // The size check below catches a record id that appears twice in one group, which the
            // set would otherwise merge silently.
            val ids = entries.map { it.first.recordId }.toSet()
            require(ids.size == entries.size)
            CalendarDavFamily(uid, ids)
        }

internal suspend fun CalendarOriginalDocuments.exportCalDavFamily(
    snapshot: CalendarEventStoreSnapshot,
    sourceId: String,
    family: CalendarDavFamily,
): CalendarFileExport {
    // If the family gained or lost a record id since the caller listed it, the recomputed family
    // no longer equals the given one and export is refused.
    val actual = snapshot.calDavFamilies(sourceId).singleOrNull { it.uid == family.uid }
    require(actual == family) { "Die Kalenderzuordnung hat sich geändert. Bitte erneut abgleichen." }
    require(snapshot.records.none { it.recordId in family.recordIds && it.conflict != null }) {
        "Bitte zuerst den Kalenderkonflikt auflösen."
    }
    require(snapshot.originalSourceConflicts.none { conflict ->
        conflict.sourceIds.any { morgaCalendarSourceId(it) == sourceId }
    }) { "Bitte zuerst den Kalenderkonflikt auflösen." }
    val exported = exportSnapshot(
        snapshot = snapshot,
        sourceId = sourceId,
        selectedRecordIds = family.recordIds,
    )
    // The time zone comes from the first family record that has an original document; if none has
    // one, an empty string is used.
    val timeZone = snapshot.records
        .filter { it.recordId in family.recordIds }
        .firstNotNullOfOrNull { it.original?.document?.interpretationTimeZone }
        .orEmpty()
    val resource = projectCalDavResource(exported.icalendar, timeZone)
    val resultFamily = inspectGeneratedCalendarExport(resource, timeZone)
    // Reading the generated resource back must yield one event per record id and only this UID, so
    // a lost or merged component fails here.
    require(resultFamily.size == family.recordIds.size && resultFamily.all { it.uid == family.uid })
    return CalendarFileExport(resource, resultFamily.size)
}

internal suspend fun CalendarOriginalDocuments.prepareCalDavReplacement(
    current: CalendarEventStoreSnapshot,
    sourceId: String,
    uid: String,
    expected: List<StoredCalendarEvent>,
    text: String?,
    cloudEligible: Boolean,
    cloudUserId: String?,
    interpretationTimeZone: String = calendarOriginalDefaultTimeZone(),
): CalendarDavPreparedChange = prepareCalendarDavReplacement(
    current, sourceId, uid, expected, text, cloudEligible, cloudUserId,
    interpretationTimeZone, null,
)

internal suspend fun CalendarOriginalDocuments.prepareTeamCalDavReplacement(
    current: CalendarEventStoreSnapshot,
    teamId: String,
    name: String,
    uid: String,
    expected: List<StoredCalendarEvent>,
    text: String?,
    cloudUserId: String,
    interpretationTimeZone: String,
): CalendarDavPreparedChange {
    // The team id must be a lowercase version-4 UUID string: the third group starts with 4 and the
    // fourth with 8, 9, a or b.
    require(Regex("[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}").matches(teamId))
    // The snapshot must hold only this team: no calendar definitions, and every record belongs to
    // the team source.
    require(current.calendars.isEmpty() && current.records.all { it.sourceId == "team-calendar:$teamId" })
    return prepareCalendarDavReplacement(
        current, "team-calendar:$teamId", uid, expected, text, true, cloudUserId,
        interpretationTimeZone, CalendarFileSource("team-calendar:$teamId", name, true),
    )
}

/**
 * Replaces a whole UID family in one source with the events parsed from text, or deletes it when
 * text is null. Expected is the caller's view of the family's rows, deleted rows included, and any
 * mismatch with current aborts the change.
 */
private suspend fun CalendarOriginalDocuments.prepareCalendarDavReplacement(
    current: CalendarEventStoreSnapshot,
    sourceId: String,
    uid: String,
    expected: List<StoredCalendarEvent>,
    text: String?,
    cloudEligible: Boolean,
    cloudUserId: String?,
    interpretationTimeZone: String,
    teamSource: CalendarFileSource?,
): CalendarDavPreparedChange {
    // Duplicate ids in expected are rejected up front because the set comparisons below would hide
    // them.
    require(uid.isNotBlank() && expected.map { it.recordId }.distinct().size == expected.size)
    val expectedIds = expected.map { it.recordId }.toHashSet()
    require(current.records.filter { it.recordId in expectedIds }.toSet() == expected.toSet()) {
        "Die Kalenderzuordnung hat sich geändert. Bitte erneut abgleichen."
    }
    // A team source is used as given; otherwise exactly one importable file source with this id
    // must exist.
    val source = teamSource ?: calendarFileSources(current).singleOrNull { it.id == sourceId && it.canImport }
        ?: throw IllegalArgumentException("Required value was null.")
    val calendarId = if (teamSource == null) requireNotNull(morgaCalendarRecordId(sourceId)) else null
    // For a cloud-eligible change where both the snapshot and the caller name a cloud user, they
    // must match; a blank id on either side passes.
    require(!cloudEligible || cloudUserId.isNullOrBlank() || current.cloudUserId.isNullOrBlank() ||
        current.cloudUserId == cloudUserId)
    require(expected.all { it.sourceId == sourceId && it.conflict == null &&
        it.event.origin == CalendarEventOrigin.MORGA_LOCAL })
    require(current.originalSourceConflicts.none { conflict ->
        conflict.sourceIds.any { morgaCalendarSourceId(it) == sourceId }
    })
    val visibleExpected = expected.filterNot { it.deleted }
    val familyAtStart = current.calDavFamilies(sourceId).singleOrNull { it.uid == uid }
    val familyIds = familyAtStart?.recordIds.orEmpty()
    // If the UID has no family yet, familyIds is empty, so the check passes only when there are no
    // visible expected rows, as in a create.
    require(familyIds == visibleExpected.map { it.recordId }.toSet()) {
        "Die Kalenderdatei ist keiner vollständigen UID-Familie zugeordnet."
    }
    // Rows of this source with the same base UID but left out of expected would survive beside the
    // new family, so they are refused.
    require(current.records.none { it.sourceId == sourceId && it.recordId !in expectedIds && calendarBaseUid(it.event) == uid })
    // Each expected row needs its own key; two rows for the same master or the same override fail
    // the size check.
    val rowsByKey = expected.associateBy { calendarDavReplacementKey(uid, it.event) }
    require(rowsByKey.size == expected.size)
    current.validateOriginalSourceScopes()
    validateSnapshot(current)

    // Each old original document must still be fully covered by the non-deleted, conflict-free
    // rows of this source that point at it.
    val previousDocuments = visibleExpected.mapNotNull { it.original?.document }.distinct()
    for (previousReference in previousDocuments) {
        val sourceMembers = current.records.filter {
            !it.deleted && it.sourceId == sourceId && it.original?.document == previousReference
        }
        require(sourceMembers.none { it.conflict != null })
        val previousDocumentDecoded = load(previousReference)
        requireCompleteCalendarOriginalMembership(
            previousDocumentDecoded,
            sourceMembers.map { CalendarOriginalSourceMember(it.recordId, requireNotNull(it.original).component) },
        )
    }

    // Rows keep the zone their document was read in; the parameter applies only when no row has an
    // original document, and two different zones abort.
    val previousTimeZones = expected.mapNotNull { it.original?.document?.interpretationTimeZone }.distinct()
    require(previousTimeZones.size <= 1) { "Die ursprüngliche Zeitzone der DAV-Familie ist nicht eindeutig." }
    val effectiveTimeZone = previousTimeZones.singleOrNull() ?: interpretationTimeZone
    // A null text imports nothing, so every expected row takes the deletion path when rows are
    // rebuilt.
    val imported = if (text == null) {
        emptyList()
    } else {
        // The text must already be in the exact form that projection produces, so components the
        // projection would drop or alter are refused rather than lost.
        require(projectCalDavResource(text, effectiveTimeZone) == text) {
            "Die DAV-Datei enthält nicht unterstützte Kalenderbestandteile."
        }
        readCalendarFileInContext(text, effectiveTimeZone).also {
            require(it.isNotEmpty() && it.all { event -> calendarBaseUid(event) == uid })
        }
    }
    val incomingKeys = imported.map { calendarDavReplacementKey(uid, it) }
    require(incomingKeys.toSet().size == incomingKeys.size)

    val previousReference = visibleExpected.mapNotNull { it.original?.document }
        .distinct().singleOrNull()
    val previousDocument = previousReference?.let { load(it) }
    // The existing original document can be republished in place only if it holds exactly this family
    val reuseExact = text != null && previousDocument != null &&
        visibleExpected.all { it.original?.document == previousDocument.reference } &&
        previousDocument.components.toSet() == visibleExpected.map { requireNotNull(it.original).component }.toSet() &&
        previousDocument.components.all { it.uid == uid } &&
        projectCalDavResource(previousDocument.text, effectiveTimeZone) == previousDocument.text

    var prospective: CalendarEventStoreSnapshot = current
    // Without reuse, rows tied to old originals are removed first; any expected rows that vanish
    // there are added back when rows is built.
    if (!reuseExact && visibleExpected.any { it.original != null }) {
        prospective = removeStoredOriginalRecords(
            snapshot = current,
            removedIds = visibleExpected.filter { it.original != null }.map { it.recordId }.toSet(),
            cloudEligible = cloudEligible,
        )
    }

    val publishedDocument = text?.let {
        publish(it, (if (reuseExact) previousDocument!!.reference else null), effectiveTimeZone)
    }
    val now = currentMorgaEpochMillis()
    // The index-th imported event is linked to the index-th published component. A matched old row
    // keeps its id and remote revision, and its version goes from 3 to 4; a new event gets a fresh
    // id, revision 0 and version 1.
    val replacements = imported.mapIndexed { index, event ->
        val old = rowsByKey[calendarDavReplacementKey(uid, event)]
        StoredCalendarEvent(
            recordId = old?.recordId ?: newCalendarRecordId(),
            sourceId = sourceId,
            event = event.copy(
                calendarId = sourceId,
                origin = CalendarEventOrigin.MORGA_LOCAL,
                sourceName = source.name,
                resourceId = "",
                etag = "",
            ),
            remoteRevision = old?.remoteRevision ?: 0L,
            dirty = old?.dirty == true || cloudEligible,
            modifiedAtEpochMillis = now,
            localVersion = (old?.localVersion ?: 0L) + 1L,
            original = CalendarOriginalLink(requireNotNull(publishedDocument).reference, publishedDocument.components[index]),
        )
    }.associateBy { it.recordId }.toMutableMap()
    val existingIds = prospective.records.mapTo(HashSet()) { it.recordId }
    // Each row is kept, swapped for its replacement, kept as already deleted, made a dirty
    // tombstone when cloud-eligible, or dropped; replacements still left over are new events and
    // are appended.
    val rows = (prospective.records + expected.filter { it.recordId !in existingIds }).mapNotNull { row ->
        when {
            row.recordId !in expectedIds -> row
            replacements.containsKey(row.recordId) -> replacements.remove(row.recordId)
            row.deleted -> row
            cloudEligible -> row.copy(
                dirty = true, deleted = true, modifiedAtEpochMillis = now,
                localVersion = row.localVersion + 1L,
            )
            else -> null
        }
    } + replacements.values
    require(rows.size <= 100_000)
    // An earlier entry for this source and the published document id is dropped before the new one
    // is added, so reusing a document leaves one entry.
    val retainedSources = prospective.originalSources.filterNot {
        publishedDocument != null && it.sourceId == sourceId && it.document.id == publishedDocument.reference.id
    } + listOfNotNull(publishedDocument?.let { CalendarOriginalSource(sourceId, it.reference) })
    prospective = prospective.copy(
        records = rows,
        cloudUserId = if (cloudUserId != null && cloudEligible) cloudUserId else current.cloudUserId,
        calendars = if (calendarId != null && prospective.calendars.none { it.id == calendarId }) {
            prospective.calendars + MorgaCalendarDefinition(calendarId, source.name)
        } else {
            prospective.calendars
        },
        originalSources = retainedSources,
    )
    // The export result is discarded, so that call matters only if it throws and rejects the
    // change.
    prospective = prospective.retainOriginalSources(current).markOriginalSourceEdits(
        current,
    )
    prospective.validateOriginalSourceScopes()
    validateSnapshot(prospective)
    exportSnapshot(prospective, sourceId)

    val oldRows = current.records.associateBy { it.recordId }
    val newRows = prospective.records.associateBy { it.recordId }
    // A record id counts as changed when it was added, removed or differs in any field.
    val changed = (oldRows.keys + newRows.keys).filter { oldRows[it] != newRows[it] }.toSet()
    return CalendarDavPreparedChange(prospective, changed)
}

/**
 * An event with base UID U and no recurrence id keys as (U, ""), and an override with recurrence
 * id R keys as (U, R).
 */
private fun calendarDavReplacementKey(uid: String, event: CalendarEvent): Pair<String, String> {
    val base = if (calendarBaseUid(event) == uid) {
        event
    } else {
        // An event whose base UID differs is accepted only as an override with this exact uid; its
        // recurrence fields are cleared on a copy to find the base.
        require(event.uid == uid && event.recurrenceId != null)
        event.copy(recurrenceId = null, recurrenceRule = null, recurrenceProperties = "")
    }
    return calendarBaseUid(base) to (event.recurrenceId ?: "")
}
