/*
 * Pulls changed records from a transport page by page, keeps those of the configured types that
 * the accept callback allows, and stores them. Storage happens per record, per page together with
 * the cursor, or as one whole stream at the end, depending on which store interface the store
 * implements. Pushing follows: enabled, dirty, conflict-free records of those types go out in
 * batches, and each batch is acknowledged with the revisions the server returned. A mutex
 * serialises whole runs, so the cursor reads and writes of two runs never interleave.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * By default, every eligible record is pushed, each record forms its own batch, and every pulled
 * record is accepted.
 */
internal class CollectionSynchronizer(
    private val store: CollectionSyncStore,
    private val types: Set<String>,
    private val selectForPush: (
        snapshot: List<CollectionRecord>,
        eligible: List<CollectionRecord>,
    ) -> List<CollectionRecord> = { _, eligible -> eligible },
    private val groupForPush: (
        pageRecords: List<CollectionRecord>,
    ) -> Sequence<List<CollectionRecord>> = { pageRecords ->
        pageRecords.asSequence().map(::listOf)
    },
    private val accepts: suspend (
        remote: MorgaSyncRecord,
        payload: String,
    ) -> Boolean = { _, _ -> true },
) {
    private val mutex = Mutex()

    suspend fun synchronize(transport: CollectionTransport): CollectionSyncResult = mutex.withLock {
        // The cursor is read once at the start and kept as the baseline that stream stores receive
        // and that the revision check compares against.
        val originalSince = store.snapshot().cursor
        var since = originalSince
        var pulled = 0
        var pushed = 0

        val atomicStore = store as? AtomicCollectionPageStore
        val streamingStore = store as? AtomicCollectionStreamStore
        var replayedCompleteStream = false
        while (true) {
            // This list is recreated on each outer pass, so a replay never mixes with records from
            // the earlier attempt.
            val receivedStream = mutableListOf<CollectionPageRecord>()
            var response = transport.pull(since)
            while (true) {
                // When more pages follow, the value returned here becomes the next cursor.
                val last = validateCollectionPage(response, since)
                val received = mutableListOf<CollectionPageRecord>()
                response.records.forEach { remote ->
                    if (remote.type !in types) return@forEach
                    transport.validateRecord(remote)
                    // Deleted records get an empty payload and are not decoded.
                    val payload = if (remote.deleted) "" else transport.decode(remote)
                    if (!accepts(remote, payload)) return@forEach
                    val replacement = CollectionRemote(
                        revision = remote.revision,
                        payload = payload,
                        deleted = remote.deleted,
                        formatVersion = remote.formatVersion,
                    )
                    // Stream stores only collect records here and write once after the last page;
                    // page stores collect per page; other stores write each record at once.
                    if (streamingStore != null) {
                        receivedStream += CollectionPageRecord(remote.type, remote.id, replacement)
                    } else if (atomicStore != null) {
                        received += CollectionPageRecord(remote.type, remote.id, replacement)
                    } else {
                        transport.commitLocally {
                            store.receive(remote.type, remote.id, replacement)
                        }
                    }
                    pulled += 1
                }
                // Mid-stream, the cursor moves to the page's last value; on the final page it
                // moves to the server's current revision.
                since = if (response.hasMore) last else response.currentRevision
                // For non-stream stores, the page's records and the new cursor are committed
                // together, or only the cursor when records are stored singly.
                if (streamingStore == null) {
                    transport.commitLocally {
                        if (atomicStore != null)
                            atomicStore.receivePage(received, since)
                        else
                            store.advance(since)
                    }
                }
                if (!response.hasMore) break
                response = transport.pull(since)
            }
            if (streamingStore == null) break
            try {
                transport.commitLocally {
                    // A cursor below the starting one aborts before anything from the stream is
                    // stored.
                    require(since >= originalSince) {
                        "Die Serverrevision ist zurückgegangen."
                    }
                    if (replayedCompleteStream)
                        (streamingStore as ReplayableCollectionStreamStore)
                            .receiveReplayedStream(receivedStream, originalSince, since)
                    else
                        streamingStore.receiveStream(receivedStream, originalSince, since)
                }
                break
            } catch (missing: CollectionStreamReplayRequired) {
                // A replayable stream store gets one full replay from revision 0.
                if (
                    streamingStore !is ReplayableCollectionStreamStore ||
                    replayedCompleteStream ||
                    originalSince == 0L
                ) throw missing
                // The pulled count restarts so the result counts only the replayed stream.
                replayedCompleteStream = true
                since = 0L
                pulled = 0
            }
        }

        val snapshot = store.snapshot()
        // Conflicted, disabled or foreign-type records are never pushed.
        val eligible = snapshot.records.filter {
            it.enabled && it.dirty && it.conflict == null && it.type in types
        }
        val dirty = selectForPush(snapshot.records, eligible)
        // A transport that plans its own uploads overrides the groupForPush batching.
        val pushBatches = if (transport is CollectionUploadPlanner)
            transport.planUploads(snapshot.records, dirty).asSequence()
        else
            collectionPushBatches(groupForPush(dirty))
        for (batch in pushBatches) {
            val result = transport.push(batch)
            // The revisions are looked up by type and id, and getValue throws if a pushed record
            // has no entry.
            val revisions = result.validatedRevisions(batch)
            transport.commitLocally {
                // Batch-capable stores acknowledge the whole batch in one call; otherwise each
                // record is acknowledged and counted in turn.
                if (store is AtomicCollectionAcknowledgementStore) {
                    store.acknowledgeBatch(
                        batch.map { record ->
                            record to revisions.getValue(record.type to record.id)
                        },
                    )
                    pushed += batch.size
                } else {
                    batch.forEach { record ->
                        store.acknowledge(
                            record,
                            revisions.getValue(record.type to record.id),
                        )
                        pushed += 1
                    }
                }
            }
        }

        // This count covers every record in the store, not only the configured types.
        val conflicts = store.snapshot().records.count { it.conflict != null }
        CollectionSyncResult(
            downloaded = pulled,
            uploaded = pushed,
            conflicts = conflicts,
        )
    }
}

/**
 * Returns the groups unchanged.
 */
private fun collectionPushBatches(pageRecords: Sequence<List<CollectionRecord>>): Sequence<List<CollectionRecord>> =
    pageRecords
