/*
 * Moves a stored recurring series (its master and any overrides) to another calendar source. It
 * exports the series as iCalendar, prepares and publishes it as a new original document, then
 * rebuilds each record from the published components. The require checks run before the returned
 * snapshot is built, so a conflicted, inconsistent or lossy move throws instead. Records outside
 * the series come from the snapshot that removeStoredOriginalRecords returns.
 */
package de.teltedex.caldavmail.domain

internal suspend fun CalendarOriginalDocuments.moveStoredOriginalFamily(
    snapshot: CalendarEventStoreSnapshot,
    series: List<StoredCalendarEvent>,
    edited: CalendarEvent,
    cloudEligible: Boolean
): CalendarEventStoreSnapshot {
    // single throws unless exactly one record has a blank recurrence id, so the series needs one
    // master.
    val master = series.single { it.event.recurrenceId.isNullOrBlank() }
    require(series.all { !it.deleted && it.conflict == null })
    val touchedSources = setOf(master.sourceId, edited.calendarId)
    // Both the origin and the target source are checked, with each conflict id mapped through
    // morgaCalendarSourceId before comparing.
    require(snapshot.originalSourceConflicts.none { conflict ->
        conflict.sourceIds.any { touchedSources.contains(morgaCalendarSourceId(it)) }
    }) {
        "Bitte zuerst den Kalenderkonflikt der Ausgangs- oder Zielquelle auflösen."
    }
    val roots = series.mapNotNull { it.original?.document?.id }.toSet()
    // The export sees only the series and its own original documents in the master's source, so
    // the event count must equal the series size.
    val selected = snapshot.copy(
        records = series,
        originalSources = snapshot.originalSources.filter {
            it.sourceId == master.sourceId && it.document.id in roots
        }
    )
    val export = exportSnapshot(selected, master.sourceId, false)
    require(export.eventCount == series.size)
    // The edited event is handed to the move only when its original projection differs from the
    // master's; otherwise null is passed.
    val masterChanged = edited.originalProjection() != master.event.originalProjection()
    val timeZoneContexts = series.mapNotNull { record ->
        record.original?.document?.interpretationTimeZone?.takeIf { it.isNotEmpty() }
    }.distinct()
    require(timeZoneContexts.size <= 1) {
        "Die Originalserie besitzt widersprüchliche Zeitzonenkontexte."
    }
    // Documents may name at most one non-empty zone; with none, the default zone is used.
    val sourceTimeZoneId = timeZoneContexts.singleOrNull() ?: calendarOriginalDefaultTimeZone()
    val prepared = prepareCalendarOriginalMove(
        export.icalendar,
        edited.takeIf { masterChanged },
        sourceTimeZoneId
    )
    val published = publish(prepared, interpretationTimeZone = sourceTimeZoneId)
    val occurrences = published.components.zip(published.readEvents())
    require(occurrences.size == series.size)
    val now = currentMorgaEpochMillis()
    val replacements = series.associate { source ->
        val projectedEvent = if (source.recordId == master.recordId) edited else source.event
        // Each record is matched by base uid and recurrence id; single throws on no match or
        // several.
        val target = occurrences.single { (_, occurrence) ->
            calendarBaseUid(occurrence) == calendarBaseUid(projectedEvent) &&
                occurrence.recurrenceId == projectedEvent.recurrenceId
        }
        val preparedComponent = target.first
        val preparedEvent = target.second
        // Timed events are compared using the published zone id, while all-day events are compared
        // unchanged.
        val expected = if (projectedEvent.allDay) {
            projectedEvent.originalProjection()
        } else {
            projectedEvent.copy(timeZoneId = preparedEvent.timeZoneId).originalProjection()
        }
        require(expected == preparedEvent.originalProjection()) {
            "Der verschobene Terminbestand kann nicht vollständig im Original erhalten werden."
        }
        // All-day records take the published start and end times.
        val normalizedEvent = if (projectedEvent.allDay) {
            projectedEvent.copy(
                startEpochMillis = preparedEvent.startEpochMillis,
                endEpochMillis = preparedEvent.endEpochMillis,
                timeZoneId = preparedEvent.timeZoneId
            )
        } else {
            projectedEvent.copy(timeZoneId = preparedEvent.timeZoneId)
        }
        // A record that was already dirty stays dirty; otherwise cloudEligible decides.
        source.recordId to source.copy(
            sourceId = edited.calendarId,
            event = normalizedEvent.copy(
                calendarId = edited.calendarId,
                sourceName = edited.sourceName
            ),
            dirty = source.dirty || cloudEligible,
            modifiedAtEpochMillis = now,
            localVersion = source.localVersion + 1,
            original = CalendarOriginalLink(published.reference, preparedComponent)
        )
    }
    val tombstones = removeStoredOriginalRecords(
        snapshot,
        replacements.keys,
        cloudEligible
    )
    // getValue throws if an input record is missing from the tombstone snapshot.
    val tombstoneById = tombstones.records.associateBy { it.recordId }
    return tombstones.copy(
        records = snapshot.records.map { replacements[it.recordId] ?: tombstoneById.getValue(it.recordId) }
    )
}
