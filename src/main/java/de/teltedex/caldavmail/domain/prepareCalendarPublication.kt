/*
 * Derives a publication id from the session, key and source id on the IO dispatcher, then reads
 * that publication's current state.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun prepareCalendarPublicationOnIo(
    session: MorgaCloudSession,
    key: String,
    sourceId: String
): CalendarPublicationTarget = withContext(Dispatchers.IO) {
    val publicationId = DesktopMorgaCloudService.calendarPublicationId(session, key, sourceId)
    val state = DesktopMorgaCloudService.client.getPublicationState(session.accessToken, session.userId, publicationId)
    // publishExistingCalendarOnIo later passes this revision and digest back to publishCalendar
    // along with the id.
    CalendarPublicationTarget(
        id = publicationId,
        revision = state.revision(),
        digest = state.digest()
    )
}
