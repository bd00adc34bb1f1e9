/*
 * Connects a CardDAV address book, requests a vault sync, syncs contact origins when a repository
 * for them exists, and then refreshes the new book.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AddressBookSource
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import de.teltedex.caldavmail.domain.vaultSyncRequests

/**
 * CardDAV-Konto anlegen: Adressbuch verbinden, Kontaktquellen abgleichen
 * und das neue Buch synchronisieren.
 */
suspend fun connectCardDavAccount(
    cloud: MorgaCloudController,
    name: String,
    source: AddressBookSource?
) {
    val repository = defaultAddressBookRepository()
    val origins = cloud.contactOriginsRepository()
    // A null source throws here, before anything is connected.
    requireNotNull(source)
    val book = repository.connectCardDav(name, source, origins)
    vaultSyncRequests.tryEmit(Unit)
    // Skipped when the controller returned no origins repository.
    if (origins != null) cloud.syncContactOriginsIfUnlocked(origins)
    repository.refresh(book)
}
