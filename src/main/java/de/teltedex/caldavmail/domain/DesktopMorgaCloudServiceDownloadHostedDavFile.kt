package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun downloadHostedDavFileOnIo(session: MorgaCloudSession, query: Map<String, String>): MorgaVaultCipher =
    withContext(Dispatchers.IO) {
        // Delegates to the client extension, on the shared desktop client.
        DesktopMorgaCloudService.client.downloadHostedDavFile(session, query)
    }
