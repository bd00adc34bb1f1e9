package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaVaultCrypto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Encrypts and opens the payloads of cloud sync records with the unlocked vault key. Each cipher
 * is bound to its record id, so a payload cannot be moved to another record.
 */
internal class MorgaWireCodec(private val vaultKey: String) {
    suspend fun encrypt(record: CollectionRecord): MorgaVaultCipher = withContext(Dispatchers.Default) {
        MorgaVaultCrypto.encryptWithKey(record.id, record.payload, vaultKey).toDomain()
    }

    suspend fun decrypt(record: MorgaSyncRecord): String = withContext(Dispatchers.Default) {
        val cipher = requireNotNull(record.cipher) { "Der Cloud-Eintrag hat keinen Inhalt." }
        require(cipher.vaultId == record.id) { "Der Cloud-Eintrag gehört zu einer anderen Kennung." }
        MorgaVaultCrypto.openWithKey(MorgaRemoteVault(cipher, 0L, "", emptyList()).toProtocol(), vaultKey).plaintext
    }
}
