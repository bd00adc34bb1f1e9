package de.teltedex.caldavmail.domain

/**
 * Field values beyond the reason stay out of toString, so logging a conflict prints only why it
 * happened. The interpretation time zone defaults to empty, discarding is off by default, and no
 * copy targets are set unless given.
 */
data class MorgaDavCalendarConflict(
    val collectionId: String,
    val epoch: Long,
    val uri: String,
    val davRevision: Long,
    val syncRevision: Long,
    val sourceVersion: Long,
    val localVersions: Map<String, Long>,
    val local: String?,
    val remote: String?,
    val reason: String,
    val interpretationTimeZone: String = "",
    val canDiscardDav: Boolean = false,
    val discardLocalIds: Set<String> = emptySet(),
    val localCopyTarget: String? = null,
    val davCopyTarget: String? = null,
) {
    // Only the reason is shown; all other fields are left out of the string form.
    override fun toString(): String = "MorgaDavCalendarConflict(reason=$reason, [redacted])"
}
