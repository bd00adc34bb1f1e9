/*
 * Publishes a calendar to its prepared target on the IO dispatcher. It loads the previously
 * published calendar when one exists and builds publication records from the events, with ids
 * derived per occurrence. It then sends the records along with the target's revision and digest,
 * and maps the reply to a summary.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaCloudClient
import de.teltedex.caldavmail.protocol.TeamCalendarCrypto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun publishExistingCalendarOnIo(
    target: CalendarPublicationTarget,
    session: MorgaCloudSession,
    key: String,
    events: List<CalendarEvent>,
    separate: Boolean,
    name: String,
    sourceOrigin: String
): TeamCalendarSummary = withContext(Dispatchers.IO) {
    // A revision above zero means the calendar was published before
    val previous = if (target.revision > 0L) {
        // single() throws unless the read returns exactly one calendar for the target id.
        DesktopMorgaCloudService.readTeamCalendars(
            session,
            key,
            listOf(target.id),
            listOf(target.id)
        ).single()
    } else null
    // The fourth argument is the inverse of separate, while publishCalendar below receives
    // separate unchanged.
    val publicationEvents = calendarPublicationRecords(
        target.id,
        events,
        previous,
        !separate
    ) { occurrence ->
        TeamCalendarCrypto.publicationRecordId(key, session.userId, target.id, occurrence)
    }.map { record ->
        MorgaCloudClient.PublicationEvent(
            record.id,
            record.busy,
            record.details
        )
    }
    val calendar = DesktopMorgaCloudService.client.publishCalendar(
        session.accessToken,
        session.userId,
        key,
        target.id,
        name,
        target.revision,
        target.digest,
        publicationEvents,
        separate,
        sourceOrigin
    )
    TeamCalendarSummary(
        calendar.calendarId(),
        calendar.name(),
        calendar.shared(),
        calendar.kind()
    )
}
