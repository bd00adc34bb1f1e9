package de.teltedex.caldavmail.domain

class MorgaHostedDavTeamCalendars(
    private val collection: MorgaOwnedCollection,
    private val documents: CalendarOriginalDocuments,
    private val teamId: String,
    private val sourceId: String,
    private val resources: MorgaHostedDavTeamResources,
) {

    private suspend fun candidate(
        cohort: TeamCalendarOriginalCohort,
        state: MorgaDavTeamResource,
        states: List<MorgaDavTeamResource>,
    ): Candidate {
        val snapshot = view(cohort)
        val families = calDavFamilies(snapshot, sourceId)
        val ownPrevious = families.filter { family -> state.records.any { it.id in family.recordIds } }
        // Records of one resource may belong to at most one CalDAV family; otherwise this throws
        // IllegalArgumentException.
        require(ownPrevious.size <= 1)
        val baseContext = candidateContextFor(cohort, state.records.map { it.id }.toSet())
        val text = resources.resource(state).resourceBase64?.let {
            // Malformed UTF-8 throws instead of being replaced, so candidateUid never sees altered
            // text.
            calendarOriginalBytes(it).decodeToString(throwOnInvalidSequence = true)
        }
        val incoming = candidateUid(text, baseContext)
        val incomingIds = families.singleOrNull { it.uid == incoming }?.recordIds ?: emptySet()
        // UID that other pending resources are checked against for a collision or a rebind.
        val sought = if (state.deleted) {
            ownPrevious.singleOrNull()?.uid
        } else {
            incoming.takeIf { state.records.isEmpty() && incomingIds.isNotEmpty() }
        }
        val matching = LinkedHashSet<String>()
        if (sought != null) {
            for (other in states.filter { it.pending && !it.deleted }) {
                val raw = if (other.uri != state.uri) {
                    resources.resource(other).resourceBase64?.let {
                        calendarOriginalBytes(it).decodeToString(throwOnInvalidSequence = true)
                    }
                } else {
                    // Reuses the already decoded text, so the resource itself counts as matching
                    // when its own UID equals sought.
                    text
                }
                if (candidateUid(raw, baseContext) == sought) {
                    matching.add(other.uri)
                }
            }
        }
        val rebind = teamRebindSource(state, states, incomingIds, matching)
        val bindings = rebind?.records ?: state.records
        val previous = families.filter { family -> bindings.any { it.id in family.recordIds } }
        require(previous.size <= 1)
        val oldUid = previous.singleOrNull()?.uid
        // With no bindings, the incoming family's records supply the context, so a new resource
        // adopting an existing UID gets that family's context.
        val context = candidateContextFor(cohort, bindings.map { it.id }.toSet().ifEmpty { incomingIds })
        // A deleted resource whose family is taken over by exactly one matching resource that rebinds to it.
        val brokenRebind = state.deleted && ownPrevious.singleOrNull()?.let { family ->
            states.singleOrNull { it.uri in matching }?.let { target ->
                teamRebindSource(target, states, family.recordIds, matching)?.uri == state.uri
            }
        } == true
        // The old UID takes priority, so the local copy is the family the resource was bound to.
        val local = families.singleOrNull { it.uid == (oldUid ?: incoming) }?.let {
            exportCalDavFamily(documents, snapshot, sourceId, it).icalendar
        }
        // Branch order sets precedence: a broken rebind suppresses any conflict, and the first
        // matching reason wins, so "uid_collision" outranks "private_changed", which outranks
        // "uid_changed".
        val reason = when {
            brokenRebind -> null
            state.deleted && matching.isNotEmpty() -> "uid_collision"
            rebind == null && states.any { other ->
                other.uri != state.uri && other.records.any { it.id in incomingIds }
            } -> "uid_collision"
            rebind == null && state.records.isEmpty() && incomingIds.isNotEmpty() -> "private_changed"
            rebind != null && !rebind.pending -> "private_changed"
            hasUnpublishedPrivateWork(rebind ?: state) -> "private_changed"
            // A rebind whose live records differ from the incoming family's records is treated as
            // a private change.
            rebind != null && bindings.filterNot { it.deleted }.map { it.id }.toSet() != incomingIds -> "private_changed"
            oldUid != null && incoming != null && oldUid != incoming -> "uid_changed"
            else -> null
        }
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
}
