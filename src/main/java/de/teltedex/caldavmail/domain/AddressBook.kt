/*
 * Describes an address book and works out whether it accepts writes.
 */
package de.teltedex.caldavmail.domain

data class AddressBook(
    val id: String,
    val name: String,
    val synchronized: Boolean,
    val source: AddressBookSource? = null,
    val syncOnSignIn: Boolean = false,
    val readOnlyPublication: Boolean = false,
    val publicationActive: Boolean = false
) {
    /**
     * A null source allows writes; a read-only publication or a source whose writable is false
     * forbids them.
     */
    val writable: Boolean get() = !readOnlyPublication && source?.writable != false
}
