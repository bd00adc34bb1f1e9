/*
 * Opens the source text of one calendar record through MorgaVaultCrypto with the record id and
 * vault key, after converting the domain cipher to protocol form, on Dispatchers.IO.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaVaultCrypto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DesktopMorgaCloudService.openCalendarSourceOnIo(
    recordId: String,
    cipher: MorgaVaultCipher,
    vaultKey: String
): String = withContext(Dispatchers.IO) {
    MorgaVaultCrypto.openCalendarSource(recordId, cipher.toProtocol(), vaultKey)
}
