/*
 * Updates whether a linked location is included for one contact through the repository, and treats
 * a refused update as an error.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AddressBookRepository
import de.teltedex.caldavmail.domain.ContactLinkedLocation

internal suspend fun setLinkedLocationIncluded(
    repository: AddressBookRepository,
    location: ContactLinkedLocation,
    contactId: String,
    checked: Boolean,
    i18n: MorgaI18n,
) {
    // `check` throws IllegalStateException with the localized message when the repository call
    // returns false.
    check(repository.setLinkedContactLocationIncluded(location, contactId, checked)) { i18n.text("contacts.linked_location_changed") }
}
