package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AddressBook
import de.teltedex.caldavmail.domain.AddressBookContact
import de.teltedex.caldavmail.domain.AddressBookRepository
import de.teltedex.caldavmail.domain.CollectionRecord
import de.teltedex.caldavmail.domain.ContactSourceMapping
import de.teltedex.caldavmail.domain.MorgaCloudController

/**
 * Moves retained contacts from the previous source assignment to the direct book and returns the
 * count reported by removePrevious. Steps run in order: detach, then strip the CardDAV link, then
 * clean up the previous book.
 */
private suspend fun migrateRetained(
    direct: BookSelection,
    contacts: List<AddressBookContact>,
    removeLocally: Boolean,
    previous: SourceAssignment,
    cloud: MorgaCloudController,
    sameTarget: Boolean,
    previousRepo: AddressBookRepository,
    previousBook: AddressBook,
    mappings: Map<String, ContactSourceMapping>,
    previousContacts: Map<String, AddressBookContact>,
    previousRecords: Map<String, CollectionRecord>
): Int {
    detach(removeLocally, previous, cloud)
    // A false result means the direct book no longer matches the given contacts; check throws
    // IllegalStateException with that key before anything in the previous book is removed.
    check(direct.repository.removeCardDavConnection(direct.book, contacts)) { "contacts.migration_source_changed" }
    return removePrevious(
        sameTarget,
        previousRepo,
        previousBook,
        previous,
        mappings,
        previousContacts,
        previousRecords,
        cloud,
        contacts.map { it.id }
    )
}
