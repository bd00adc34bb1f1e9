/*
 * Data holder pairing a record's type and id with a CollectionRemote value.
 */
package de.teltedex.caldavmail.domain

data class CollectionPageRecord(
    val type: String,
    val id: String,
    val remote: CollectionRemote
)
