package de.teltedex.caldavmail.domain

import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@StabilityInferred(parameters = 0)
class EncryptedCalendarEventStore : CalendarEventStore {
    private val mutex = Mutex()

    override suspend fun updateLocalParticipation(
        expected: CalendarEvent,
        participant: String,
        answer: InvitationAnswer,
    ): CalendarEvent {
        // Read, check and write share one lock so no other update can land between the checks and
        // the upsert.
        return mutex.withLock {
            val current = read()
            val selected = current.findOccurrence(expected) ?: throw CalendarGridConflict()
            // Rejects the answer unless the stored event still matches the caller's view and the
            // participant is an attendee other than the organizer.
            val permitted = selected.origin == CalendarEventOrigin.MORGA_LOCAL &&
                selected.cancellation == null &&
                selected.sequence == expected.sequence &&
                selected.participationStatus == expected.participationStatus &&
                selected.organizer.isNotBlank() &&
                selected.organizer.equals(expected.organizer, ignoreCase = true) &&
                !selected.organizer.equals(participant, ignoreCase = true) &&
                selected.attendees.any { it.equals(participant, ignoreCase = true) }
            if (!permitted) throw CalendarGridConflict()
            // Old status keys for the participant are dropped case-insensitively first, so "Bob@x"
            // and "bob@x" never coexist.
            val updated = selected.copy(
                // An occurrence with a recurrence id loses its recurrence rule once answered.
                recurrenceRule = if (selected.recurrenceId.isNullOrBlank()) selected.recurrenceRule else null,
                participationAnswer = answer,
                attendeeStatuses = selected.attendeeStatuses
                    .filterKeys { !it.equals(participant, ignoreCase = true) } + (participant to answer),
            )
            upsertLocked(
                snapshot = current,
                calendarId = updated.calendarId,
                sourceName = selected.sourceName,
                event = updated,
                localOnly = true,
                cancellation = false,
                ownMailbox = participant,
            )
        }
    }

}
