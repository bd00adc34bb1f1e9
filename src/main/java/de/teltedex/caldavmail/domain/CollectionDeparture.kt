/*
 * Data holder pairing a record's type and id with a revision number.
 */
package de.teltedex.caldavmail.domain

data class CollectionDeparture(
    val type: String,
    val id: String,
    val revision: Long
)
