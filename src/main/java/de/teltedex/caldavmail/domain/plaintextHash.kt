/*
 * Hashes plaintext through the vault crypto helper, running the work on the IO dispatcher rather
 * than on the caller's thread.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaVaultCrypto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun plaintextHashOnDefault(plaintext: String): String =
    withContext(Dispatchers.IO) { MorgaVaultCrypto.plaintextHash(plaintext) }
