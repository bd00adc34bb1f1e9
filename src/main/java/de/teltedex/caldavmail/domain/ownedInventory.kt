/*
 * Reads the session's owned inventory, typed as non-null, through the shared cloud client on the
 * IO dispatcher.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ownedInventoryOnIo(session: MorgaCloudSession): MorgaOwnedInventory =
    withContext(Dispatchers.IO) {
        DesktopMorgaCloudService.client.readOwnedInventory(session)
    }
