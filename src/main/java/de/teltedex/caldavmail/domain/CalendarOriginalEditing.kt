/*
 * Keeps stored calendar records and the iCalendar original documents behind them consistent when
 * records are removed, occurrences are excluded or added, or components are edited. Each operation
 * loads the current document, builds new text from it, publishes that text and reads the published
 * events back. It then requires the read-back projection to match what the records hold before
 * rewriting the snapshot. Every record of the same source that pointed at the old document
 * reference is moved to the published reference and gets a higher localVersion. Removed records
 * become dirty deleted entries when cloudEligible is true and are otherwise dropped from the
 * snapshot.
 */
package de.teltedex.caldavmail.domain

/**
 * Every id must name an existing record that is neither deleted nor in conflict, and at least one
 * of them must be backed by an original.
 */
suspend fun CalendarOriginalDocuments.removeStoredOriginalRecords(
    snapshot: CalendarEventStoreSnapshot,
    removedIds: Set<String>,
    cloudEligible: Boolean
): CalendarEventStoreSnapshot {
    require(removedIds.isNotEmpty())
    val removed = snapshot.records.filter { it.recordId in removedIds }
    require(removed.size == removedIds.size && removed.none { it.deleted || it.conflict != null })
    // Grouping on source and document collapses several removed records of one document into a
    // single root, so each document is republished once.
    val roots = removed.filter { it.original != null }.groupBy {
        it.sourceId to requireNotNull(it.original).document
    }.keys
    require(roots.isNotEmpty())
    return rebindOriginalMembership(snapshot, roots, removedIds, cloudEligible)
}

/** Removes the selected occurrence or records from their calendar originals; returns null when no original is involved. */
suspend fun CalendarOriginalDocuments.removeOriginalSelection(
    snapshot: CalendarEventStoreSnapshot,
    sourceId: String,
    event: CalendarEvent,
    matchingIds: Set<String>,
    cloudEligible: Boolean
): CalendarEventStoreSnapshot? {
    // A series master is looked up only for a local occurrence with a non-blank recurrence id:
    // non-deleted local series masters of the same source whose uid equals the event's base uid.
    val master = if (event.origin == CalendarEventOrigin.MORGA_LOCAL &&
        event.recurrenceId?.isNotBlank() == true) {
        snapshot.records.filter {
            !it.deleted && it.sourceId == sourceId &&
                it.event.uid == calendarBaseUid(event) && it.event.isLocalSeriesMaster()
        }
    } else emptyList()
    // Occurrence exclusion is used only when the first master found carries an original; a second
    // master at that point is rejected as ambiguous.
    master.firstOrNull()?.takeIf { it.original != null }?.let {
        require(master.size == 1) {
            "Die Originalserie ist nicht eindeutig zugeordnet."
        }
        return removeStoredOriginalOccurrence(
            snapshot, it, event, matchingIds, cloudEligible
        )
    }
    // Otherwise the matching records are removed outright if any of them has an original; null
    // tells the caller that no original document is involved.
    return if (snapshot.records.any { it.recordId in matchingIds && it.original != null }) {
        removeStoredOriginalRecords(snapshot, matchingIds, cloudEligible)
    } else null
}

/** Rebinds active original sources whose documents no longer match their stored records. */
suspend fun CalendarOriginalDocuments.normalizeActiveOriginalSources(
    snapshot: CalendarEventStoreSnapshot,
    scopes: Set<String>
): CalendarEventStoreSnapshot {
    // A source needs rebinding when its document's component set differs from the components
    // referenced by its live records; for example, a document holding A, B and C with records for
    // only A and B is republished with A and B.
    val roots = snapshot.originalSources.filter {
        it.sourceId in scopes
    }.filter { source ->
        val selected = snapshot.records.filter {
            !it.deleted && it.sourceId == source.sourceId &&
                it.original?.document == source.document
        }.map { it.original!!.component }.toSet()
        load(source.document).components.toSet() != selected
    }
    val rootKeys = roots.map { it.sourceId to it.document }.toSet()
    if (rootKeys.isEmpty()) return snapshot
    // Rebinding runs with cloudEligible set to true, so every rebound record becomes dirty, and
    // the pre-normalization snapshot is passed to markOriginalSourceEdits.
    return rebindOriginalMembership(
        snapshot, rootKeys, removedIds = emptySet(), cloudEligible = true
    ).markOriginalSourceEdits(snapshot)
}

