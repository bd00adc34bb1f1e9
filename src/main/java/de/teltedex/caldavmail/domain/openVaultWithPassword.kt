/*
 * Opens a remote vault by password on the IO dispatcher, converting the input to protocol types
 * and the result back to domain types.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaVaultCrypto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun openVaultWithPasswordOnIo(vault: MorgaRemoteVault, password: String): MorgaOpenedVault =
    withContext(Dispatchers.IO) {
        val open = MorgaVaultCrypto.openWithPassword(vault.toProtocol(), password)
        open.toDomain()
    }
