package de.teltedex.caldavmail.domain

// Finds the single deleted resource whose live records all belong to the family, so a fresh
// pending target can take them over.
fun teamRebindSource(
    target: MorgaDavTeamResource,
    states: List<MorgaDavTeamResource>,
    familyIds: Set<String>,
    matchingTargets: Set<String>,
): MorgaDavTeamResource? {
    // Only a live, still-pending target with no records of its own can take over, and it must be
    // the only target matching its own URI.
    if (
        target.deleted ||
        !target.pending ||
        target.records.isNotEmpty() ||
        familyIds.isEmpty() ||
        matchingTargets != setOf(target.uri)
    ) return null

    val source = states
        .filter { other ->
            other.uri != target.uri &&
                other.records.any { it.id in familyIds }
        }
    // Zero or several candidate sources give no unambiguous owner, so nothing is rebound.
    if (source.size != 1) return null

    val resource = source.single()
    // The source must be deleted, have no revision waiting except while pending, and hold at least
    // one live family record and no live record outside the family.
    return resource.takeIf { candidate ->
        candidate.deleted &&
            (candidate.pending || candidate.acceptedRevision == candidate.revision) &&
            candidate.records.any { it.id in familyIds && !it.deleted } &&
            candidate.records.none { it.id !in familyIds && !it.deleted }
    }
}
