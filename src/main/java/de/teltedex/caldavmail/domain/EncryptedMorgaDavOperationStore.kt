/*
 * Keeps each user's pending hosted DAV operations in one text entry of SecureTextStorage, with at
 * most one operation per (collectionId, epoch) pair. encode and decode turn one operation into
 * nested CollectionFields strings that start with a version tag. entries reads the stored text
 * back into operations, and write packs them again or deletes the entry when none are left. Every
 * public method holds the shared journal mutex around its read-modify-write of the entry.
 * forCollection narrows a store to one pair, and its pending, load, save and clear then act only
 * on that pair.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A null scope gives an unscoped view across all collections and epochs of the user.
 */
class EncryptedMorgaDavOperationStore(
    private val storage: SecureTextStorage,
    private val scope: Pair<String, Long>? = null,
) : MorgaDavOperationStore {
    /**
     * Only ids of 1 to 100 ASCII letters, digits or hyphens pass the check; any other id throws
     * IllegalArgumentException before storage is touched. For example, "a-1" maps to
     * "morga-hosted-dav-operation-a-1".
     */
    private fun key(user: String): String {
        require(user.matches(Regex("[A-Za-z0-9-]{1,100}")))
        return "morga-hosted-dav-operation-$user"
    }

    /**
     * Writes the v2 layout when there is no team and v3 otherwise, with two trailing fields for
     * the team and its receipt. Null fingerprint, receipt, resolution and teamReceipt become empty
     * strings, which decode reads back as null.
     */
    private fun encode(value: MorgaDavPendingOperation): String {
        value.validate()
        val records =
            value.records.map {
                CollectionFields.encode(
                    *arrayOf(
                        it.type,
                        it.id,
                        it.revision.toString(),
                        it.version.toString(),
                        it.formatVersion.toString(),
                    ),
                )
            }
        val receipt =
            value.receipt?.let {
                CollectionFields.encode(
                    *arrayOf(
                        it.davRevision.toString(),
                        it.sync.currentRevision.toString(),
                        it.replayed.toString(),
                        CollectionFields.encode(
                            *requireNotNull(it.sync.applied).map {
                                CollectionFields.encode(*arrayOf(it.type, it.id, it.revision.toString()))
                            }.toTypedArray(),
                        ),
                    ),
                )
            }.orEmpty()
        val fields =
            listOf(
                value.id,
                value.collectionId,
                value.epoch.toString(),
                value.action,
                value.uri,
                value.expectedDavRevision.toString(),
                value.expectedSyncRevision.toString(),
                CollectionFields.encode(*records.toTypedArray()),
                value.fingerprint.orEmpty(),
                receipt,
                value.resolution?.wireValue.orEmpty(),
            )
        val team = value.team
        return if (team == null) {
            CollectionFields.encode(*arrayOf("hosted-dav-operation-v2", *fields.toTypedArray()))
        } else {
            CollectionFields.encode(
                *arrayOf(
                    "hosted-dav-operation-v3",
                    *fields.toTypedArray(),
                    team.encode(),
                    value.teamReceipt?.encode().orEmpty(),
                ),
            )
        }
    }

    /**
     * Reads all three layouts by position. v1 has no resolution field, so getOrNull(11) yields
     * null for it, and only v3 has the team fields at 12 and 13. The result is validated before it
     * is returned.
     */
    private fun decode(raw: String): MorgaDavPendingOperation {
        require(raw.length <= 8_000_000)
        val f = CollectionFields.decode(raw)
        require(
            f.size == 11 && f[0] == "hosted-dav-operation-v1" ||
                f.size == 12 && f[0] == "hosted-dav-operation-v2" ||
                f.size == 14 && f[0] == "hosted-dav-operation-v3",
        )
        val records =
            CollectionFields.decode(f[8]).map {
                val p = CollectionFields.decode(it)
                require(p.size == 5)
                MorgaDavSentRecord(
                    type = p[0],
                    id = p[1],
                    revision = p[2].toLong(),
                    version = p[3].toLong(),
                    formatVersion = p[4].toInt(),
                )
            }
        val receipt =
            f[10].takeIf(String::isNotEmpty)?.let {
                val r = CollectionFields.decode(it)
                // Receipt parts in order: DAV revision, sync current revision, replayed flag and
                // the nested applied list.
                require(r.size == 4)
                MorgaDavOperationReceipt(
                    davRevision = r[0].toLong(),
                    sync =
                        morgaSyncApplyResult(
                            applied =
                                CollectionFields.decode(r[3]).map {
                                    val p = CollectionFields.decode(it)
                                    require(p.size == 3)
                                    MorgaSyncAppliedRecord(p[0], p[1], p[2].toLong())
                                },
                            currentRevision = r[1].toLong(),
                        ),
                    replayed = r[2].toBooleanStrict(),
                )
            }
        val resolution =
            f.getOrNull(11)
                ?.takeIf(String::isNotEmpty)
                ?.let { wire -> MorgaDavConflictResolution.entries.single { it.wireValue == wire } }
        return MorgaDavPendingOperation(
            id = f[1],
            collectionId = f[2],
            epoch = f[3].toLong(),
            action = f[4],
            uri = f[5],
            expectedDavRevision = f[6].toLong(),
            expectedSyncRevision = f[7].toLong(),
            records = records,
            fingerprint = f[9].takeIf(String::isNotEmpty),
            receipt = receipt,
            resolution = resolution,
            team = f.getOrNull(12)?.let(MorgaDavPendingTeam::decode),
            teamReceipt = f.getOrNull(13)?.takeIf(String::isNotEmpty)?.let(MorgaDavTeamReceipt::decode),
        ).also { it.validate() }
    }

    /**
     * The new store uses the same storage. An already scoped store can only select its own pair
     * again, so it cannot be widened or moved to another collection.
     */
    override fun forCollection(collectionId: String, epoch: Long): MorgaDavOperationStore {
        require(collectionId.length in 1..100 && epoch > 0)
        val selected = collectionId to epoch
        require(scope == null || scope == selected)
        return EncryptedMorgaDavOperationStore(storage, selected)
    }

    private fun scopeKey(operation: MorgaDavPendingOperation) =
        operation.collectionId to operation.epoch

    /**
     * Stored text is either one bare operation or a journal-v4 envelope that wraps the list of
     * operations. If two operations share a collection and epoch, the read fails instead of
     * picking one of them.
     */
    private suspend fun entries(userId: String): List<MorgaDavPendingOperation> {
        val raw = storage.read(key(userId)) ?: return emptyList()
        require(raw.length <= 8_000_000)
        val fields = CollectionFields.decode(raw)
        val decoded =
            if (fields.firstOrNull() == "hosted-dav-journal-v4") {
                require(fields.size == 2)
                // The lower bound of 2 matches write, which uses the envelope only for more than
                // one operation.
                CollectionFields.decode(fields[1]).also { require(it.size in 2..MAX_RECORDS) }
                    .map(::decode)
            } else {
                listOf(decode(raw))
            }
        require(decoded.map(::scopeKey).distinct().size == decoded.size) {
            "Der DAV-Journalbestand ist mehrdeutig."
        }
        return decoded
    }

    /**
     * Sorting by collectionId and then epoch makes the stored text independent of insertion order.
     */
    private suspend fun write(userId: String, values: List<MorgaDavPendingOperation>) {
        if (values.isEmpty()) {
            storage.delete(key(userId))
            return
        }
        require(values.size <= MAX_RECORDS)
        val encoded = values.sortedWith(compareBy(MorgaDavPendingOperation::collectionId, MorgaDavPendingOperation::epoch)).map(::encode)
        // A single operation is stored as-is; several are wrapped in a journal envelope.
        val raw =
            if (encoded.size == 1) {
                encoded.single()
            } else {
                CollectionFields.encode(
                    *arrayOf("hosted-dav-journal-v4", CollectionFields.encode(*encoded.toTypedArray())),
                )
            }
        require(raw.length <= 8_000_000) { "Das DAV-Journal überschreitet die unterstützte Größe." }
        storage.write(key(userId), raw)
    }

    override suspend fun pending(userId: String): List<MorgaDavPendingOperation> =
        morgaHostedDavJournalMutex.withLock { entries(userId).filter { scope == null || scopeKey(it) == scope } }

    /**
     * If an unscoped store sees operations for two pairs, this fails, so the caller has to pick a
     * collection through forCollection first.
     */
    override suspend fun load(userId: String): MorgaDavPendingOperation? {
        return morgaHostedDavJournalMutex.withLock {
            val matching = entries(userId).filter { scope == null || scopeKey(it) == scope }
            check(matching.size <= 1) { "Bitte den konkreten DAV-Bestand für den Wiederanlauf auswählen." }
            matching.singleOrNull()
        }
    }

    override suspend fun save(userId: String, value: MorgaDavPendingOperation) {
        morgaHostedDavJournalMutex.withLock {
            value.validate()
            require(scope == null || scope == scopeKey(value))
            // Replaces any operation with the same pair and keeps the rest. Example: stored (A,1)
            // and (B,2), saving a new (A,1) writes (A,1 new) and (B,2) in sorted order.
            val values = entries(userId).filterNot { scopeKey(it) == scopeKey(value) } + value
            write(userId, values)
        }
    }

    /**
     * An unscoped clear refuses when more than one operation is stored. A scoped clear removes
     * only its own pair, and write deletes the entry if nothing remains.
     */
    override suspend fun clear(userId: String) {
        morgaHostedDavJournalMutex.withLock {
            val values = entries(userId)
            if (scope == null) {
                check(values.size <= 1) { "Mehrere DAV-Bestände dürfen nicht gemeinsam verworfen werden." }
                write(userId, emptyList())
            } else {
                write(userId, values.filterNot { scopeKey(it) == scope })
            }
        }
    }
}

/**
 * Limits how many operations one user's journal may hold, on both read and write.
 */
private const val MAX_RECORDS = 10_000

/**
 * This is a top-level lock shared by every store instance, including the ones from forCollection.
 * Mutex is not reentrant, so the locked public methods call only the private helpers, which do not
 * lock.
 */
internal val morgaHostedDavJournalMutex = Mutex()
