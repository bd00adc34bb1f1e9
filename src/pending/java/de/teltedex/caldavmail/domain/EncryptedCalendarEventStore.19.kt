package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EncryptedCalendarEventStore : CalendarEventStore {
    private val mutex = Mutex()

    // Drops every local occurrence matching the cancelled invitation; returns whether the store changed.
    override suspend fun removeLocalCancelled(
        ownEmail: String,
        invitation: CalendarInvitationDetails,
        cloudEligible: Boolean
    ): Boolean = mutex.withLock {
        // Reading and writing under the mutex keeps concurrent removals from overwriting each
        // other.
        val current = read()
        // Only records below version 2 are decoded here; a blank stored organizer matches any
        // invitation organizer, compared after the last colon.
        val stored = current.records.asSequence()
            .filterNot { (_, version) -> version >= 2 }
            .map { (record, _) -> recordToEvent(record.payload) }
            .filter { event ->
                event.uid.equals(invitation.uid, ignoreCase = true) &&
                    (event.organizer.isBlank() ||
                        event.organizer.substringAfterLast(':').equals(
                            invitation.organizer.substringAfterLast(':'),
                            ignoreCase = true
                        )) &&
                    event.status.equals("CANCELLED", ignoreCase = true) &&
                    event.attendeeResponses.any { response ->
                        response.email.equals(ownEmail, ignoreCase = true) &&
                            (response.status.equals("DECLINED", ignoreCase = true) ||
                                response.status.equals("ACCEPTED", ignoreCase = true))
                    } &&
                    event.recurrenceId == invitation.recurrenceId
            }
        val legacy = unstoredLocalOccurrences(
            current,
            invitation.uid,
            invitation.organizer,
            invitation.recurrenceId,
            recurrenceTimeZone(invitation),
            includeCancelled = true
        )
            .filter { calendarCancellationMatches(ownEmail, it, invitation) }
        // Events with a blank recurrence id sort first, so whole-series entries are removed before
        // single occurrences; sortedBy is stable and keeps the rest in order.
        val target = (stored + legacy).sortedBy { it.recurrenceId.isNotBlank() }
        var snapshot = current
        target.forEach { event ->
            snapshot = withoutEvent(snapshot, event.calendarId, event, cloudEligible)
        }
        // A cancellation matching nothing writes nothing and returns false.
        if (snapshot != current) write(snapshot)
        snapshot != current
    }
}
