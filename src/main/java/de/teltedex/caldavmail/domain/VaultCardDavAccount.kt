/*
 * Holds an address book account whose string form shows only the id.
 */
package de.teltedex.caldavmail.domain

data class VaultCardDavAccount(
    val id: String,
    val name: String,
    val source: AddressBookSource
) {
    override fun toString(): String = "VaultCardDavAccount(id=$id)"
}
