/*
 * Encrypts a record's calendar original with the vault key on the IO dispatcher by calling the
 * crypto helper directly, not the client, then converts the result to the domain cipher.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaVaultCrypto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun encryptCalendarOriginalOnIo(
    recordId: String,
    plaintext: String,
    vaultKey: String
): MorgaVaultCipher = withContext(Dispatchers.IO) {
    MorgaVaultCrypto.encryptCalendarOriginal(recordId, plaintext, vaultKey).toDomain()
}
