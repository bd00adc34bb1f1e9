/*
 * Applies an edit to one team calendar member and returns the sharing state to show afterwards.
 * Shared buffer edits are handed off first; then either the member is updated or, when nothing
 * about the member changed, the current sharing is simply fetched again.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CalendarShareTimeBuffers
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.TeamCalendarMember
import de.teltedex.caldavmail.domain.TeamCalendarRole
import de.teltedex.caldavmail.domain.TeamCalendarSharing
import de.teltedex.caldavmail.domain.TeamCalendarSummary

internal suspend fun applyTeamCalendarMemberChange(
    member: TeamCalendarMember,
    changedBuffers: CalendarShareTimeBuffers?,
    controller: MorgaCloudController,
    calendar: TeamCalendarSummary,
    sharedBuffersChanged: Boolean,
    current: TeamCalendarSharing,
    sharedDraft: MutableState<CalendarShareTimeBuffers>,
    role: MutableState<TeamCalendarRole>,
): TeamCalendarSharing {
    saveSharedBuffers(
        sharedBuffersChanged = sharedBuffersChanged,
        controller = controller,
        calendar = calendar,
        current = current,
        sharedDraft = sharedDraft,
    )
    // The member call happens only when the selected role differs or buffers changed. For example,
    // the same role with null changedBuffers skips it and just refetches.
    return if (member.role != role.value || changedBuffers != null) {
        controller.setTeamCalendarMember(calendar.calendarId, member.id, member.role, role.value, changedBuffers)
    } else {
        controller.teamCalendarSharing(calendar.calendarId)
    }
}
