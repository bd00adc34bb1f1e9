/*
 * Saves new time buffers for a published team event in the cloud, then shows them on the viewed
 * event and refreshes the team workspace.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventTimeBuffers
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.TeamCalendarFeed

internal suspend fun applyPublicationTimeBuffers(
    cloudController: MorgaCloudController,
    feed: TeamCalendarFeed,
    event: CalendarEvent,
    teamWorkspace: TeamCalendarWorkspace,
    viewedEvent: MutableState<CalendarEvent?>,
    buffers: CalendarEventTimeBuffers,
) {
    cloudController.updatePublicationTimeBuffers(feed, event, buffers)
    // Reached only after the cloud update returns, so a thrown failure leaves the viewed event
    // unchanged.
    viewedEvent.value = event.copy(teamTimeBuffers = buffers)
    teamWorkspace.refresh()
}
