/*
 * Holds one id's clashing local and remote copies; either side may be null.
 */
package de.teltedex.caldavmail.domain

data class AddressBookSourceConflict(
    val id: String,
    val local: VCardDocument?,
    val remote: CardDavContact?,
    val localVersion: Long = 0,
    val conflictVersion: Long = 0,
)
