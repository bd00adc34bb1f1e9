package de.teltedex.caldavmail.domain

/**
 * Keeps the unlocked vault state (user, vault id, key, revision, hash and merge baseline) in the
 * platform's secure text storage, length-prefixed like the cloud session.
 */
class EncryptedMorgaVaultStateStore(
    private val storage: SecureTextStorage
) : MorgaVaultStateStore {
    override suspend fun load(): MorgaVaultState? = storage.read(KEY)?.let { raw ->
        val fields = CollectionFields.decode(raw)
        // Seven fields with the version first; any other count or version fails.
        require(fields.size == 7 && fields[0] == VERSION) { "Der MOrga-Tresorspeicher ist beschädigt." }
        MorgaVaultState(
            userId = fields[1],
            vaultId = fields[2],
            vaultKey = fields[3],
            revision = fields[4].toLong(),
            plaintextHash = fields[5],
            // The empty marker and the baseline are told apart by the leading flag character.
            baseline = fields[6].takeIf { it.isNotEmpty() }?.drop(1),
        )
    }

    /**
     * A baseline "abc" is stored as "babc" and a null baseline as an empty field, so an empty
     * baseline survives too.
     */
    override suspend fun save(state: MorgaVaultState) {
        storage.write(
            KEY,
            CollectionFields.encode(
                VERSION,
                state.userId,
                state.vaultId,
                state.vaultKey,
                state.revision.toString(),
                state.plaintextHash,
                state.baseline?.let { "b$it" }.orEmpty(),
            ),
        )
    }

    override suspend fun clear() {
        storage.delete(KEY)
    }

    private companion object {
        /**
         * The same text serves as storage key and as format tag; changing one does not change the
         * other.
         */
        const val KEY = "morga-vault-state-v1"
        const val VERSION = "morga-vault-state-v1"
    }
}
