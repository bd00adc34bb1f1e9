/*
 * Prepares a calendar for sharing and then shares it with one address, using the role held in UI
 * state. Publication is ensured first, then the shared buffers are saved, and only after both is
 * the share call made. The sharing state returned by the controller goes back to the caller.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CalendarShareTimeBuffers
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.TeamCalendarRole
import de.teltedex.caldavmail.domain.TeamCalendarSharing
import de.teltedex.caldavmail.domain.TeamCalendarSummary

// Ensures the calendar is published and the shared buffers are saved, then
// shares the calendar with the given address using the selected role.
internal suspend fun publishAndShareByAddress(
    controller: MorgaCloudController,
    calendar: TeamCalendarSummary,
    address: String,
    changedBuffers: CalendarShareTimeBuffers?,
    canManageSharing: Boolean,
    createPublication: (suspend () -> Unit)?,
    published: MutableState<Boolean>,
    sharedBuffersChanged: Boolean,
    current: TeamCalendarSharing,
    roleState: MutableState<TeamCalendarRole>,
    sharedDraft: MutableState<CalendarShareTimeBuffers>,
): TeamCalendarSharing {
    // These two preparation steps run in this order; if either one throws, the address is not
    // shared.
    ensurePublication(canManageSharing, createPublication, published)
    saveSharedBuffers(sharedBuffersChanged, controller, calendar, current, sharedDraft)
    // The role is read only now, after both preparation steps have finished.
    val role = roleState.value
    return controller.shareTeamCalendarByAddress(
        calendar.calendarId,
        address,
        "",
        role,
        changedBuffers,
    )
}
