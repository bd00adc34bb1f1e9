/*
 * Holds one page of sync records with its paging state, and toString prints only the epoch and the
 * record count.
 */
package de.teltedex.caldavmail.domain

data class MorgaDavPrivatePage(
    val epoch: Long,
    val davRevision: Long,
    val syncRevision: Long,
    val records: List<MorgaSyncRecord>,
    val hasMore: Boolean,
    val nextAfter: Long,
    val relocationTracking: Boolean = false
) {
    override fun toString() =
        "MorgaDavPrivatePage(epoch=$epoch, records=${records.size}, [redacted])"
}
