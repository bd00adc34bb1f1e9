/*
 * Passes every transport call straight to the wrapped transport, except push, which first stores
 * each outgoing record in the repository's attemptedUploads, keyed by type and id.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.withLock

internal class NotesRepositorySyncTransport(
    private val transport: CollectionTransport,
    private val repository: NotesRepository,
) : CollectionTransport by transport {
    override suspend fun push(records: List<CollectionRecord>): MorgaSyncApplyResult {
        // Remember every record handed to the transport before it is sent
        repository.mutex.withLock {
            // A record with the same type and id replaces the earlier entry.
            records.forEach { record -> repository.attemptedUploads[record.type to record.id] = record }
        }
        return transport.push(records)
    }
}
