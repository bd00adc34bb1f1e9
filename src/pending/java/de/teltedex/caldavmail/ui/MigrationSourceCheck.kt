package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AddressBookContact
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.MorgaCloudController

/**
 * Throws if the source book's contacts differ from the given list or the book no longer exists in
 * its repository.
 */
private suspend fun checkMigrationSource(
    direct: BookSelection,
    contacts: List<AddressBookContact>,
    source: ContactSourceChoice,
    target: BookSelection,
    previous: SourceAssignment?,
    cloud: MorgaCloudController,
    allBooks: List<BookSelection>,
    device: DeviceAddressBook?,
) {
    verify(source, target, previous, allBooks, cloud, device)
    checkAccount(cloud, direct)
    val current = direct.repository.contacts(direct.book.id)
    // List equality is order-sensitive, so a reordered but otherwise equal list also fails.
    if (current != contacts || direct.book !in direct.repository.books()) {
        error("contacts.migration_source_changed")
    }
}
