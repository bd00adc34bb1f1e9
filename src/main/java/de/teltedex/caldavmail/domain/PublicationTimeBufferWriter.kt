/*
 * Rewrites the time buffers of one event in a team publication feed. It first checks that the feed
 * and event belong together, then finds the record at the event's current revision. Next it
 * re-encodes that record's decrypted event with the new buffers and writes it through the
 * controller's service.
 */
package de.teltedex.caldavmail.domain

internal class PublicationTimeBufferWriter(
    private val feed: TeamCalendarFeed,
    private val event: CalendarEvent,
    private val buffers: CalendarEventTimeBuffers,
    private val controller: MorgaCloudController,
) {
    suspend operator fun invoke(session: MorgaCloudSession, key: String) {
        // This throws IllegalArgumentException unless the feed is a verified publication owned by
        // the session's user and sourced from the event's calendar.
        require(feed.kind == "publication" && feed.role == "owner" && !feed.unverified && feed.ownerId == session.userId && event.calendarId == feed.sourceId)
        // The record must match both the id and the etag, so a stale etag or a duplicate match
        // raises CalendarGridConflict.
        val record = feed.records.singleOrNull {
            it.id == event.resourceId &&
                it.revision.toString() == event.etag
        } ?: throw CalendarGridConflict()
        val decrypted = feed.detailEvent(record)
        // Only teamTimeBuffers changes, and every other decrypted field is re-encoded as it was
        // read.
        val (busy, details) = encodeTeamCalendarEvent(
            feed.id,
            record.id,
            decrypted.copy(teamTimeBuffers = buffers),
        )
        controller.service.writePublicationTimeBuffers(
            session,
            key,
            feed.id,
            record.id,
            record.revision,
            busy,
            details,
        )
    }
}
