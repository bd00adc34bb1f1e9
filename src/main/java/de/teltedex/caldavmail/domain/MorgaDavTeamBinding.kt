/*
 * Immutable value pairing an id's bound revision and epoch with its current revision, key epoch,
 * resource revision and deletion flag.
 */
package de.teltedex.caldavmail.domain

data class MorgaDavTeamBinding(
    val id: String,
    val boundRevision: Long,
    val boundEpoch: Long,
    val revision: Long,
    val keyEpoch: Long,
    val resourceRevision: Long,
    val formatVersion: Int,
    val deleted: Boolean,
)
