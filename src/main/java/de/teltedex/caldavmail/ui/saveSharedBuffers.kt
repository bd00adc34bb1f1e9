package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CalendarShareTimeBuffers
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.TeamCalendarSharing
import de.teltedex.caldavmail.domain.TeamCalendarSummary

// Saves the drafted shared buffers of a publication when they changed; the revision of the
// sharing state they were drafted on goes along, so a stale draft is not applied.
internal suspend fun saveSharedBuffers(
    sharedBuffersChanged: Boolean,
    controller: MorgaCloudController,
    calendar: TeamCalendarSummary,
    current: TeamCalendarSharing,
    sharedDraft: MutableState<CalendarShareTimeBuffers>,
) {
    // An unchanged draft is never sent, so it cannot be rejected against a newer sharing revision.
    if (!sharedBuffersChanged) return
    controller.setPublicationSharedBuffers(calendar.calendarId, current.sharedBufferRevision, sharedDraft.value)
}
