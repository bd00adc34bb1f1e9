/*
 * Resolves a conflict on a stored calendar record, then rebuilds the shared original calendar
 * documents that the resolved records link to. If neither the local record nor the resolved record
 * under the same id links to an original, the resolved snapshot is returned as is. Otherwise a
 * plan is built for each scope (source id plus document id): the linked documents are loaded,
 * merged with components no record knows about, parsed again and checked to reproduce each chosen
 * event unchanged. Documents are published and records relinked only after every plan is built, so
 * a failed check throws before any publish call.
 */
package de.teltedex.caldavmail.domain

/**
 * Null when the record has no original, which keeps such records out of every scope.
 */
private fun originalConflictScope(storedEvent: StoredCalendarEvent): OriginalConflictScope? =
    storedEvent.original?.let { reference ->
        OriginalConflictScope(storedEvent.sourceId, reference.document.id)
    }

/**
 * Empty recurrence id marks a master; the flag is true only for an all-day recurrence instance,
 * e.g. uid "a", recurrence "R", all-day gives ("a", "R", true).
 */
private fun originalConflictIdentity(event: CalendarEvent): Triple<String, String, Boolean> =
    Triple(
        calendarBaseUid(event),
        event.recurrenceId.orEmpty(),
        !event.recurrenceId.isNullOrBlank() && event.allDay,
    )

