/*
 * Local sync state: a cursor revision, default 0, plus the stored records.
 */
package de.teltedex.caldavmail.domain

data class CollectionSnapshot(val cursor: Long = 0, val records: List<CollectionRecord> = emptyList())
