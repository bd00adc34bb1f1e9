/*
 * Data class pairing an address book with a direction, local and remote revision strings, and a
 * count.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceContactActivationChoice(
    val book: AddressBook,
    val direction: DavDeviceDirection,
    val localRevision: String,
    val remoteRevision: String,
    val count: Int,
)
