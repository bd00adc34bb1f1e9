/*
 * Wraps the repository's sync store so that incoming remote records and acknowledgements run under
 * the repository mutex and keep the attempted-uploads map in step. All other store calls go
 * straight to the store.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.withLock

internal class NotesRepositorySynchronizer(
    private val repository: NotesRepository,
) : CollectionSyncStore by repository.store {
    override suspend fun receive(type: String, id: String, remote: CollectionRemote) {
        repository.mutex.withLock {
            val key = type to id
            val attempted = repository.attemptedUploads[key]
            // Anything that does not match the pending upload is taken as a plain remote change.
            if (
                attempted == null ||
                remote.revision <= attempted.revision ||
                remote.deleted != attempted.deleted ||
                (!remote.deleted && remote.payload != attempted.payload)
            ) {
                repository.store.receive(type, id, remote)
            } else {
                val current = repository.store.snapshot().records.firstOrNull {
                    it.type == type && it.id == id
                }
                // A remote revision newer than the local record, with no conflict on it, confirms
                // the pending upload; anything else is stored as an ordinary remote change.
                if (current != null && remote.revision > current.revision && current.conflict == null) {
                    repository.store.acknowledge(attempted, remote.revision)
                } else {
                    repository.store.receive(type, id, remote)
                }
                // The pending entry is dropped in both branches, so a later copy of the same
                // record is handled as a plain change.
                repository.attemptedUploads.remove(key)
            }
        }
    }

    override suspend fun acknowledge(sent: CollectionRecord, revision: Long) {
        repository.mutex.withLock {
            repository.store.acknowledge(sent, revision)
            // The entry is removed after the store call, while the lock is still held.
            repository.attemptedUploads.remove(sent.type to sent.id)
        }
    }
}
