/*
 * Fetches the remote vault on the IO dispatcher; a null client response stays null instead of
 * being converted.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun downloadVaultOnIo(session: MorgaCloudSession): MorgaRemoteVault? =
    withContext(Dispatchers.IO) {
        DesktopMorgaCloudService.client.getVault(session.accessToken)?.toDomain()
    }
