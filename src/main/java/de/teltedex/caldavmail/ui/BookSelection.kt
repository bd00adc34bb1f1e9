package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AddressBook
import de.teltedex.caldavmail.domain.AddressBookRepository

/**
 * Ties an address book to the repository that serves it.
 */
data class BookSelection(
    val repository: AddressBookRepository,
    val book: AddressBook,
)
