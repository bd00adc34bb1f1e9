/*
 * Immutable conflict record holding local and remote text, a reason, the time zone used for
 * interpretation and an optional rebind source.
 */
package de.teltedex.caldavmail.domain

data class MorgaDavTeamConflict(
    val collectionId: String,
    val epoch: Long,
    val teamId: String,
    val teamRevision: Long,
    val keyEpoch: Long,
    val bufferRevision: Long,
    val uri: String,
    val davRevision: Long,
    val local: String?,
    val remote: String?,
    val reason: String,
    val interpretationTimeZone: String,
    val rebindFrom: MorgaDavTeamRebind? = null,
) {
    /**
     * Only reason is printed; local, remote, uri and every other field stay masked.
     */
    override fun toString(): String = "MorgaDavTeamConflict(reason=$reason, [redacted])"
}
