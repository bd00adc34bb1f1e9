/*
 * Holds a team calendar member's identity, role and time buffers, which default when omitted.
 */
package de.teltedex.caldavmail.domain

data class TeamCalendarMember(
    val id: String,
    val name: String,
    val email: String,
    val role: TeamCalendarRole,
    val timeBuffers: CalendarShareTimeBuffers = CalendarShareTimeBuffers()
)
