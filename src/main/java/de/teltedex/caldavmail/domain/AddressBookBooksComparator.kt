/*
 * Sorts address books by name without regard to case, comparing the lowercased names.
 */
package de.teltedex.caldavmail.domain

private class AddressBookBooksComparator : Comparator<AddressBook> {
    override fun compare(a: AddressBook, b: AddressBook): Int =
        compareValues(a.name.lowercase(), b.name.lowercase())
}
