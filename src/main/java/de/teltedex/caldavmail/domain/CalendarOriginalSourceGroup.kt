/*
 * Groups the original component members that share one remote reference.
 */
package de.teltedex.caldavmail.domain

data class CalendarOriginalSourceGroup(
    val reference: CalendarOriginalRemoteReference,
    val members: List<CalendarOriginalSourceMember>,
)
