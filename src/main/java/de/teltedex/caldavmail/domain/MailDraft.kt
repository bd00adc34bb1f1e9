package de.teltedex.caldavmail.domain

/**
 * Blank strings and a zero validity stand for "not set"; a draft with blank mailbox id and blank
 * remote UID has no remote copy.
 */
data class MailDraft(
    val id: String = newCalendarRecordId(),
    val accountKey: String = "",
    val to: String = "",
    val cc: String = "",
    val bcc: String = "",
    val subject: String = "",
    val body: String = "",
    val remoteMailboxId: String = "",
    val remoteUid: String = "",
    /** Encoded MIME source of the draft, blank if none is kept locally. */
    val encodedMime: String = "",
    /** HTML alternative of the body, or null if there is none. */
    val bodyHtml: String? = null,
    /** Reply headers of the draft. */
    val inReplyTo: String = "",
    val references: String = "",
    val remoteUidValidity: Long = 0L,
    val fromAlias: String = "",
) {
    /**
     * Takes the remote location from [source]; the MIME source is taken over too
     * when this draft's MIME source is unchanged since [previous].
     */
    internal fun withRemoteLocation(
        source: MailDraft,
        previous: MailDraft? = null,
    ): MailDraft = copy(
        remoteMailboxId = source.remoteMailboxId,
        remoteUid = source.remoteUid,
        encodedMime = encodedMime.takeIf { previous == null || it != previous.encodedMime }
            ?: source.encodedMime,
        remoteUidValidity = source.remoteUidValidity,
    )

    /**
     * All three must match; a UID is compared together with its validity, so an equal UID under a
     * different validity is another location.
     */
    internal fun hasSameRemoteLocation(other: MailDraft): Boolean =
        remoteMailboxId == other.remoteMailboxId &&
            remoteUid == other.remoteUid &&
            remoteUidValidity == other.remoteUidValidity

    /** True when a local MIME source exists or the draft has no remote copy. */
    internal fun hasCompleteLocalSource(): Boolean =
        encodedMime.isNotBlank() || (remoteMailboxId.isBlank() && remoteUid.isBlank())

    /**
     * Only the id is printed, so recipients, subject and body never reach logs through toString.
     */
    override fun toString(): String = "MailDraft(id=$id)"
}
