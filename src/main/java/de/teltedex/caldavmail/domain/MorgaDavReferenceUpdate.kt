/*
 * Pairs an id and revision with an optional uri and a resource revision.
 */
package de.teltedex.caldavmail.domain

data class MorgaDavReferenceUpdate(
    val id: String,
    val revision: Long,
    val uri: String?,
    val resourceRevision: Long,
)
