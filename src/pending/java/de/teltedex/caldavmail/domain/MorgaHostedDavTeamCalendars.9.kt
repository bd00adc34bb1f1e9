package de.teltedex.caldavmail.domain

class MorgaHostedDavTeamCalendars(
    private val collection: MorgaOwnedCollection,
    private val documents: CalendarOriginalDocuments,
    private val teamId: String,
    private val sourceId: String,
    private val resources: MorgaHostedDavTeamResources,
) {
    private var current: MorgaDavTeamSnapshot? = null

    private suspend fun publishCurrent(blocked: Set<String>): Int {
        var work = 0
        val calendarIds = calDavFamilies(view(read()), sourceId)
            .map(CalendarDavFamily::uid)
        calendarIds.forEach { uid ->
            if (uid in blocked) {
                return@forEach
            }
            // The cohort is re-read for every uid because each execute call below changes the
            // stored snapshot, so decisions always use the state left by the previous publish.
            val cohort = read()
            val snapshot = view(cohort)
            val observed = resources.current(cohort.snapshot)
            val family = calDavFamilies(snapshot, sourceId)
                .singleOrNull { it.uid == uid }
                ?: return@forEach
            val owners = observed.filter { state ->
                state.records.any { it.id in family.recordIds }
            }
            // A family's records may be bound by at most one resource; two owners fail here
            // instead of publishing twice.
            require(owners.size <= 1)
            val resource = owners.singleOrNull()
            if (resource?.pending == true) {
                return@forEach
            }
            // Already published with the current record revisions and key epochs.
            if (
                resource != null &&
                !resource.deleted &&
                resource.records.map(MorgaDavTeamBinding::id).toSet() == family.recordIds &&
                resource.records.all { record ->
                    record.boundRevision == record.revision &&
                        record.boundEpoch == record.keyEpoch &&
                        record.resourceRevision == resource.revision
                }
            ) {
                return@forEach
            }
            // Records the resource binds now are added to the family's records, so records that
            // left the family are still listed in the applied set with their current revision.
            val recordIds = family.recordIds +
                (resource?.records ?: emptyList<MorgaDavTeamBinding>()).map(MorgaDavTeamBinding::id)
            val byId = cohort.snapshot.records.associateBy(MorgaDavTeamRecord::id)
            execute(
                original = cohort.snapshot,
                kind = "team_publish",
                resourceUri = resource?.uri ?: "${newCalendarRecordId()}.ics",
                resourceRevision = resource?.revision ?: 0L,
                resourceCreate = null,
                records = recordIds.map { id ->
                    MorgaDavTeamApplied(id, byId.getValue(id).revision)
                },
                data = exportCalDavFamily(documents, snapshot, sourceId, family).icalendar,
            )
            work += 1
        }
        // Resources whose bindings are all deleted are republished without calendar data.
        resources.current(read().snapshot)
            .filter { !it.pending && !it.deleted }
            .map(MorgaDavTeamResource::uri)
            .forEach { uri ->
                val cohort = read()
                // The uri list was taken before any execute, so each resource is looked up again
                // in the fresh snapshot; single throws if that uri is gone.
                val resource = resources.current(cohort.snapshot).single { it.uri == uri }
                if (
                    resource.pending ||
                    resource.deleted ||
                    resource.records.any { !it.deleted }
                ) {
                    return@forEach
                }
                val root = cohort.snapshot.records.single { it.id == teamId }
                execute(
                    original = cohort.snapshot,
                    kind = "team_publish",
                    resourceUri = uri,
                    resourceRevision = resource.revision,
                    resourceCreate = resource.records
                        .takeIf { it.isEmpty() }
                        ?.let {
                            TeamCalendarOriginalPreparation(
                                MorgaDavTeamChange(
                                    teamId,
                                    root.revision,
                                    false,
                                    root.busy,
                                    root.details,
                                    root.formatVersion,
                                ),
                                emptyList(),
                            )
                        },
                    records = resource.records.map { state ->
                        MorgaDavTeamApplied(state.id, state.revision)
                    },
                    data = null,
                )
                work += 1
            }
        // Counts one unit per execute call made.
        return work
    }
}
