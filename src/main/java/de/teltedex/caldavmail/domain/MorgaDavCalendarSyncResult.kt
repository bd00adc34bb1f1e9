/*
 * Reports published and received counts and the conflict list; the private-changes flag defaults
 * to false.
 */
package de.teltedex.caldavmail.domain

data class MorgaDavCalendarSyncResult(
    val published: Int,
    val received: Int,
    val conflicts: List<MorgaDavCalendarConflict>,
    val privateChangesPending: Boolean = false,
)
