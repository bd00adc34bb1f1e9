/*
 * Local side of sync: read a snapshot, apply remote records, acknowledge uploads and advance the
 * cursor.
 */
package de.teltedex.caldavmail.domain

interface CollectionSyncStore {
    suspend fun snapshot(): CollectionSnapshot
    suspend fun receive(type: String, id: String, remote: CollectionRemote)
    suspend fun acknowledge(sent: CollectionRecord, revision: Long)
    suspend fun advance(cursor: Long)
}
