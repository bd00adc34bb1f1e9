/*
 * Pairs a contact with a book selection, that is a repository and its book.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AddressBookContact

data class BookContact(
    val selection: BookSelection,
    val contact: AddressBookContact,
)
