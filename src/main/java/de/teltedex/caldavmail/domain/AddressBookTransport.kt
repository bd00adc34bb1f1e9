/*
 * Returns the repository's address book list unchanged, as a suspend call.
 */
package de.teltedex.caldavmail.domain

internal class AddressBookTransport(
    private val repository: AddressBookRepository,
) {
    suspend operator fun invoke(): List<AddressBook> = repository.books()
}