/** Republishes each root document with only its surviving components and rebinds the records to the new references. */
private suspend fun CalendarOriginalDocuments.rebindOriginalMembership(
    snapshot: CalendarEventStoreSnapshot,
    roots: Set<Pair<String, CalendarOriginalReference>>,
    removedIds: Set<String>,
    cloudEligible: Boolean
): CalendarEventStoreSnapshot {
    val sources = snapshot.originalSources.toMutableList()
    val replacements = mutableMapOf<Pair<String, CalendarOriginalReference>, CalendarOriginalReference>()
    // Each root is refused while any original source conflict lists a source id that maps to this
    // source.
    roots.forEach { (sourceId, reference) ->
        require(snapshot.originalSourceConflicts.none { conflict ->
            conflict.sourceIds.any { morgaCalendarSourceId(it) == sourceId }
        }) { "Bitte zuerst den Kalenderkonflikt auflösen." }
        val before = load(reference)
        val survivors = snapshot.records.filter {
            !it.deleted && it.recordId !in removedIds && it.sourceId == sourceId &&
                it.original?.document == reference
        }
        require(survivors.none { it.conflict != null })
        val selected = survivors.map { requireNotNull(it.original).component }.toSet()
        // The export keeps the document text but selects only the surviving components, in the
        // order the document already lists them.
        val exported = exportCalendarOriginalDocuments(listOf(CalendarOriginalExportPart(
            documentId = reference.id, text = before.text,
            selected = before.components.filter { it in selected }
                .map(::CalendarOriginalExportSelection),
            interpretationTimeZone = reference.interpretationTimeZone
        )))
        // The exported event count, the published component list and each survivor's read-back
        // projection are all checked, so the snapshot is never rewritten against a document that
        // lost or altered a surviving event.
        require(exported.eventCount == survivors.size)
        val after = publish(exported.icalendar, reference)
        require(after.components == before.components.filter { it in selected })
        val read = after.components.zip(after.readEvents()).toMap()
        require(survivors.all { it.event.originalProjection() ==
            read.getValue(requireNotNull(it.original).component).originalProjection() })
        replacements[sourceId to reference] = after.reference
        // The existing source entry is found by document id alone, and its full reference must
        // equal the loaded one; a differing stored reference stops the operation.
        val existingSourceIndex = sources.indexOfFirst {
            it.sourceId == sourceId && it.document.id == reference.id
        }
        if (existingSourceIndex >= 0) {
            require(sources[existingSourceIndex].document == reference)
            sources[existingSourceIndex] = CalendarOriginalSource(sourceId, after.reference)
        } else sources += CalendarOriginalSource(sourceId, after.reference)
    }
    val now = currentMorgaEpochMillis()
    // Removed records become deleted entries or are dropped; records that are deleted or carry no
    // original stay as they are; the rest move to the replacement reference when their source and
    // old document were republished.
    val records = snapshot.records.mapNotNull { record ->
        if (record.recordId in removedIds) {
            if (cloudEligible) record.copy(
                dirty = true, deleted = true, modifiedAtEpochMillis = now,
                localVersion = record.localVersion + 1L
            ) else null
        } else if (record.deleted || record.original == null) record
        else replacements[record.sourceId to record.original.document]?.let {
            record.copy(
                original = record.original.copy(document = it),
                dirty = record.dirty || cloudEligible,
                modifiedAtEpochMillis = now, localVersion = record.localVersion + 1L
            )
        } ?: record
    }
    return snapshot.copy(records = records, originalSources = sources)
}

/**
 * Excludes one occurrence from the master's series in the original document and removes the given
 * records. The master must not be in conflict and must not be among the removed ids.
 */
suspend fun CalendarOriginalDocuments.removeStoredOriginalOccurrence(
    snapshot: CalendarEventStoreSnapshot,
    master: StoredCalendarEvent,
    occurrence: CalendarEvent,
    removedIds: Set<String>,
    cloudEligible: Boolean
): CalendarEventStoreSnapshot {
    require(master.conflict == null && master.recordId !in removedIds)
    val link = requireNotNull(master.original)
    val before = load(link.document)
    val text = excludeCalendarOriginalOccurrence(
        before.text, link.component, occurrence, before.reference.interpretationTimeZone
    )
    // Nothing changes when the exclusion leaves the text as it was and no records are to be
    // removed; with removed ids present, the text is published even if unchanged.
    if (text == before.text && removedIds.isEmpty()) return snapshot
    val after = publish(text, link.document)
    val read = after.components.zip(after.readEvents()).toMap()
        .getValue(link.component)
    // The master takes the recurrence properties read back from the document, so its stored series
    // reflects the new exclusion.
    val updatedMaster = master.event.copy(
        recurrenceProperties = read.recurrenceProperties
    )
    require(updatedMaster.originalProjection() == read.originalProjection()) {
        "Der Serienausschluss kann nicht vollständig im Kalenderoriginal erhalten werden."
    }
    // When publishing kept the same reference, only the removed records are touched below.
    val changed = after.reference != before.reference
    val now = currentMorgaEpochMillis()
    val records = snapshot.records.mapNotNull { record ->
        if (record.recordId in removedIds) {
            if (cloudEligible) record.copy(
                dirty = true, deleted = true, modifiedAtEpochMillis = now,
                localVersion = record.localVersion + 1L) else null
        } else if (!changed || record.deleted || record.sourceId != master.sourceId ||
            record.original?.document != link.document) record
        else record.copy(
            event = if (record.recordId == master.recordId) updatedMaster else record.event,
            original = record.original.copy(document = after.reference), dirty = record.dirty || cloudEligible,
            modifiedAtEpochMillis = now, localVersion = record.localVersion + 1L)
    }
    return snapshot.copy(records = records)
}

