package de.teltedex.caldavmail.domain

/**
 * Matches pending linked creations to source cards by readback fingerprint; a claim completes only
 * when one pending mapping and one card share exactly one fingerprint, otherwise it stays pending.
 */
internal suspend fun AddressBookRepository.recoverLinkedContactCreations(
    link: ContactSourceLink,
    mappings: Collection<ContactSourceMapping>,
    cards: Map<String, VCardDocument>,
    sim: Boolean,
): LinkedContactCreationRecovery {
    val pending = mappings.filter { it.pendingCreation && it.included }
    if (pending.isEmpty()) return LinkedContactCreationRecovery(0, 0, emptySet())
    val pendingByHash = pending.groupBy { it.sourceRevision }
    // Cards already confirmed for a mapping are excluded so a recovered claim never reuses a
    // source contact.
    val sourceKeysWithAttempts = mappings.asSequence()
        .filter { it.confirmed }
        .mapTo(mutableSetOf()) { it.sourceContactKey }
    val candidates = cards.asSequence()
        .filterNot { (sourceKey, _) -> sourceKey in sourceKeysWithAttempts }
        .mapNotNull { (sourceKey, card) ->
            val hashes = sourceReadbackFingerprints(card, link, sim)
                .intersect(pendingByHash.keys)
            if (hashes.isEmpty()) null else sourceKey to hashes
        }
        .toMap()
    val sourceKeysByHash = candidates.asSequence()
        .flatMap { (key, hashes) -> hashes.asSequence().map { it to key } }
        .groupBy({ it.first }, { it.second })
    var completed = 0
    pending.forEach { claim ->
        val sourceKey = sourceKeysByHash[claim.sourceRevision]?.singleOrNull() ?: return@forEach
        // Only complete when the fingerprint and the source contact match each other unambiguously.
        val hashCandidates = pendingByHash.getValue(claim.sourceRevision).size
        val keysForCandidate = candidates.getValue(sourceKey).size
        // A card matching two pending fingerprints, or a fingerprint shared by two claims, is
        // ambiguous and skipped.
        if (hashCandidates != 1 || keysForCandidate != 1) return@forEach
        if (completeLinkedContactCreation(link, claim, sourceKey, cards.getValue(sourceKey), sim)) {
            completed++
        }
    }
    // Pending count minus completed gives the still-unresolved claims, e.g. 3 pending with 1
    // completed leaves 2.
    return LinkedContactCreationRecovery(completed, pending.size - completed, candidates.keys)
}

private suspend fun DeviceAddressBook.reconcileContactSourceSourceAvailable(
    source: DeviceContactSource,
): Boolean = isLinkedSourceAvailable(source)

private fun MutableMap<SourceContactImport, Int>.addContactSourceCount(
    result: SourceContactImport,
    count: Int = 1,
) {
    // Zero counts are skipped so no result key is added with a count of 0.
    if (count == 0) return
    put(result, getOrElse(result) { 0 } + count)
}
