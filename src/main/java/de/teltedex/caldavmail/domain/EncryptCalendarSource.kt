/*
 * Encrypts a calendar source for one record on the IO dispatcher, so callers suspend instead of
 * blocking their own thread.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaVaultCrypto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun encryptCalendarSourceOnIo(recordId: String, plaintext: String, vaultKey: String): MorgaVaultCipher =
    withContext(Dispatchers.IO) {
        MorgaVaultCrypto.encryptCalendarSource(recordId, plaintext, vaultKey).toDomain()
    }
