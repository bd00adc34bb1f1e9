/*
 * Provides helpers for collection sync. They check whether a scoped departure lets a local record
 * go, validate the revision order of a pulled page, and pack records into push batches limited by
 * record count and payload size.
 */
package de.teltedex.caldavmail.domain

import kotlin.sequences.Sequence
import kotlin.sequences.sequence
import kotlin.text.encodeToByteArray

/**
 * True only for the same type and id, no pending conflict, and a local revision older than the
 * departure's positive revision.
 */
fun CollectionRecord.canDiscardScopedDeparture(departure: CollectionDeparture): Boolean =
    type == departure.type && id == departure.id && conflict == null && revision < departure.revision && departure.revision > 0

fun validateCollectionPage(batch: MorgaSyncBatch, since: Long): Long {
    require(batch.currentRevision >= since) { "Die Serverrevision ist zurückgegangen." }
    var previous = since
    batch.records.forEach { record ->
        require(record.revision > previous && record.revision <= batch.currentRevision) { "Ungültige Reihenfolge der Sync-Datensätze." }
        previous = record.revision
    }
    // A page that announces more data must hold at least one record.
    require(!batch.hasMore || previous > since) { "Leere Zwischenseite der Synchronisation." }
    return previous
}

fun List<CollectionRecord>.collectionPushBatches(): Sequence<List<CollectionRecord>> =
    asSequence().map { listOf(it) }.collectionPushBatches()

// Packs groups into batches of at most 100 records and 4,200,000 payload bytes; a group is never split.
private fun Sequence<List<CollectionRecord>>.collectionPushBatches(): Sequence<List<CollectionRecord>> = sequence {
    var batch = mutableListOf<CollectionRecord>()
    var bytes = 0
    forEach { records ->
        require(records.isNotEmpty() && records.size <= 100)
        // Deleted records count as zero bytes, and the limit counts UTF-8 bytes, not characters.
        val recordBytes = records.sumOf { record -> if (record.deleted) 0 else record.payload.encodeToByteArray().size }
        if (batch.isNotEmpty() && (batch.size + records.size > 100 || bytes + recordBytes > 4200000)) {
            yield(batch)
            batch = mutableListOf()
            bytes = 0
        }
        batch += records
        bytes += recordBytes
    }
    if (batch.isNotEmpty()) yield(batch)
}
