package de.teltedex.caldavmail.domain

/**
 * Result of the conflict scan for an invitation preview.
 *
 * - [conflicts] is the number of conflicts found.
 * - [checked] is how many resources were compared with the offer.
 * - [complete] tells whether the scan ran to the end.
 */
data class InvitationPreviewConflicts(
    val conflicts: Int,
    val checked: Int,
    val complete: Boolean,
)
