package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CalendarShareTimeBuffers
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.TeamCalendarSharing
import de.teltedex.caldavmail.domain.TeamCalendarSummary

// Ensures the calendar is published and the shared buffers are saved, then
// reloads the sharing state of the calendar.
internal suspend fun publishAndRefreshSharing(
    controller: MorgaCloudController,
    calendar: TeamCalendarSummary,
    canManageSharing: Boolean,
    createPublication: (suspend () -> Unit)?,
    published: MutableState<Boolean>,
    sharedBuffersChanged: Boolean,
    current: TeamCalendarSharing,
    sharedDraft: MutableState<CalendarShareTimeBuffers>,
): TeamCalendarSharing {
    // Publication and buffer saving run before the reload, so the returned sharing state already
    // reflects both. If either step throws, nothing after it runs and no reload happens.
    ensurePublication(canManageSharing, createPublication, published)
    saveSharedBuffers(sharedBuffersChanged, controller, calendar, current, sharedDraft)
    // The state is fetched fresh rather than patched from current.
    return controller.teamCalendarSharing(calendar.calendarId)
}
