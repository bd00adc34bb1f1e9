/*
 * Immutable value for one URI's revision, deletion and pending flags, nullable etag and hash, and
 * its bindings.
 */
package de.teltedex.caldavmail.domain

data class MorgaDavResourceState(
    val uri: String,
    val revision: Long,
    val deleted: Boolean,
    val etag: String?,
    val contentHash: String?,
    val pending: Boolean,
    val records: List<MorgaDavRecordBinding>,
)
