/*
 * Ties one vCard to its book id and carries a conflict flag.
 */
package de.teltedex.caldavmail.domain

data class AddressBookContact(
    val id: String,
    val bookId: String,
    val card: VCardDocument,
    val conflict: Boolean = false
)
