package de.teltedex.caldavmail.domain

import androidx.compose.runtime.internal.StabilityInferred

class MorgaHostedDavTeamCalendars(
    private val collection: MorgaOwnedCollection,
    private val session: MorgaCloudSession,
    private val key: String,
    private val service: MorgaCloudService,
    private val documents: CalendarOriginalDocuments,
    private val begin: suspend (MorgaDavPendingOperation) -> MorgaHostedDavDurability,
    private val recover: suspend (suspend (MorgaDavPendingOperation, MorgaDavTeamReceipt) -> Unit) -> Unit,
    private val guard: suspend () -> Unit,
) {
    /**
     * Throws if the collection has no team calendar.
     */
    private val teamId = requireNotNull(collection.teamCalendarId)
    /**
     * `groups` uses this tag to select this team's originals from a shared snapshot.
     */
    private val sourceId = "team-calendar:$teamId"
    private val http = MorgaHostedDavHttp(service, session, guard)
    private val transport = MorgaHostedDavTeamTransport(
        service,
        session,
        key,
        collection.id,
        collection.keyEpoch,
        teamId,
        guard
    )
    private val resources = MorgaHostedDavTeamResources(http, collection.id, collection.keyEpoch, teamId)
    private var current: MorgaDavTeamSnapshot? = null

    init {
        require(collection.kind == "calendar" && collection.origin == "morga" && collection.davEnabled && !collection.deleted)
    }

    private fun originals(snapshot: MorgaDavTeamSnapshot) = TeamCalendarOriginals(
        transport.files(snapshot.keyEpoch),
        session,
        teamId,
        documents,
        guard
    )

    private suspend fun read(): TeamCalendarOriginalCohort {
        guard()
        val result = transport.read()
        // Stored before hydrating, so a failed hydration still leaves the fresh snapshot as
        // `current`.
        current = result
        return originals(result).hydrate(result)
    }

    private fun view(input: TeamCalendarOriginalCohort) = CalendarEventStoreSnapshot(
        records = input.records,
        cloudAccountId = session.userId,
        originalSources = input.groups.map { CalendarOriginalSource(sourceId, it.reference.remote.document) }
    )

    private fun groups(snapshot: CalendarEventStoreSnapshot) = snapshot.originalSources
        .filter { it.sourceId == sourceId }
        .map { source ->
            TeamCalendarOriginalGroup(
                source.document,
                snapshot.records.filter {
                    !it.deleted &&
                        it.sourceId == sourceId &&
                        it.original?.document == source.document
                }.map {
                    CalendarOriginalSourceMember(
                        it.recordId,
                        requireNotNull(it.original).component
                    )
                }
            )
        }

    suspend fun finishRecovered(pending: MorgaDavPendingOperation, receipt: MorgaDavTeamReceipt) {
        require(pending.collectionId == collection.id && pending.epoch == collection.keyEpoch && pending.team?.id == teamId)
        receipt.validate(pending)
        val result = transport.read()
        // The server state may equal the receipt but must not be older in revision or key epoch.
        require(result.revision >= receipt.revision && result.keyEpoch >= receipt.keyEpoch)
        val authoritative = result.records.associateBy { it.id }
        val sent = requireNotNull(pending.team).records.associateBy { it.id }
        // Every applied record must already be stored at least at its receipt revision and sent format.
        require(receipt.applied.all {
            val stored = authoritative[it.id]
            stored != null &&
                stored.revision >= it.revision &&
                stored.formatVersion >= sent.getValue(it.id).formatVersion
        })
        // The team calendar's own record must appear exactly once, or `single` throws. Originals
        // are hydrated only from format version 2, and the result is not kept, so a hydration
        // failure aborts before `current` changes.
        if (result.records.single { it.id == teamId }.formatVersion >= 2) originals(result).hydrate(result)
        // Runs after every check, so a guard failure leaves the previous snapshot in `current`.
        guard()
        current = result
    }


    suspend fun edit(
        id: String,
        revision: Long,
        event: CalendarEvent?,
        occurrence: CalendarEvent? = null,
        participant: String? = null,
        confirmCreate: Boolean = false,
    ): TeamCalendarOriginalEditResult {
        val cohort = initialize()
        // Writes are refused while any DAV resource still has a pending version to compare.
        check(resources.current(cohort.snapshot).none(MorgaDavTeamResource::pending)) {
            "Bitte zuerst die offenen DAV-Fassungen vergleichen."
        }
        return editor().write(id, revision, event, occurrence, participant, confirmCreate)
    }

    suspend fun rename(expected: TeamCalendarFeed, name: String): TeamCalendarFeed {
        val cohort = initialize()
        check(resources.current(cohort.snapshot).none(MorgaDavTeamResource::pending)) {
            "Bitte zuerst die offenen DAV-Fassungen vergleichen."
        }
        return editor().rename(expected, name)
    }

    private fun editor() = TeamCalendarOriginalEditor(
        teamId,
        session,
        key,
        service,
        documents,
        { transport.read() },
        { snapshot -> MorgaDavTeamMutationService(key, service, snapshot) },
        { state, prepared ->
            require(state is MorgaDavTeamSnapshot)
            val result = execute(state, "team_source", "source.index", 0L, prepared, emptyList(), null)
            TeamCalendarOriginalWriteReceipt(result.teamId, result.revision, result.keyEpoch, result.metadataRevision, result.applied)
        },
        guard,
    )
}
