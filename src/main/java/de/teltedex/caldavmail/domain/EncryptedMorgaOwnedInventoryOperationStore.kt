/*
 * Serializes one pending inventory submission per user into a single nested CollectionFields
 * string under a per-user key, and parses it back on load. The outer record holds a version tag,
 * the two expected counters, the operation id, nested lists of collections and memberships, and
 * the kind. Load rejects any record whose tag or field count differs, and clear deletes the record
 * for that user.
 */
package de.teltedex.caldavmail.domain

/**
 * Keeps the one pending owned-inventory submission per user in the platform's secure text storage,
 * so an interrupted submission can be repeated with the same operation id.
 */
class EncryptedMorgaOwnedInventoryOperationStore(
    private val storage: SecureTextStorage
) : MorgaOwnedInventoryOperationStore {
    /**
     * Limits the id to 1 to 100 letters, digits or hyphens; any other id, an empty one included,
     * throws IllegalArgumentException before storage is touched, in load, save and clear alike.
     */
    private fun key(userId: String): String {
        // The user id becomes part of the storage key.
        require(userId.matches(Regex("[A-Za-z0-9-]{1,100}")))
        return "morga-owned-inventory-operation-$userId"
    }

    override suspend fun load(userId: String): MorgaOwnedInventorySubmission? =
        storage.read(key(userId))?.let { raw ->
            val fields = CollectionFields.decode(raw)
            // The seven fields must follow save's order; a record written under another tag fails
            // here instead of being parsed with the wrong layout.
            require(fields.size == 7 && fields[0] == VERSION) { "Der MOrga-Inventurspeicher ist beschädigt." }
            MorgaOwnedInventorySubmission(
                expectedRecordRevision = fields[1].toLong(),
                expectedGeneration = fields[2].toLong(),
                operationId = fields[3],
                collections = CollectionFields.decode(fields[4]).map { encoded ->
                    val value = CollectionFields.decode(encoded)
                    // Each collection carries ten fields in save's order; toLong and
                    // toBooleanStrict also throw on text save cannot write, such as "True".
                    require(value.size == 10)
                    // For the optional fields an empty value means null, otherwise drop(1) strips
                    // save's "v" marker, so an empty display name comes back as "" rather than
                    // null.
                    MorgaOwnedCollection(
                        id = value[0],
                        kind = value[1],
                        origin = value[2],
                        revision = value[3].toLong(),
                        deleted = value[4].toBooleanStrict(),
                        keyEpoch = value[5].toLong(),
                        davEnabled = value[6].toBooleanStrict(),
                        teamCalendarId = value[7].takeIf { it.isNotEmpty() }?.drop(1),
                        displayName = value[8].takeIf { it.isNotEmpty() }?.drop(1),
                        retained = value[9].toBooleanStrict(),
                    )
                },
                memberships = CollectionFields.decode(fields[5]).map { encoded ->
                    val value = CollectionFields.decode(encoded)
                    require(value.size == 3)
                    MorgaOwnedMembership(value[0], value[1], value[2])
                },
                kind = fields[6],
            )
        }

    override suspend fun save(userId: String, operation: MorgaOwnedInventorySubmission) {
        val collections = operation.collections.map {
            CollectionFields.encode(
                it.id,
                it.kind,
                it.origin,
                it.revision.toString(),
                it.deleted.toString(),
                it.keyEpoch.toString(),
                it.davEnabled.toString(),
                // A leading marker keeps null apart from an empty value.
                it.teamCalendarId?.let { id -> "v$id" }.orEmpty(),
                it.displayName?.let { name -> "v$name" }.orEmpty(),
                it.retained.toString(),
            )
        }
        // Memberships are stored as type, id and collection id, the order load reads them back in.
        val memberships = operation.memberships.map { CollectionFields.encode(it.type, it.id, it.collectionId) }
        storage.write(
            key(userId),
            CollectionFields.encode(
                VERSION,
                operation.expectedRecordRevision.toString(),
                operation.expectedGeneration.toString(),
                operation.operationId,
                CollectionFields.encode(*collections.toTypedArray()),
                CollectionFields.encode(*memberships.toTypedArray()),
                operation.kind,
            ),
        )
    }

    override suspend fun clear(userId: String) {
        storage.delete(key(userId))
    }

    private companion object {
        const val VERSION = "morga-owned-inventory-operation-v1"
    }
}
