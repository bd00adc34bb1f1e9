/*
 * Keeps a snapshot of collection records plus a sync cursor in encrypted text storage under one
 * key, decoding and re-encoding the whole snapshot on each access. Each method does its
 * read-modify-write while holding one mutex, so concurrent coroutines are serialized. Local
 * changes raise version and set dirty. Remote data enters through receiveBatch, which applies
 * newer revisions, parks clashing ones as conflicts and drops departed records. acknowledge and
 * resolve clear dirty state or conflicts afterwards.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EncryptedCollectionStore(
    private val storage: SecureTextStorage,
    private val key: String,
    private val onChanged: () -> Unit = {},
) : CollectionStore {
    // Mutex is not reentrant, so the private read/write helpers take no lock and a locked method
    // must never call another locked method.
    private val mutex = Mutex()

    // A missing key yields an empty CollectionSnapshot rather than null.
    private suspend fun read() = storage.read(key)?.let { CollectionCodec.decode(it) } ?: CollectionSnapshot()

    // onChanged runs after the storage write and still inside the caller's lock.
    private suspend fun write(value: CollectionSnapshot) {
        storage.write(key, CollectionCodec.encode(value))
        onChanged()
    }

    override suspend fun snapshot(): CollectionSnapshot = mutex.withLock { read() }

    override suspend fun insertNew(records: List<CollectionRecord>) {
        // Throws IllegalArgumentException inside the lock, writing nothing, if the given records
        // repeat a type/id pair or any pair already exists.
        insertNew { current ->
            require(records.map { it.type to it.id }.toSet().size == records.size && current.none { (it.type to it.id) in records.map { record -> record.type to record.id }.toSet() }); records
        }
    }

    // The builder sees the current records and returns the ones to append. The result is the count
    // added, and an empty list writes nothing and returns 0.
    suspend fun insertNew(buildRecords: (List<CollectionRecord>) -> List<CollectionRecord>) = mutex.withLock {
        val state = read(); val added = buildRecords(state.records)
        if (added.isNotEmpty()) write(state.copy(records = state.records + added)); added.size
    }

    suspend fun editBatch(
        unchangedDeletedPayload: ((CollectionRecord, CollectionRecord) -> Boolean)? = null,
        buildRecords: (List<CollectionRecord>) -> List<CollectionRecord>,
    ) = mutex.withLock {
        // Edits are keyed by type and id; a repeated key fails the require below and nothing is
        // written.
        val state = read(); val edits = buildRecords(state.records)
        if (edits.isNotEmpty()) {
            val previous = state.records.associateBy { it.type to it.id }
            val replacements = edits.associateBy { it.type to it.id }
            require(edits.size == replacements.size)
            val next = replacements.map { (identity, edit) ->
                val old = previous[identity]
                // Rejects an edit of a record holding a conflict. It also rejects a
                // deleted-over-deleted edit unless both are disabled and unchangedDeletedPayload
                // returns true; with no callback, such edits are always rejected.
                require(!(old != null && (old.conflict != null ||
                    old.deleted && edit.deleted && (old.enabled || edit.enabled ||
                        unchangedDeletedPayload?.invoke(old, edit) != true))))
                // New identities are stored exactly as given. Existing ones take only payload and
                // deleted from the edit, keep enabled and revision, and get version + 1 and dirty.
                if (old == null) edit else old.copy(payload = edit.payload, version = old.version + 1,
                    dirty = true, deleted = edit.deleted)
            }
            // Edited records move to the end of the list, after the untouched ones.
            val kept = state.records.filterNot { replacements.containsKey(it.type to it.id) }
            write(state.copy(records = kept + next))
        }
    }

    suspend fun markDeletedIfUnchanged(expected: CollectionRecord): Boolean = mutex.withLock {
        val state = read()
        // Uses whole-record equality as an optimistic check: if any field changed since the caller
        // read expected (say version 3 became 4), this returns false and writes nothing.
        if (expected.deleted || expected.conflict != null || expected !in state.records) return@withLock false
        write(state.copy(records = state.records.map {
            if (it == expected) it.copy(version = it.version + 1, dirty = true, deleted = true) else it
        }))
        true
    }

    suspend fun replacePayloadIfUnchanged(
        expected: CollectionRecord,
        payload: String,
    ): Boolean = mutex.withLock {
        val state = read()
        if (expected.deleted || expected.conflict != null || expected !in state.records) {
            return@withLock false
        }
        // Only the matching record changes; its version rises and it becomes dirty.
        write(state.copy(records = state.records.map { record ->
            if (record == expected) {
                record.copy(payload = payload, version = record.version + 1, dirty = true)
            } else {
                record
            }
        }))
        true
    }

    override suspend fun edit(type: String, id: String, payload: String, deleted: Boolean) = mutex.withLock {
        val state = read(); val old = state.records.firstOrNull { it.type == type && it.id == id }
        // A new identity gets constructor defaults for the other fields, and the result replaces
        // any old entry at the end of the list.
        val record = if (old == null) CollectionRecord(type, id, payload, deleted = deleted)
        else old.copy(payload = payload, version = old.version + 1, dirty = true, deleted = deleted)
        write(state.copy(records = state.records.filterNot { it.type == type && it.id == id } + record)); record
    }

    // Unknown ids are ignored, version and dirty stay as they are, and the snapshot is rewritten
    // even when nothing matched.
    override suspend fun enable(type: String, ids: Set<String>, enabled: Boolean) {
        mutex.withLock {
            val state = read()
            write(
                state.copy(
                    records = state.records.map {
                        if (it.type == type && it.id in ids) it.copy(enabled = enabled) else it
                    },
                ),
            )
        }
    }

    override suspend fun preserveConflict(type: String, id: String, payload: String) = mutex.withLock {
        // first throws NoSuchElementException when the record is absent.
        val state = read(); val old = state.records.first { it.type == type && it.id == id }
        // An existing conflict is kept; otherwise the current revision, payload and deleted flag
        // become the remote side.
        val remote = old.conflict ?: CollectionRemote(old.revision, old.payload, old.deleted)
        val next = old.copy(payload = payload, version = old.version + 1, dirty = true, deleted = false, conflict = remote)
        // Reference equality swaps exactly the instance found above.
        write(state.copy(records = state.records.map { if (it === old) next else it })); next
    }

    override suspend fun markDeleted(records: Set<Pair<String, String>>) {
        markDeletedMatching { records }
    }

    suspend fun markDeletedMatching(select: (List<CollectionRecord>) -> Set<Pair<String, String>>?): Boolean =
        mutex.withLock {
            val state = read()
            // A null selection returns false with no write; an empty one returns true with no
            // write.
            val records = select(state.records) ?: return@withLock false
            if (records.isEmpty()) {
                return@withLock true
            }
            write(
                state.copy(
                    records = state.records.map { r ->
                        if (!r.deleted && (r.type to r.id) in records) {
                            r.copy(
                                version = r.version + 1, dirty = true, deleted = true,
                            )
                        } else {
                            r
                        }
                    },
                ),
            )
            true
        }

    override suspend fun receive(type: String, id: String, remote: CollectionRemote) {
        receiveBatch(listOf(CollectionPageRecord(type, id, remote)))
    }

    internal suspend fun receiveBatch(
        values: List<CollectionPageRecord>,
        remoteChoices: Map<Pair<String, String>, Pair<Long, Long>> = emptyMap(),
        departures: List<CollectionDeparture> = emptyList(),
        belongsToScope: (CollectionRecord) -> Boolean = { false },
        departureAcknowledgements: List<Pair<CollectionRecord, Long>> = emptyList(),
        discardedDepartures: Map<Pair<String, String>, CollectionRecord> = emptyMap(),
    ) = mutex.withLock {
        val state = read()
        val incomingIdentities = values.map { it.type to it.id }.toHashSet()
        require(incomingIdentities.size == values.size)
        val records = state.records.associateBy { it.type to it.id }.toMutableMap()
        val exits = departures.associateBy { it.type to it.id }
        require(exits.size == departures.size)
        // A discard is valid only if the stored record still equals what the caller compared, is
        // in scope, and the departure permits discarding it.
        val validDiscards = discardedDepartures.all { (identity, expected) ->
            records[identity] == expected && belongsToScope(expected) &&
                exits[identity]?.let { expected.canDiscardScopedDeparture(it) } == true
        }
        require(validDiscards) {
            "Die lokale Fassung wurde inzwischen geändert. Bitte erneut vergleichen."
        }
        values.forEach { (type, id, remote) ->
            val old = records[type to id]
            // Skips stale data: with stored revision 5, remote revision 5 is ignored, and so is
            // any revision below a pending conflict's revision.
            if (old != null && (remote.revision <= old.revision || remote.revision < (old.conflict?.revision ?: 0L))) {
                return@forEach
            }
            // True when the caller reviewed this exact pair, e.g. local version 3 against remote
            // revision 7, which lets the remote side overwrite dirty local work.
            val replaceReviewed = old != null &&
                remoteChoices[type to id] == old.version to remote.revision
            val next = when {
                old == null -> CollectionRecord(
                    type,
                    id,
                    remote.payload,
                    remote.revision,
                    dirty = false,
                    deleted = remote.deleted,
                    enabled = true,
                )

                // An unreviewed dirty record keeps its local data and stores the remote as a
                // conflict when deletion differs or both are live with different payloads.
                old.dirty &&
                    !replaceReviewed &&
                    (
                        old.deleted != remote.deleted ||
                            (!remote.deleted && old.payload != remote.payload)
                        ) ->
                    old.copy(conflict = remote)

                else -> old.copy(
                    payload = if (remote.deleted) old.payload else remote.payload,
                    revision = remote.revision,
                    dirty = false,
                    deleted = remote.deleted,
                    conflict = null,
                )
            }
            // Re-insert so the updated record moves to the end of the order.
            records.remove(type to id); records[type to id] = next
        }
        require(departures.map { it.type to it.id }.distinct().size == departures.size)
        val acceptedDepartures = departureAcknowledgements.associateBy { (record, _) -> record.type to record.id }
        require(acceptedDepartures.size == departureAcknowledgements.size)
        departures.forEach { departure ->
            val identity = departure.type to departure.id
            // Each departure needs a positive revision and must not also arrive in values.
            require(departure.revision > 0 && identity !in incomingIdentities)
            var old = records[identity] ?: return@forEach
            if (!belongsToScope(old)) return@forEach
            // Discarded departures drop the record even if it is dirty.
            if (identity in discardedDepartures) {
                records.remove(identity)
                return@forEach
            }
            acceptedDepartures[identity]?.let { (sent, acceptedRevision) ->
                if (acceptedRevision in 1..<departure.revision) {
                    if (old.revision <= acceptedRevision) {
                        old = old.copy(
                            revision = acceptedRevision,
                            dirty = old.version != sent.version || old.conflict != null,
                        )
                    }
                    records[identity] = old
                }
            }
            // Only a clean, conflict-free record older than the departure is removed; local work
            // survives.
            if (!old.dirty && old.conflict == null && old.revision in 1..<departure.revision) {
                records.remove(identity)
            }
        }
        // Skips the write, and so onChanged, when nothing changed.
        val next = state.copy(records = records.values.toList()); if (next != state) write(next)
    }

    override suspend fun acknowledge(sent: CollectionRecord, revision: Long) = mutex.withLock {
        val state = read()
        val next = state.records.map { current ->
            if (current.id == sent.id && current.type == sent.type && current.revision <= revision) {
                current.copy(
                    revision = revision,
                    dirty = current.version != sent.version || current.conflict != null,
                )
            } else {
                current
            }
        }
        write(state.copy(records = next))
    }

    override suspend fun rewind() = mutex.withLock {
        val state = read()
        // Resetting the cursor to 0 leaves records untouched.
        write(state.copy(cursor = 0))
    }

    override suspend fun advance(cursor: Long) = mutex.withLock {
        val state = read()
        // The cursor may only stay equal or grow; a smaller value throws before any write.
        require(cursor >= state.cursor)
        write(state.copy(cursor = cursor))
    }

    override suspend fun resolve(type: String, id: String, useRemote: Boolean) = mutex.withLock {
        val state = read()
        val next = state.records.map { old ->
            val remote = old.conflict
            if (old.id == id && old.type == type && remote != null) {
                // Either choice adopts the remote revision and raises version. Keeping local stays
                // dirty so it uploads against that revision, and choosing a remote deletion keeps
                // the old payload.
                old.copy(
                    payload = if (useRemote && !remote.deleted) remote.payload else old.payload,
                    revision = remote.revision,
                    version = old.version + 1,
                    dirty = !useRemote,
                    deleted = if (useRemote) remote.deleted else old.deleted,
                    conflict = null,
                )
            } else {
                old
            }
        }
        write(state.copy(records = next))
    }
}
