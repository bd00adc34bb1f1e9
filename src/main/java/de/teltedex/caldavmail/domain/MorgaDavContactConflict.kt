/*
 * Holds one contact conflict: both vCard sides, either of which may be null, with revisions, a
 * reason and optional copy targets.
 */
package de.teltedex.caldavmail.domain

data class MorgaDavContactConflict(
    val collectionId: String,
    val epoch: Long,
    val uri: String,
    val contactId: String,
    val davRevision: Long,
    val privateRevision: Long,
    val localVersion: Long,
    val local: VCardDocument?,
    val remote: VCardDocument?,
    val reason: String,
    val syncRevision: Long = 0,
    val canDiscardDav: Boolean = false,
    val canDiscardLocal: Boolean = false,
    val localCopyTarget: String? = null,
    val davCopyTarget: String? = null,
) {
    /**
     * Prints only the reason, so vCard contents and identifiers stay out of logs.
     */
    override fun toString(): String =
        "MorgaDavContactConflict(reason=$reason, [redacted])"
}
