/*
 * Records an address book's origin and its publication flags.
 */
package de.teltedex.caldavmail.domain

data class AddressBookProvenance(
    val origin: String,
    val readOnlyPublication: Boolean,
    val publicationActive: Boolean
)
