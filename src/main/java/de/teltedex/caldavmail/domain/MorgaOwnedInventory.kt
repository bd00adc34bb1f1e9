/*
 * Holds an owned-collection snapshot, decides per plan whether hosted DAV is available, and pulls
 * sync records page by page from a caller's function until a page reports no more, returning them
 * as one list.
 */
package de.teltedex.caldavmail.domain



data class MorgaOwnedInventory(
    val version: Int,
    val inventoryRevision: Long?,
    val generation: Long,
    val recordRevision: Long,
    val collections: List<MorgaOwnedCollection>,
    val requiredTeamCalendars: List<String> = emptyList()
)

/** Plus may operate only its retained collection. */
fun MorgaOwnedCollection.isHostedDavAvailable(plan: String): Boolean = when (plan) {
    "abo" -> origin == "morga" && !deleted && davEnabled
    "plus" -> origin == "morga" && !deleted && davEnabled && retained
    else -> false
}

/** Collects one immutable revision window and accepts each stable record only once. */
suspend fun collectOwnedInventoryRecords(
    expectedRevision: Long,
    pull: suspend (since: Long) -> MorgaSyncBatch,
): List<MorgaSyncRecord> {
    require(expectedRevision >= 0)
    val records = ArrayList<MorgaSyncRecord>()
    val identities = LinkedHashSet<Pair<String, String>>()
    var since = 0L
    while (true) {
        val batch = pull(since)
        // Every page must report the same revision, so a change during collection aborts instead
        // of mixing two states.
        require(batch.currentRevision == expectedRevision) { "Der Serverbestand wurde während der Inventur geändert." }
        val nextSince = validateCollectionPage(batch, since)
        for (record in batch.records) {
            // add returns false for an already-seen type/id pair, which rejects duplicates even
            // across pages.
            require(identities.add(record.type to record.id)) { "Mehrdeutige Datensatzfassung in der Inventur." }
            // Checked before add, so at most 100000 records are accepted and the 100001st fails.
            require(records.size < 100000) {
                "Die Inventur überschreitet die unterstützte Bestandsgröße."
            }
            records.add(record)
        }
        since = nextSince
        if (!batch.hasMore) return records.toList()
    }
}