/**
 * Adds an override occurrence to the master's original document and then edits it as an ordinary
 * original component.
 */
suspend fun CalendarOriginalDocuments.createStoredOriginalOccurrence(
    snapshot: CalendarEventStoreSnapshot,
    edited: StoredCalendarEvent,
    master: StoredCalendarEvent,
    participant: String?,
    cancellation: Boolean = false,
    teamEdit: Boolean = false
): CalendarEventStoreSnapshot {
    require(master.conflict == null && !master.deleted)
    val parent = requireNotNull(master.original)
    val before = load(parent.document)
    val materialized = materializeCalendarOriginalOccurrence(
        before.text, parent.component, edited.event, before.reference.interpretationTimeZone
    )
    val components = inspectCalendarOriginal(
        materialized, before.reference.interpretationTimeZone
    )
    // Materializing must append exactly one component at the end and leave every existing
    // component unchanged.
    require(components.size == before.components.size + 1 &&
        components.dropLast(1) == before.components)
    val component = components.last()
    // The new component has to share the parent's uid and carry a recurrence id, that is, be an
    // override of the parent series.
    require(component.uid == parent.component.uid &&
        component.recurrenceId.isNotEmpty())
    val target = edited.copy(original = CalendarOriginalLink(parent.document, component))
    return editStoredOriginal(
        snapshot, target, participant, materialized, cancellation, teamEdit
    )
}

/**
 * Rewrites one original component from the edited record, republishes the document and rebinds
 * every record that shares it. When materializedText is given it is used as the source in place of
 * the loaded text.
 */
suspend fun CalendarOriginalDocuments.editStoredOriginal(
    snapshot: CalendarEventStoreSnapshot,
    edited: StoredCalendarEvent,
    participant: String? = null,
    materializedText: String? = null,
    cancellation: Boolean = false,
    teamEdit: Boolean = false
): CalendarEventStoreSnapshot {
    val link = requireNotNull(edited.original)
    val before = load(link.document)
    val source = materializedText ?: before.text
    // Materialized text holds one more component than the stored document: the edited record's own
    // component, added at the end.
    val expectedComponents = if (materializedText == null) before.components
    else before.components + link.component
    require(inspectCalendarOriginal(source, before.reference.interpretationTimeZone) ==
        expectedComponents)
    // Cancellation takes precedence, then a participant's reply, then a full component edit; a
    // team edit also passes the current sequence of the component at its index in the document.
    val text = if (cancellation) cancelCalendarOriginalComponent(
        source, link.component, edited.event, before.reference.interpretationTimeZone
    ) else participant?.let {
        editCalendarOriginalParticipation(
            source, link.component, edited.event, it,
            before.reference.interpretationTimeZone
        )
    } ?: editCalendarOriginalComponent(
        source, link.component, edited.event, before.reference.interpretationTimeZone,
        if (teamEdit) readCalendarFileInContext(
            source, before.reference.interpretationTimeZone
        )[expectedComponents.indexOf(link.component)].sequence else null)
    val after = publish(text, link.document)
    require(expectedComponents == after.components) {
        "Die bearbeitete Originalkomponente ist nicht mehr eindeutig zugeordnet."
    }
    val read = after.components.zip(after.readEvents()).toMap().getValue(link.component)
    // Timed events adopt the time zone the document reports before the comparison, so a zone
    // difference alone does not count as a mismatch; all-day events are compared unchanged.
    val expected = if (edited.event.allDay) edited.event.originalProjection() else
        edited.event.copy(timeZoneId = read.timeZoneId).originalProjection()
    require(expected == read.originalProjection()) {
        "Die Bearbeitung kann nicht vollständig im Kalenderoriginal erhalten werden."
    }
    // All-day events are stored with the start and end read back from the document; timed events
    // change only their time zone.
    val persistedEvent = if (edited.event.allDay) edited.event.copy(
        startEpochMillis = read.startEpochMillis, endEpochMillis = read.endEpochMillis,
        timeZoneId = read.timeZoneId
    ) else edited.event.copy(timeZoneId = read.timeZoneId)
    val records = snapshot.records.map { record ->
        when {
            /**
             * The edited record replaces its stored version with its own dirty flag and version,
             * pointing at the published reference.
             */
            record.recordId == edited.recordId ->
                edited.copy(
                    event = persistedEvent,
                    original = link.copy(document = after.reference)
                )
            record.deleted || record.sourceId != edited.sourceId ||
                record.original?.document != link.document -> record
            else -> record.copy(
                original = record.original.copy(document = after.reference),
                dirty = record.dirty || edited.dirty,
                modifiedAtEpochMillis = edited.modifiedAtEpochMillis,
                localVersion = record.localVersion + 1L
            )
        }
    }
    return snapshot.copy(records = records)
}
