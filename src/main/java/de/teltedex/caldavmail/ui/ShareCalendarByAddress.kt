/*
 * Shares a team calendar with an email address through the controller. It makes sure the
 * publication exists first. On the share page it may then save the drafted shared buffers before
 * sending the share request with the chosen role.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CalendarShareTimeBuffers
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.TeamCalendarRole
import de.teltedex.caldavmail.domain.TeamCalendarSharing
import de.teltedex.caldavmail.domain.TeamCalendarSummary

internal suspend fun shareCalendarByAddress(
    isSharePage: Boolean,
    controller: MorgaCloudController,
    calendar: TeamCalendarSummary,
    email: String,
    replacement: String,
    publish: MutableState<Boolean>,
    sharedBufferDraftDirty: MutableState<Boolean>,
    publicationOwnerOwned: Boolean,
    sharing: suspend () -> Unit,
    sharingState: MutableState<TeamCalendarSharing?>,
    sharedBufferDraft: MutableState<CalendarShareTimeBuffers>,
    role: MutableState<TeamCalendarRole>,
    shareDefaultBuffers: MutableState<CalendarShareTimeBuffers>,
): TeamCalendarSharing {
    // Captured before ensurePublication may switch the publication on.
    val sharedBuffersPending = !(publish.value && !sharedBufferDraftDirty.value)
    ensurePublication(publicationOwnerOwned, sharing, publish)
    // Throws IllegalStateException if the sharing state is still null after ensurePublication.
    val ensuredSharing = checkNotNull(sharingState.value)
    // Pending means the publication was off beforehand or the draft is dirty. The draft is written
    // only when it differs from the stored buffers.
    if (isSharePage && sharedBuffersPending && sharedBufferDraft.value != ensuredSharing.sharedBuffers) {
        controller.setPublicationSharedBuffers(calendar.calendarId, ensuredSharing.sharedBufferRevision, sharedBufferDraft.value)
    }
    // Default buffers are sent only off the share page and only when they differ from
    // CalendarShareTimeBuffers(). Otherwise null is passed.
    return controller.shareTeamCalendarByAddress(
        calendar.calendarId,
        email,
        replacement,
        role.value,
        shareDefaultBuffers.value.takeIf { !isSharePage && it != CalendarShareTimeBuffers() },
    )
}
