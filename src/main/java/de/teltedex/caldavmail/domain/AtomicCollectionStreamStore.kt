/*
 * Adds to CollectionSyncStore one call receiving page records along with two Long cursors,
 * fromCursor and cursor.
 */
package de.teltedex.caldavmail.domain

interface AtomicCollectionStreamStore : CollectionSyncStore {
    suspend fun receiveStream(
        records: List<CollectionPageRecord>,
        fromCursor: Long,
        cursor: Long,
    )
}
