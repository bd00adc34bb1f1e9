package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun downloadHostedDavFileOnIo(session: MorgaCloudSession, query: Map<String, String>): MorgaVaultCipher =
    withContext(Dispatchers.IO) {
        // Delegates to the overload that takes an explicit client, passing the shared desktop
        // client.
        DesktopMorgaCloudService.client.downloadHostedDavFile(session, query)
    }
