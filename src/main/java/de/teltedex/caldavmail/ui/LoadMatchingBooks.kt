/*
 * Filters the repository's books down to those that are not synchronized and that match the
 * binding's contact collection, publishes them to booksState, and then keeps selectedState
 * pointing at one of the listed books.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.AddressBook
import de.teltedex.caldavmail.domain.AddressBookRepository
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.matchesContactCollection

internal suspend fun loadMatchingBooks(
    repository: AddressBookRepository,
    binding: DavDeviceBinding,
    booksState: MutableState<List<AddressBook>>,
    selectedState: MutableState<String>,
) {
    val books = repository.books()
        .filter { book ->
            !book.synchronized &&
                binding.matchesContactCollection(book)
        }

    booksState.value = books

    val selected = selectedState.value
    val selectedIsVisible = booksState.value.any { book ->
        book.id == selected
    }
    // If the old selection was filtered out, the first listed book's id is used, or an empty
    // string when none remain; for example, selection "b" with books [a, c] becomes "a".
    if (!selectedIsVisible) {
        val first = booksState.value.firstOrNull()
        selectedState.value = first?.id ?: ""
    }
}
