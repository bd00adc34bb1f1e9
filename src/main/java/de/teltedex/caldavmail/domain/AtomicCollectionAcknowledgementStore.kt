/*
 * Adds to CollectionSyncStore one call acknowledging records, each paired with a Long.
 */
package de.teltedex.caldavmail.domain

interface AtomicCollectionAcknowledgementStore : CollectionSyncStore {
    suspend fun acknowledgeBatch(records: List<Pair<CollectionRecord, Long>>)
}
