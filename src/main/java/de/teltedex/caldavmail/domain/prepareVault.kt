/*
 * Creates a new vault from plaintext and a password on the IO dispatcher, converting the protocol
 * result to its domain type.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaVaultCrypto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun prepareVaultOnIo(plaintext: String, password: String): MorgaPreparedVault =
    withContext(Dispatchers.IO) {
        val prepared = MorgaVaultCrypto.create(plaintext, password)
        prepared.toDomain()
    }
