/*
 * Extends AtomicCollectionStreamStore with one call that receives replayed page records and two
 * cursors.
 */
package de.teltedex.caldavmail.domain

interface ReplayableCollectionStreamStore : AtomicCollectionStreamStore {
    suspend fun receiveReplayedStream(
        records: List<CollectionPageRecord>,
        expectedCursor: Long,
        cursor: Long,
    )
}
