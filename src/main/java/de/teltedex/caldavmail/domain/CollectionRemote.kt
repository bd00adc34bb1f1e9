/*
 * Server-side state of one record: revision, payload, deletion flag and format version.
 */
package de.teltedex.caldavmail.domain

data class CollectionRemote(
    val revision: Long,
    val payload: String,
    val deleted: Boolean,
    val formatVersion: Int = 1
)
