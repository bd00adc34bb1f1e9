/*
 * Describes a team calendar's members, whether rotation is required, and optional shared buffers
 * with their revision.
 */
package de.teltedex.caldavmail.domain

data class TeamCalendarSharing(
    val members: List<TeamCalendarMember>,
    val rotationRequired: Boolean,
    val sharedBuffers: CalendarShareTimeBuffers? = null,
    val sharedBufferRevision: Long = 0L,
) {
    /**
     * Prints all four fields; members and buffers appear through their own toString.
     */
    override fun toString(): String = "TeamCalendarSharing(members=$members, rotationRequired=$rotationRequired, " +
        "sharedBuffers=$sharedBuffers, sharedBufferRevision=$sharedBufferRevision)"
}
