/*
 * Reads the session's owned inventory through the shared cloud client on the IO dispatcher,
 * passing a null result through unchanged.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun optionalOwnedInventoryOnIo(session: MorgaCloudSession): MorgaOwnedInventory? =
    withContext(Dispatchers.IO) {
        DesktopMorgaCloudService.client.readOptionalOwnedInventory(session)
    }
