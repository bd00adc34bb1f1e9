/*
 * Holds an id, a revision, a nullable URI, and resource and bound revisions.
 */
package de.teltedex.caldavmail.domain

data class MorgaDavDeferredUpdate(
    val id: String,
    val revision: Long,
    val uri: String?,
    val resourceRevision: Long,
    val boundRevision: Long,
)
