/*
 * Uploads a prepared vault in protocol form through the shared client on the IO dispatcher and
 * returns the client's Long result.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun createVaultOnIo(session: MorgaCloudSession, prepared: MorgaPreparedVault): Long =
    withContext(Dispatchers.IO) {
        DesktopMorgaCloudService.client.createVault(session.accessToken, prepared.toProtocol())
    }
