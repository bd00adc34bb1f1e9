package de.teltedex.caldavmail.domain

internal suspend fun CalendarOriginalDocuments.validateSourceCohort(
    sources: List<CalendarOriginalSourcePayload>,
    records: List<StoredCalendarEvent>,
) {
    require(sources.isNotEmpty() && sources.distinctBy { it.calendar.id }.size == sources.size) {
        "Doppelte oder fehlende Kalenderquelle."
    }
    val byId = records.associateBy { it.recordId }
    require(byId.size == records.size) { "Doppelte Termin-ID in der Originalübernahme." }
    require(records.all { !it.deleted && it.original != null && it.conflict == null }) {
        "Die Originalbelegung benötigt eindeutige lebende Termine."
    }
    val assigned = mutableSetOf<String>()
    sources.forEach { source ->
        source.encode()
        source.groups.forEach { group ->
            val loaded = load(group.reference.document)
            requireCompleteCalendarOriginalMembership(loaded, group.members)
            val events = loaded.readEvents()
            // Zipping relies on readEvents returning one event per component in component order; a
            // count mismatch would silently drop pairs.
            require(events.size == loaded.components.size)
            val projections = loaded.components.zip(events).toMap()
            group.members.forEach { member ->
                require(assigned.add(member.recordId)) {
                    "Ein Termin gehört zu mehreren Kalenderquellen."
                }
                val record = checkNotNull(byId[member.recordId]) { "Ein Termin des Quellenmanifests fehlt." }
                require(record.sourceId == source.calendar.sourceId &&
                    record.event.calendarId == record.sourceId &&
                    record.event.origin == CalendarEventOrigin.MORGA_LOCAL) {
                    "Termin und Kalenderquelle stimmen nicht überein."
                }
                require(record.original == CalendarOriginalLink(group.reference.document, member.component)) {
                    "Termin und deklarierte Originalkomponente stimmen nicht überein."
                }
                // getValue cannot fail here because the membership check above proved every member
                // component exists in the loaded document.
                require(projections.getValue(member.component).originalProjection() ==
                    record.event.originalProjection()) {
                    "Termindaten und Kalenderoriginal stimmen nicht überein."
                }
            }
        }
    }
    // Together with the per-member lookup this makes manifest members and records a one-to-one
    // match: no record may be left unassigned.
    require(assigned.size == records.size) { "Ein Originaltermin fehlt im Quellenmanifest." }
}

internal fun requireCompleteCalendarOriginalMembership(
    document: CalendarOriginalDocument,
    members: List<CalendarOriginalSourceMember>,
) {
    // Comparing sizes as well as sets rejects duplicate components in the member list that the set
    // comparison alone would hide.
    require(document.components.size == members.size &&
        document.components.toSet() == members.map { it.component }.toSet()) {
        "Das Kalenderquellen-Manifest enthält nicht alle Originalkomponenten."
    }
}
