/*
 * Runs a full sync of calendar events and address books through the controller, prepares the owned
 * inventory from both sources, then reloads account settings into the state holders.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.MorgaHostedDavSettingsSnapshot
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import de.teltedex.caldavmail.domain.defaultCalendarEventStore

internal suspend fun syncAllHostedDavData(
    userId: String,
    controller: MorgaCloudController,
    davUnlocked: MutableState<Boolean>,
    snapshot: MutableState<MorgaHostedDavSettingsSnapshot>
) {
    // Each default source is created once and reused by both its sync call and
    // prepareOwnedInventory.
    val events = defaultCalendarEventStore()
    val books = defaultAddressBookRepository(userId)
    controller.synchronizeCalendarEvents(events, true)
    controller.synchronizeAddressBooks(books)
    // Runs only after both synchronizations have returned.
    controller.prepareOwnedInventory(events, books)
    // Reloading last means the snapshot reflects every sync step above.
    hostedDavAccountSettingsReload(controller, userId, davUnlocked, snapshot)
}
