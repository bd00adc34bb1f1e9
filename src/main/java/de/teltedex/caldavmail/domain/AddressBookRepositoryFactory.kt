/*
 * Returns a lambda that builds the default address book repository from a password.
 */
package de.teltedex.caldavmail.domain

internal fun addressBookRepositoryFactory(): (String) -> AddressBookRepository = { password ->
    defaultAddressBookRepository(password)
}
