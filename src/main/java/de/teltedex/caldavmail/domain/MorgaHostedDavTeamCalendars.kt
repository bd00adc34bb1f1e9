/*
 * Manages one hosted DAV team calendar collection. It reads team snapshots through the transport,
 * hydrates them into an original cohort, and exposes them as a calendar event store view under a
 * single team source id. Every public entry point starts with initialize. Initialize first
 * finishes interrupted operations through recover, then migrates format-1 teams and rebuilds the
 * source index when needed. Every write goes through execute, which registers a pending operation
 * with begin before applying encrypted changes and runs recovery again afterwards. Synchronize
 * receives pending DAV resources, collects conflicts for review, and then republishes local
 * families whose resources are out of date.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

/**
 * The collection must be a live, DAV-enabled morga calendar with a team calendar id, or
 * construction fails. Begin is called with each pending operation before it is applied, and its
 * result is handed to the apply call. Recover replays stored pending operations through a
 * callback. Guard is run before reads and is also passed to the helper objects.
 */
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
     * Throws IllegalArgumentException when the collection has no team calendar id.
     */
    private val teamId = requireNotNull(collection.teamCalendarId)
    /**
     * Tags the records and original sources of this team; view, groups and every calDavFamilies
     * lookup filter on it.
     */
    private val sourceId = "team-calendar:$teamId"
    private val http = MorgaHostedDavHttp(service, session, guard)
    /**
     * Bound to the collection id, the collection key epoch and the team. Every snapshot read and
     * every encryption goes through it.
     */
    private val transport = MorgaHostedDavTeamTransport(
        service,
        session,
        key,
        collection.id,
        collection.keyEpoch,
        teamId,
        guard
    )
    /**
     * Derives the list of DAV resource states, with their pending flags and record bindings, from
     * a team snapshot.
     */
    private val resources = MorgaHostedDavTeamResources(http, collection.id, collection.keyEpoch, teamId)
    /**
     * Reassigned after transport reads in read, initialize and finishRecovered.
     */
    private var current: MorgaDavTeamSnapshot? = null

    init {
        require(collection.kind == "calendar" && collection.origin == "morga" && collection.davEnabled && !collection.deleted)
    }

    /**
     * A fresh helper is built per call with file access for the snapshot's own key epoch, so
     * hydration and preparation use the epoch the snapshot was read at.
     */
    private fun originals(snapshot: MorgaDavTeamSnapshot) = TeamCalendarOriginals(
        transport.files(snapshot.keyEpoch),
        session,
        teamId,
        documents,
        guard
    )

    /**
     * Each call fetches a new snapshot. Synchronize and publishCurrent call it once per resource,
     * so every step sees the writes of the previous one.
     */
    private suspend fun read(): TeamCalendarOriginalCohort {
        guard()
        val result = transport.read()
        current = result
        return originals(result).hydrate(result)
    }

    /**
     * Each cohort group becomes one original source tagged with sourceId, which groups later turns
     * back into team groups.
     */
    private fun view(input: TeamCalendarOriginalCohort) = CalendarEventStoreSnapshot(
        records = input.records,
        cloudUserId = session.userId,
        originalSources = input.groups.map { CalendarOriginalSource(sourceId, it.reference.remote.document) }
    )

    /**
     * Inverse of view. For every original source of this team, collects the non-deleted records of
     * this source whose original points at that document, pairing record id with component. A
     * source with no live records still yields a group with no members.
     */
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

    /**
     * Checks that the pending operation belongs to this collection, key epoch and team, and that
     * the receipt validates against it. Then re-reads the server state before any local state is
     * touched.
     */
    suspend fun finishRecovered(pending: MorgaDavPendingOperation, receipt: MorgaDavTeamReceipt) {
        require(pending.collectionId == collection.id && pending.epoch == collection.keyEpoch && pending.team?.id == teamId)
        receipt.validate(pending)
        val result = transport.read()
        // Example: a receipt at revision 7 passes against stored revision 8 but fails against
        // revision 6.
        require(result.revision >= receipt.revision && result.keyEpoch >= receipt.keyEpoch)
        val authoritative = result.records.associateBy { it.id }
        val sent = requireNotNull(pending.team).records.associateBy { it.id }
        // Every applied record must already be stored at least at its receipt revision and sent format.
        require(receipt.applied.all {
            // getValue throws if an applied id was not among the records sent with the pending
            // operation.
            val stored = authoritative[it.id]
            stored != null &&
                stored.revision >= it.revision &&
                stored.formatVersion >= sent.getValue(it.id).formatVersion
        })
        // Hydration runs only for format 2 or later, and its result is discarded. Single throws
        // when the team record is missing or duplicated.
        if (result.records.single { it.id == teamId }.formatVersion >= 2) originals(result).hydrate(result)
        // Guard runs after all checks and before current is replaced.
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
        // Runs recovery, migration and index repair before the write gate below.
        val cohort = initialize()
        // Writes are refused while any DAV resource still has a pending version to compare.
        check(resources.current(cohort.snapshot).none(MorgaDavTeamResource::pending)) {
            "Bitte zuerst die offenen DAV-Fassungen vergleichen."
        }
        // The editor reads fresh state itself through its reader callback, so the cohort above
        // only feeds the gate.
        return editor().write(id, revision, event, occurrence, participant, confirmCreate)
    }

    suspend fun rename(expected: TeamCalendarFeed, name: String): TeamCalendarFeed {
        val cohort = initialize()
        // Same gate as edit: renames are refused while any resource is pending.
        check(resources.current(cohort.snapshot).none(MorgaDavTeamResource::pending)) {
            "Bitte zuerst die offenen DAV-Fassungen vergleichen."
        }
        return editor().rename(expected, name)
    }

    /**
     * Wires the editor to this collection. Reads go to the transport, and files come for the
     * snapshot's key epoch. Every editor write runs through execute as a team_source action on
     * source.index, with DAV revision 0, no bindings and no raw body. The resulting receipt is
     * mapped into the editor's receipt type.
     */
    private fun editor() = TeamCalendarOriginalEditor(
        teamId,
        session,
        key,
        service,
        documents,
        { transport.read() },
        { snapshot -> editorFiles(this, snapshot) },
        { state, prepared ->
            require(state is MorgaDavTeamSnapshot)
            val result = execute(state, "team_source", "source.index", 0L, prepared, emptyList(), null)
            TeamCalendarOriginalWriteReceipt(result.teamId, result.revision, result.keyEpoch, result.metadataRevision, result.applied)
        },
        guard,
    )


    /**
     * Order matters: recovery first, then a raw read for the format check, then the migration,
     * then the hydrated read.
     */
    private suspend fun initialize(): TeamCalendarOriginalCohort {
        guard()
        // Interrupted operations of this collection are finished first.
        recover { operation, receipt -> finishRecovered(operation, receipt) }
        val snapshot = transport.read()
        current = snapshot
        // Single throws when the team record is absent or appears more than once.
        val team = snapshot.records.single { it.id == teamId }
        // Teams still on the legacy format are migrated before the first read.
        if (team.formatVersion == 1) bootstrap(snapshot)
        // Read after bootstrap so the cohort reflects the migrated team record.
        val cohort = read()
        // Rebuild the source index when metadata is missing or another team still holds a busy marker.
        if (cohort.snapshot.metadata == null ||
            cohort.snapshot.records.any { !it.deleted && it.id != teamId && it.busy?.startsWith(CollectionFields.encode("team-calendar-original-busy-v1")) == true }
        ) {
            val views = resources.current(cohort.snapshot)
            // The index is not rebuilt while DAV resources are pending; the unrebuilt cohort is
            // returned instead.
            if (views.any { it.pending }) return cohort
            val originals = originals(cohort.snapshot)
            val prepared = originals.prepare(cohort.snapshot, groups(view(cohort)), key)
            // Executes only when the preparation produced a source change, but the cohort is
            // re-read in either case.
            if (prepared.source != null) execute(cohort.snapshot, "team_source", "source.index", 0L, prepared, emptyList(), null)
            return read()
        }
        return cohort
    }

    /**
     * Migrates a format-1 team using its details. requireNotNull throws when the team record
     * carries no details.
     */
    private suspend fun bootstrap(snapshot: MorgaDavTeamSnapshot) {
        val originals = originals(snapshot)
        val prepared = originals.prepareLegacy(snapshot, key, requireNotNull(snapshot.records.single { it.id == teamId }.details))
        execute(snapshot, "team_source", "source.index", 0L, prepared, emptyList(), null)
    }

    /**
     * Runs one team calendar operation: records the pending operation,
     * encrypts the prepared changes, applies them and then lets pending
     * operations be recovered.
     */
    private suspend fun execute(
        snapshot: MorgaDavTeamSnapshot,
        action: String,
        uri: String,
        dav: Long,
        prepared: TeamCalendarOriginalPreparation?,
        bindings: List<MorgaDavTeamApplied>,
        raw: String?,
        choice: MorgaDavConflictResolution? = null,
        rebind: MorgaDavTeamRebind? = null,
    ): MorgaDavTeamReceipt {
        // Without a preparation there are no changes and no source, as for publish actions.
        val changes = prepared?.changes.orEmpty()
        val source = prepared?.source
        // Records id, revision, format and deleted flag of every change plus the source.
        // finishRecovered later checks stored format versions against this list.
        val sent = (changes + listOfNotNull(source)).map {
            MorgaDavTeamSentRecord(it.id, it.revision, it.formatVersion, it.deleted)
        }
        // The pending operation captures the snapshot revision, key epoch, buffer revision and
        // metadata revision (0 when there is none), and whether metadata is being written. A
        // resolution is set only for resolved receives.
        val pending = MorgaDavPendingOperation(
            newCalendarRecordId(),
            collection.id,
            collection.keyEpoch,
            action,
            uri,
            dav,
            0L,
            emptyList(),
            resolution = choice,
            team = MorgaDavPendingTeam(
                teamId,
                snapshot.revision,
                snapshot.keyEpoch,
                snapshot.bufferRevision,
                sent,
                snapshot.metadata?.revision ?: 0L,
                prepared?.metadata != null,
            ),
        )
        // Encryption happens before begin, so a failing encryption leaves no pending operation
        // behind.
        val encrypted = Json.parseToJsonElement(
            transport.encrypt(snapshot, changes, source, prepared?.metadata),
        ).jsonObject
        val durable = begin(pending)
        // Raw iCalendar text is UTF-8 encoded and wrapped in base64. It is null for source writes,
        // receives and empty republishes.
        val receipt = MorgaHostedDavTeamOperations(http).apply(
            pending,
            encrypted,
            bindings,
            raw?.let { calendarOriginalBase64(it.encodeToByteArray()) },
            durable,
            rebind,
        )
        // Runs recovery after the apply, so this and any other pending operation is finalized
        // through finishRecovered.
        recover { operation, receipt -> finishRecovered(operation, receipt) }
        return receipt
    }


    // Applies each pending resource against a freshly read cohort; conflicts are collected
    // for review and their event uids are held back when publishing.
    suspend fun synchronize(): MorgaDavTeamSyncResult {
        var cohort = initialize()
        var received = 0
        var reviewedSnapshot = cohort.snapshot
        val conflicts = mutableListOf<MorgaDavTeamConflict>()
        val staged = resources.current(reviewedSnapshot)
        // Deletions are ordered last. sortedBy is stable, so for example [a deleted, b, c deleted]
        // becomes b, a, c.
        staged.filter(MorgaDavTeamResource::pending).sortedBy { if (it.deleted) 1 else 0 }.map { it.uri }.forEach { uri ->
            cohort = read()
            val current = resources.current(cohort.snapshot)
            // Throws if the uri no longer appears among the current resources.
            val resource = current.single { it.uri == uri }
            if (!resource.pending) return@forEach
            val changed = candidate(cohort, resource, current)
            // Holds the broken-rebind flag: a deleted resource whose family is taken over by the
            // resource that rebinds to it is skipped here.
            if (changed.deferredDeletion) return@forEach
            if (changed.conflict != null) {
                conflicts += changed.conflict
                return@forEach
            }
            receive(changed, null)
            received++
        }
        // Review runs only when conflicts were found, and it rebuilds the conflict list from
        // freshly initialized state.
        val reviewed = if (conflicts.isEmpty()) emptyList() else reviewConflicts()
        // Collects the base UIDs found in the local and remote text of each reviewed conflict,
        // parsed in its own time zone. Families with these UIDs are not published.
        val ambiguous = reviewed.flatMap { reviewedValue ->
            listOfNotNull(reviewedValue.local, reviewedValue.remote).flatMap { content ->
                readCalendarFileInContext(content, reviewedValue.interpretationTimeZone).map(::calendarBaseUid)
            }
        }.toSet()
        return MorgaDavTeamSyncResult(publishCurrent(ambiguous), received, reviewed)
    }


    // Builds a candidate for every pending resource and keeps the ones that carry a conflict.
    suspend fun reviewConflicts(): List<MorgaDavTeamConflict> {
        val cohort = initialize()
        // Every pending resource's candidate is rebuilt against the same list of states.
        val states = resources.current(cohort.snapshot)
        return states
            .filter { it.pending }
            .mapNotNull { candidate(cohort, it, states).conflict }
    }

    // Applies the chosen resolution only if the reviewed conflict still matches the current state.
    suspend fun resolve(
        reviewed: MorgaDavTeamConflict,
        choice: MorgaDavConflictResolution,
    ): MorgaDavTeamSyncResult {
        // Rejects conflicts reviewed for another collection, key epoch or team.
        require(
            reviewed.collectionId == collection.id
                && reviewed.epoch == collection.keyEpoch
                && reviewed.teamId == teamId
        )
        val cohort = initialize()
        val states = resources.current(cohort.snapshot)
        // The reviewed uri must still exist and still be pending.
        val state = states.single { it.uri == reviewed.uri && it.pending }
        val candidate = candidate(cohort, state, states)
        // The conflict is rebuilt from current state and compared with the reviewed one using ==.
        require(candidate.conflict == reviewed) {
            "Die Fassungen wurden inzwischen geändert. Bitte erneut vergleichen."
        }
        // UID collisions cannot be settled by choosing a side.
        require(reviewed.reason != "uid_collision") {
            "Diese Termin-UID gehört bereits zu einer anderen DAV-Ressource."
        }
        receive(candidate, choice)
        // After this receive, a full synchronize handles the remaining pending resources and
        // publishing.
        return synchronize()
    }

    private suspend fun candidate(
        cohort: TeamCalendarOriginalCohort,
        state: MorgaDavTeamResource,
        states: List<MorgaDavTeamResource>,
    ): Candidate {
        val snapshot = view(cohort)
        val families = snapshot.calDavFamilies(sourceId)
        // Families already bound to this resource's records; at most one is allowed.
        val ownPrevious = families.filter { family -> state.records.any { it.id in family.recordIds } }
        require(ownPrevious.size <= 1)
        // Time zone of the originals of the bound records, or the default zone. Used to parse
        // UIDs.
        val baseContext = candidateContextFor(cohort, state.records.map { it.id }.toSet())
        // The resource body is decoded as strict UTF-8, so invalid bytes throw. It is null when
        // the resource has no body.
        val text = resources.resource(state).resourceBase64?.let {
            calendarOriginalBytes(it).decodeToString(throwOnInvalidSequence = true)
        }
        val incoming = candidateUid(text, baseContext)
        // Record ids of the existing family carrying the incoming UID, or empty when no family has
        // it.
        val incomingIds = families.singleOrNull { it.uid == incoming }?.recordIds ?: emptySet()
        // UID that other pending resources are checked against for a collision or a rebind.
        val sought = if (state.deleted) {
            ownPrevious.singleOrNull()?.uid
        } else {
            // Only a resource with no bindings whose UID already names a family looks for matches.
            incoming.takeIf { state.records.isEmpty() && incomingIds.isNotEmpty() }
        }
        // Keeps insertion order and drops duplicate uris.
        val matching = LinkedHashSet<String>()
        if (sought != null) {
            // Includes this resource itself when it is not deleted, reusing its already decoded
            // text.
            for (other in states.filter { it.pending && !it.deleted }) {
                val raw = if (other.uri != state.uri) {
                    resources.resource(other).resourceBase64?.let {
                        calendarOriginalBytes(it).decodeToString(throwOnInvalidSequence = true)
                    }
                } else {
                    text
                }
                if (candidateUid(raw, baseContext) == sought) {
                    matching.add(other.uri)
                }
            }
        }
        val rebind = teamRebindSource(state, states, incomingIds, matching)
        // Bindings come from the rebind source when one is found, otherwise from this resource.
        val bindings = rebind?.records ?: state.records
        val previous = families.filter { family -> bindings.any { it.id in family.recordIds } }
        require(previous.size <= 1)
        val oldUid = previous.singleOrNull()?.uid
        // When there are no bindings, the context falls back to the records of the incoming
        // family.
        val context = candidateContextFor(cohort, bindings.map { it.id }.toSet().ifEmpty { incomingIds })
        // A deleted resource whose family is taken over by exactly one matching resource that rebinds to it.
        val brokenRebind = state.deleted && ownPrevious.singleOrNull()?.let { family ->
            states.singleOrNull { it.uri in matching }?.let { target ->
                teamRebindSource(target, states, family.recordIds, matching)?.uri == state.uri
            }
        } == true
        // The exported iCalendar of the family under the old UID, or under the incoming UID when
        // there is no old one.
        val local = families.singleOrNull { it.uid == (oldUid ?: incoming) }?.let {
            documents.exportCalDavFamily(snapshot, sourceId, it).icalendar
        }
        // Checked in order; the first match wins. Example: a deleted resource with matching
        // {b.ics} that is not a broken rebind gives uid_collision.
        val reason = when {
            brokenRebind -> null
            state.deleted && matching.isNotEmpty() -> "uid_collision"
            // Another resource already binds records of the incoming family, and no rebind
            // applies.
            rebind == null && states.any { other ->
                other.uri != state.uri && other.records.any { it.id in incomingIds }
            } -> "uid_collision"
            // A new resource claims an existing family without a rebind.
            rebind == null && state.records.isEmpty() && incomingIds.isNotEmpty() -> "private_changed"
            rebind != null && !rebind.pending -> "private_changed"
            (rebind ?: state).hasUnpublishedPrivateWork() -> "private_changed"
            // With a rebind, the live bound ids must equal the incoming family's ids exactly.
            rebind != null && bindings.filterNot { it.deleted }.map { it.id }.toSet() != incomingIds -> "private_changed"
            // Example: old UID "x" and incoming UID "y" give uid_changed.
            oldUid != null && incoming != null && oldUid != incoming -> "uid_changed"
            else -> null
        }
        // The conflict captures collection, team, snapshot revisions, resource uri and revision,
        // both texts, reason, context and rebind source. resolve compares all of these later.
        val conflict = reason?.let {
            MorgaDavTeamConflict(
                collection.id,
                collection.keyEpoch,
                teamId,
                cohort.snapshot.revision,
                cohort.snapshot.keyEpoch,
                cohort.snapshot.bufferRevision,
                state.uri,
                state.revision,
                local,
                text,
                it,
                context,
                rebind?.let { old -> MorgaDavTeamRebind(old.uri, old.revision) },
            )
        }
        return Candidate(cohort, state, oldUid, incoming, local, text, context, rebind, brokenRebind, conflict)
    }

    private suspend fun receive(value: Candidate, choice: MorgaDavConflictResolution?) {
        val before = view(value.cohort)
        var proposed = before
        // LOCAL keeps the old UID, or the incoming one when there is none. Any other choice, or
        // none, uses the incoming UID.
        val uid = if (choice == MorgaDavConflictResolution.LOCAL) value.oldUid ?: value.incomingUid else value.incomingUid
        // With LOCAL the proposed view stays equal to before, so no event rows are replaced.
        if (choice != MorgaDavConflictResolution.LOCAL) {
            if (value.oldUid != null && value.oldUid != value.incomingUid) {
                // When the UID changed, the old UID's rows are first replaced with null content,
                // before the incoming UID's rows get the remote text.
                proposed = documents.prepareTeamCalDavReplacement(proposed, teamId, "", value.oldUid, receiveRows(proposed, value.oldUid), null, session.userId, value.context).snapshot
            }
            if (uid != null) {
                proposed = documents.prepareTeamCalDavReplacement(proposed, teamId, "", uid, receiveRows(proposed, uid), value.remote, session.userId, value.context).snapshot
            }
        }
        // Example: cohort records {r1, r2} with only r2 live in the proposed view give deleted
        // {r1}.
        val deleted = value.cohort.records.map { it.recordId }.toSet() - proposed.records.filter { !it.deleted }.map { it.recordId }.toSet()
        val prepared = originals(value.cohort.snapshot).prepare(value.cohort.snapshot, groups(proposed), key, deleted)
        val team = value.cohort.snapshot.records.single { it.id == teamId }
        // Without a source, the preparation gets a plain team change built from the current team record.
        val change = if (prepared.source == null) prepared.copy(source = MorgaDavTeamChange(teamId, team.revision, false, team.busy, team.details, team.formatVersion)) else prepared
        // Bound record ids of the rebind source or the resource, plus every proposed row whose
        // base UID is the old or new UID. toSet removes duplicates.
        val identities = (value.rebind?.records ?: value.state.records).map { it.id } +
            proposed.records.filter { calendarBaseUid(it.event) in listOfNotNull(uid, value.oldUid) }.map { it.recordId }
        execute(value.cohort.snapshot, "team_receive", value.state.uri, value.state.revision, change, identities.toSet().map {
            val record = value.cohort.snapshot.records.associateBy { it.id }[it]
            // Ids not yet in the snapshot, such as newly created records, are applied with
            // revision 0.
            MorgaDavTeamApplied(it, record?.revision ?: 0)
        }, null, choice, value.rebind?.let { MorgaDavTeamRebind(it.uri, it.revision) })
    }


    private suspend fun publishCurrent(blocked: Set<String>): Int {
        var work = 0
        // UIDs are taken from one read at the start, and each UID is then re-checked against a
        // fresh read.
        val calendarIds = view(read()).calDavFamilies(sourceId)
            .map(CalendarDavFamily::uid)
        calendarIds.forEach { uid ->
            if (uid in blocked) {
                return@forEach
            }
            val cohort = read()
            val snapshot = view(cohort)
            val observed = resources.current(cohort.snapshot)
            val family = snapshot.calDavFamilies(sourceId)
                .singleOrNull { it.uid == uid }
                ?: return@forEach
            val owners = observed.filter { state ->
                state.records.any { it.id in family.recordIds }
            }
            // A family may be bound by at most one resource.
            require(owners.size <= 1)
            val resource = owners.singleOrNull()
            // Pending resources wait for receive or review and are not overwritten.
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
            // Previously bound ids are included, so stale bindings are part of the publish.
            val recordIds = family.recordIds +
                (resource?.records ?: emptyList<MorgaDavTeamBinding>()).map(MorgaDavTeamBinding::id)
            val byId = cohort.snapshot.records.associateBy(MorgaDavTeamRecord::id)
            execute(
                snapshot = cohort.snapshot,
                action = "team_publish",
                uri = resource?.uri ?: "${newCalendarRecordId()}.ics",
                dav = resource?.revision ?: 0L,
                prepared = null,
                bindings = recordIds.map { id ->
                    MorgaDavTeamApplied(id, byId.getValue(id).revision)
                },
                raw = documents.exportCalDavFamily(snapshot, sourceId, family).icalendar,
            )
            work += 1
        }
        // Resources whose bindings are all deleted are republished without calendar data.
        resources.current(read().snapshot)
            .filter { !it.pending && !it.deleted }
            .map(MorgaDavTeamResource::uri)
            .forEach { uri ->
                val cohort = read()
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
                    snapshot = cohort.snapshot,
                    action = "team_publish",
                    uri = uri,
                    dav = resource.revision,
                    prepared = resource.records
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
                    bindings = resource.records.map { state ->
                        MorgaDavTeamApplied(state.id, state.revision)
                    },
                    raw = null,
                )
                // work counts both kinds of publish executions.
                work += 1
            }
        return work
    }

    /**
     * Example: bound records with zones {Europe/Berlin} give that zone, no zones give the default,
     * and two distinct zones throw.
     */
    private fun candidateContextFor(
        cohort: TeamCalendarOriginalCohort,
        ids: Set<String>,
    ): String =
        cohort.records
            .filter { it.recordId in ids }
            .mapNotNull { it.original?.document?.interpretationTimeZone }
            .distinct()
            .also { require(it.size <= 1) }
            .singleOrNull()
            ?: calendarOriginalDefaultTimeZone()

    /**
     * Null text gives null. Otherwise the parsed events must share exactly one non-blank base UID,
     * or IllegalArgumentException is thrown.
     */
    private fun candidateUid(raw: String?, context: String): String? =
        raw?.let { readCalendarFileInContext(it, context).map(::calendarBaseUid).distinct() }
            ?.also { require(it.size == 1 && it.single().isNotBlank()) }
            ?.single()

    /**
     * Matches on base UID across all records, including deleted ones.
     */
    private fun receiveRows(
        snapshot: CalendarEventStoreSnapshot,
        selected: String?,
    ): List<StoredCalendarEvent> =
        snapshot.records.filter { calendarBaseUid(it.event) == selected }

    /**
     * Returns the transport's file access for the snapshot's key epoch, taken from the given
     * owner.
     */
    private fun editorFiles(
        owner: MorgaHostedDavTeamCalendars,
        snapshot: TeamCalendarOriginalSnapshot,
    ) = owner.transport.files(snapshot.keyEpoch)

    /**
     * deferredDeletion carries the broken-rebind flag computed in candidate.
     */
    private data class Candidate(
        val cohort: TeamCalendarOriginalCohort,
        val state: MorgaDavTeamResource,
        val oldUid: String?,
        val incomingUid: String?,
        val local: String?,
        val remote: String?,
        val context: String,
        val rebind: MorgaDavTeamResource?,
        val deferredDeletion: Boolean,
        val conflict: MorgaDavTeamConflict?,
    )
}
