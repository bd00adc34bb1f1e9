/*
 * Opens a remote vault with a key on Dispatchers.IO, converting the vault to its protocol type
 * first and the opened result back to the domain type.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaVaultCrypto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DesktopMorgaCloudService.openVaultWithKeyOnIo(
    vault: MorgaRemoteVault,
    vaultKey: String
): MorgaOpenedVault = withContext(Dispatchers.IO) {
    MorgaVaultCrypto.openWithKey(vault.toProtocol(), vaultKey).toDomain()
}
