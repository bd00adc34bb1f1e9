/*
 * Hands the pending repository to enableManagedBooks first, then registers each pending book as a
 * direct CardDAV origin. Books without a source are skipped.
 */
package de.teltedex.caldavmail.domain

internal class AddressBookSyncPass(
    private val repository: AddressBookRepository,
    private val pendingLocalBooks: AddressBookRepository,
) {
    suspend operator fun invoke() {
        repository.enableManagedBooks(pendingLocalBooks)
        pendingLocalBooks.books().forEach { book ->
            book.source?.let { repository.registerDirectCardDavOrigin(book, true) }
        }
    }
}
