/*
 * Adds to CollectionSyncStore one call receiving a list of page records with a Long cursor.
 */
package de.teltedex.caldavmail.domain

interface AtomicCollectionPageStore : CollectionSyncStore {
    suspend fun receivePage(records: List<CollectionPageRecord>, cursor: Long)
}
