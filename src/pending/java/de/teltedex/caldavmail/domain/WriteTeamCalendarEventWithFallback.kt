/*
 * Writes one team calendar event and returns the resulting revision. Writable feeds with an
 * original source go through writeTeamOriginal. Other feeds get the event encoded and sent through
 * service. When a requested create fails, the calendar is re-read, and a stored record matching
 * the sent plaintext counts as success.
 */
package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException

internal suspend fun MorgaCloudController.writeTeamCalendarEventWithFallback(
    session: MorgaCloudSession,
    key: String,
    confirmCreateOnFailure: Boolean,
    revision: Long,
    event: CalendarEvent?,
    calendarId: String,
    recordId: String,
    occurrence: CalendarEvent?,
): Long {
    // Confirmation is only allowed for a fresh create, so revision 3 with the flag set fails here
    // before any read or write.
    require(!confirmCreateOnFailure || (revision == 0L && event != null))
    if (calendarOriginalFormatsEnabled()) {
        val feed = readTeamCalendarFeeds(
            session = session,
            key = key,
            calendarIds = listOf(calendarId),
            disabledIds = emptyList(),
        ).singleOrNull { it.id == calendarId && it.canWrite }
        if (feed?.originalSource != null) {
            return writeTeamOriginal(
                session = session,
                key = key,
                id = calendarId,
                recordId = recordId,
                revision = revision,
                event = event,
                occurrence = occurrence,
                confirmCreate = confirmCreateOnFailure,
            ).revision
        }
    }
    // Only the original-format path handles single occurrences, so the encoded path rejects them.
    require(occurrence == null) { "Einzelne Originalvorkommen benötigen den vollständigen Kalenderbestand." }
    // Attachments are externalized before encoding, and a null event leaves both payload version
    // and plaintext null.
    val payload = event?.let {
        require(canWriteTeamEvent(it))
        encodeTeamCalendarEvent(
            collectionId = calendarId,
            itemId = recordId,
            event = TeamCalendarAttachmentSync(service, session, calendarId).externalize(it, key),
        )
    }
    try {
        return service.writeTeamCalendarEvent(
            session = session,
            key = key,
            collectionId = calendarId,
            itemId = recordId,
            expectedRevision = revision,
            payloadVersion = payload?.first,
            plaintext = payload?.second,
        )
    } catch (error: CancellationException) {
        // Cancellation is rethrown so it never starts the confirmation lookup.
        throw error
    } catch (error: Exception) {
        if (!confirmCreateOnFailure) throw error
        // The write may have succeeded despite the error: look for a matching stored record.
        val confirmed = try {
            // A match needs the same record id, a positive revision and plaintext identical to
            // what was sent.
            readTeamCalendarFeeds(
                session = session,
                key = key,
                calendarIds = listOf(calendarId),
                disabledIds = listOf(calendarId),
            ).singleOrNull { it.id == calendarId && it.canWrite }?.records.orEmpty()
                .singleOrNull { it.id == recordId && it.revision > 0L && it.plaintext == payload?.second }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (lookupError: Exception) {
            // A failed lookup counts as no match, so the original error surfaces.
            null
        }
        return confirmed?.revision ?: throw error
    }
}
