package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AddressBook
import de.teltedex.caldavmail.domain.AddressBookRepository
import de.teltedex.caldavmail.domain.ContactImportResult
import de.teltedex.caldavmail.domain.VCardDocument

// Local books (no source) other than the collected-addresses book get adjusted access when there is no subscription.
fun AddressBook.withContactAccess(
    hasSubscription: Boolean
): AddressBook = if (!hasSubscription && source == null && id != "collected-mail-addresses") {
    // copy returns a new book; the receiver itself stays unchanged.
    copy(readOnlyPublication = false)
} else {
    this
}

// Imports the cards only into a single matching book that is writable after access rules apply.
suspend fun importAccessibleContactCards(
    repository: AddressBookRepository,
    bookId: String,
    cards: List<VCardDocument>,
    hasSubscription: suspend () -> Boolean
): ContactImportResult {
    // singleOrNull yields null both when no book has this id and when several do, so duplicate ids
    // are refused as well.
    val book = repository.books().singleOrNull { it.id == bookId }
    // hasSubscription is only invoked once a book was found, because the null check short-circuits
    // first.
    if (book == null || !book.withContactAccess(hasSubscription()).writable) {
        error("contacts.book_read_only")
    }
    return repository.importCardFile(bookId, cards)
}
