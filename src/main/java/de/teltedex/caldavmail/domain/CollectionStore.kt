/*
 * Declares the local record store, which extends the sync operations of CollectionSyncStore with
 * local inserts, edits, conflict preservation and resolution, deletion marking, enabling and
 * rewinding. Records are addressed by a type and id pair.
 */
package de.teltedex.caldavmail.domain

interface CollectionStore : CollectionSyncStore {
    suspend fun insertNew(records: List<CollectionRecord>)
    suspend fun edit(type: String, id: String, payload: String, deleted: Boolean = false): CollectionRecord?
    suspend fun preserveConflict(type: String, id: String, payload: String): CollectionRecord?
    suspend fun markDeleted(records: Set<Pair<String, String>>)
    suspend fun enable(type: String, ids: Set<String>, enabled: Boolean)
    suspend fun rewind()
    suspend fun resolve(type: String, id: String, useRemote: Boolean)
}
