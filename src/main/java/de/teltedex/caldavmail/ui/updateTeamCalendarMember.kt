package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.TeamCalendarMember
import de.teltedex.caldavmail.domain.TeamCalendarSharing
import de.teltedex.caldavmail.domain.TeamCalendarSummary

// Stores the member's current role without buffers.
internal suspend fun updateTeamCalendarMember(
    controller: MorgaCloudController,
    calendar: TeamCalendarSummary,
    member: TeamCalendarMember,
): TeamCalendarSharing =
    controller.setTeamCalendarMember(
        calendar.calendarId,
        member.id,
        member.role,
        member.role,
        null,
    )
