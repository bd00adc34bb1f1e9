package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AddressBook
import de.teltedex.caldavmail.domain.AddressBookRepository
import de.teltedex.caldavmail.domain.repositoryContactBookKey

/**
 * Ties an address book to the repository that serves it.
 */
data class BookSelection(
    val repository: AddressBookRepository,
    val book: AddressBook,
) {
    /** The key a book is remembered and labelled under (as the preferred or viewed book). */
    val key: String get() = repositoryContactBookKey(repository.scope, book.id)
}

/**
 * Menu labels of books by their key: the book's name, and with [includeScope] the mark of books
 * that belong to the MOrga account rather than to this device.
 */
internal fun contactBookLabels(
    books: List<BookSelection>,
    i18n: MorgaI18n,
    includeScope: Boolean = false,
): Map<String, String> = books.associate { selection ->
    val scoped = includeScope && selection.repository.scope != AddressBookRepository.LOCAL
    selection.key to if (scoped) "${selection.book.name} (${i18n.text("contacts.morga_address_books")})" else selection.book.name
}

/** Labels that occur more than once get a running number, in map order: "Kontakte", "Kontakte (2)". */
internal fun Map<String, String>.withUniqueContactLabels(): Map<String, String> {
    val seen = mutableMapOf<String, Int>()
    return mapValues { (_, label) ->
        val count = (seen[label] ?: 0) + 1
        seen[label] = count
        if (count == 1) label else "$label ($count)"
    }
}
