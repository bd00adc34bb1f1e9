/*
 * Runs the account check for the selection, stores the book's new interval in minutes, then
 * requests a vault sync.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.vaultSyncRequests

/** CardDAV-Buch-Intervall setzen. */
suspend fun setCardDavInterval(
    selection: BookSelection,
    minutes: Int,
    cloud: MorgaCloudController
) {
    cloud.checkAccount(selection)
    selection.repository.updateCardDavInterval(selection.book, minutes)
    // Emitted only after the interval is stored.
    vaultSyncRequests.tryEmit(Unit)
}