suspend fun CalendarOriginalDocuments.resolveStoredOriginalConflict(
    snapshot: CalendarEventStoreSnapshot,
    local: StoredCalendarEvent,
    useRemote: Boolean,
): CalendarEventStoreSnapshot {
    // The given local record must equal the one the snapshot holds under its id; single also
    // throws if that id is absent or repeated.
    require(snapshot.records.single { it.recordId == local.recordId } == local)
    val resolved = resolveCalendarConflict(snapshot, local, useRemote)
    // Original links held before resolution must still be retained after it.
    resolved.requireOriginalRetention(snapshot.originalReferenceRecordIds())
    val remote = resolved.records.single { it.recordId == local.recordId }
    // At most two scopes, from the old local link and the resolved link; distinct merges them when
    // both name the same document.
    val scopes = listOfNotNull(originalConflictScope(local), originalConflictScope(remote)).distinct()
    if (scopes.isEmpty()) return resolved

    validateSnapshot(snapshot)
    val baseRecords = snapshot.records + resolved.records
    // Live conflict payloads are decoded too, so components referenced only by the other side of a
    // conflict count as known and are not appended again.
    val conflictRecords = snapshot.records.mapNotNull { record ->
        record.conflict?.takeIf { !it.deleted }?.let { conflict ->
            CalendarEventStoreCodec.decodeRecord(conflict.payload, conflict.revision, false)
        }
    }
    val relevantRecords = baseRecords + conflictRecords
    val plans = scopes.map { scope ->
        val candidates = resolved.records
            .filter { !it.deleted && originalConflictScope(it) == scope }
        val referencesByDocument = candidates
            .groupBy { it.original!!.document }
        val referencedDocuments = referencesByDocument.keys
        // With no live record left in the scope, the document comes from the snapshot's original
        // source for it, else from the local record's own link; requireNotNull throws if neither
        // exists.
        val documents = if (referencedDocuments.isEmpty()) {
            listOf(
                requireNotNull(
                    snapshot.originalSources
                        .singleOrNull { it.sourceId == scope.sourceId && it.document.id == scope.documentId }
                        ?.document
                        ?: local.original?.document?.takeIf { originalConflictScope(local) == scope }
                )
            )
        } else {
            referencedDocuments.toList()
        }
        val loadedDocuments = documents.associateWith { reference -> load(reference) }
        val knownIdentities = relevantRecords
            .filter { originalConflictScope(it) == scope }
            .mapTo(HashSet()) { originalConflictIdentity(it.event) }
        var remoteOnlyComponents = 0
        // Components whose identity no record knows are kept as remote-only and exported as well,
        // so the merge does not drop them.
        val remoteOnlyByDocument = loadedDocuments.mapValues { (_, document) ->
            val events = document.readEvents()
            val additions = document.components.zip(events)
                .filter { (_, event) -> originalConflictIdentity(event) !in knownIdentities }
                .map { (component, _) -> component }
            remoteOnlyComponents += additions.size
            // Unmatched components are carried over only for a single document; with several
            // documents the resolution stops and asks to wait for a full sync.
            if (documents.size != 1 && additions.isNotEmpty()) {
                throw IllegalArgumentException(
                    "Das Konfliktoriginal enthält noch nicht zugeordnete Termine. " +
                        "Bitte den vollständigen Kalenderabgleich abwarten.",
                )
            }
            additions
        }
        val exportParts = documents.map { reference ->
            CalendarOriginalExportPart(
                documentId = scope.documentId,
                text = loadedDocuments.getValue(reference).text,
                selected = referencesByDocument[reference].orEmpty()
                    .map { CalendarOriginalExportSelection(it.original!!.component) } +
                    remoteOnlyByDocument.getValue(reference)
                        .map { CalendarOriginalExportSelection(it) },
                interpretationTimeZone = reference.interpretationTimeZone,
            )
        }
        val merged = exportCalendarOriginalDocuments(exportParts)
        // The merge must hold one event per selected component, e.g. two candidates plus one
        // remote-only component give exactly three.
        require(merged.eventCount == candidates.size + remoteOnlyComponents)
        val contexts = documents.map { reference -> reference.interpretationTimeZone }
            .filter(String::isNotEmpty)
            .distinct()
        // Empty time zone contexts are ignored; all others must agree, and with none the default
        // is used.
        require(contexts.size <= 1) {
            "Die Originalfassungen besitzen widersprüchliche Zeitzonenkontexte."
        }
        val interpretationContext = contexts.singleOrNull() ?: calendarOriginalDefaultTimeZone()
        val components = inspectCalendarOriginal(merged.icalendar, interpretationContext)
        // An original without components is not read, giving no projections.
        val projections = if (components.isEmpty()) {
            emptyList()
        } else {
            readCalendarFileInContext(merged.icalendar, interpretationContext)
        }
        val projectionByIdentity = components.zip(projections)
            .associateBy { (_, event) -> originalConflictIdentity(event) }
        // Repeating the count on identities proves no two merged events share one, so each record
        // maps to exactly one component.
        require(projectionByIdentity.size == candidates.size + remoteOnlyComponents)
        // The chosen side must survive unchanged inside the merged document.
        candidates.forEach { record ->
            val projected = projectionByIdentity.getValue(originalConflictIdentity(record.event)).second
            // Only the original projections are compared.
            if (projected.originalProjection() != record.event.originalProjection()) {
                throw IllegalArgumentException(
                    "Die gewählten Konfliktfassungen können nicht unverändert in einem " +
                        "Kalenderoriginal zusammengeführt werden.",
                )
            }
        }
        // The first document is passed to publish as the previous version.
        val referenceForDiff = documents.first()
        // If the merged text equals a loaded document's text, that document is reused and nothing
        // is published.
        val reusableTarget = loadedDocuments.values
            .firstOrNull { it.text == merged.icalendar }
        OriginalConflictPlan(
            scope = scope,
            text = merged.icalendar,
            previous = referenceForDiff,
            reusable = reusableTarget,
            components = projectionByIdentity.mapValues { (_, pair) -> pair.first },
            interpretationTimeZone = interpretationContext,
        )
    }

    var current = resolved
    val updatedAt = currentMorgaEpochMillis()
    plans.forEach { plan ->
        val target = plan.reusable ?: publish(
            plan.text,
            plan.previous,
            plan.interpretationTimeZone,
        )
        // Only live records in the plan's scope are relinked, each to the component found by its
        // identity; a record whose link already matches is left untouched.
        val records = current.records.map { record ->
            if (record.deleted || originalConflictScope(record) != plan.scope) record
            else {
                val updatedReference = CalendarOriginalLink(
                    target.reference,
                    plan.components.getValue(originalConflictIdentity(record.event)),
                )
                if (record.original == updatedReference) record
                else {
                    val localSelected = record.recordId == local.recordId
                    // Relinked records become dirty; the local record keeps its version, every
                    // other one gains one, e.g. 4 becomes 5.
                    record.copy(
                        dirty = true,
                        modifiedAtEpochMillis = updatedAt,
                        localVersion = record.localVersion + if (localSelected) 0 else 1,
                        original = updatedReference,
                    )
                }
            }
        }
        // The scope's source entry is replaced by one pointing at the target, leaving one entry
        // per scope.
        current = current.copy(
            records = records,
            originalSources = (
                current.originalSources.filterNot {
                    it.sourceId == plan.scope.sourceId &&
                        it.document.id == plan.scope.documentId
                } + CalendarOriginalSource(
                    plan.scope.sourceId,
                    target.reference,
                )
            ),
        )
    }
    // Source retention against the original snapshot runs once after all plans, then the final
    // snapshot is validated.
    current = current.retainOriginalSources(snapshot)
    validateSnapshot(current)
    return current
}
