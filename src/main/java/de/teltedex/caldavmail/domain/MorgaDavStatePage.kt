/*
 * Immutable page holding resource states, an epoch, two revisions, a hasMore flag and nextAfter.
 */
package de.teltedex.caldavmail.domain

data class MorgaDavStatePage(
    val epoch: Long,
    val davRevision: Long,
    val syncRevision: Long,
    val resources: List<MorgaDavResourceState>,
    val hasMore: Boolean,
    val nextAfter: String,
)
