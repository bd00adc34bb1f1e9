/*
 * Encrypts vault plaintext with the given key on the IO dispatcher and converts the crypto result
 * to the domain cipher type.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaVaultCrypto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun encryptVaultOnIo(vaultId: String, plaintext: String, vaultKey: String): MorgaVaultCipher =
    withContext(Dispatchers.IO) {
        MorgaVaultCrypto.encryptWithKey(vaultId, plaintext, vaultKey).toDomain()
    }
