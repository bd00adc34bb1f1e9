/*
 * Links one record, by type and id, to a collection id.
 */
package de.teltedex.caldavmail.domain

data class MorgaOwnedMembership(
    val type: String,
    val id: String,
    val collectionId: String
)
