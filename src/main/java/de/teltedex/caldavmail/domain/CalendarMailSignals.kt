/*
 * Checks calendar replies and cancellations that arrive by mail and applies them to a stored
 * event. applyCalendarSignal first validates the signal. It then matches the signal to the event
 * by series uid, organizer and, if given, recurrence id. A CANCEL records a cancellation, and a
 * REPLY updates one attendee's status. calendarCancellationMatches applies the same matching to
 * invitation details and adds the sequence and attendance checks.
 */
package de.teltedex.caldavmail.domain

// Moved out of CalendarMailMonitor.kt: the store applies these mail signals too.

fun validCalendarSignal(ownEmail: String, signal: CalendarMailSignal): Boolean {
    // The stamp must be a UTC value of eight digits, T, six digits and Z. A blank uid or a
    // negative sequence rejects the signal.
    if (signal.uid.isBlank() || !signal.stamp.matches(Regex("[0-9]{8}T[0-9]{6}Z")) || signal.sequence < 0) {
        return false
    }
    return when (signal.method) {
        "REPLY" -> {
            // A reply counts only for an event this account organizes. It must come from a single
            // attendee who is the sender, and carry that sender's status.
            signal.organizer.equals(ownEmail, ignoreCase = true) &&
                signal.attendees.singleOrNull()?.equals(signal.sender, true) == true &&
                signal.statuses.keys.any { it.equals(signal.sender, true) }
        }
        "CANCEL" -> signal.sender.equals(signal.organizer, true) && !signal.organizer.equals(ownEmail, true)
        else -> false
    }
}

fun calendarSignalMatches(event: CalendarEvent, signal: CalendarMailSignal): Boolean =
    calendarEventMatches(
        event,
        signal.uid,
        signal.organizer,
        signal.recurrenceId,
        signal.timeZoneId,
    )

fun calendarEventMatches(
    event: CalendarEvent,
    uid: String,
    organizer: String,
    recurrenceId: String,
    timeZoneId: String,
): Boolean {
    if (calendarBaseUid(event) != uid || !event.organizer.equals(organizer, true)) return false
    if (recurrenceId.isNotBlank()) {
        // An all-day event with an 8-character recurrence id is compared in the event's own time
        // zone.
        val dateMatches = event.allDay && recurrenceId.length == 8
        val matches = calendarRecurrenceMatches(
            event.recurrenceId.orEmpty(),
            event.timeZoneId,
            recurrenceId,
            if (dateMatches) event.timeZoneId else timeZoneId,
        )
        if (!matches) return false
    }
    return true
}

fun CalendarInvitationDetails.recurrenceTimeZone(): String =
    recurrenceTimeZoneId.ifBlank { timeZoneId }

fun calendarCancellationMatches(
    ownEmail: String,
    event: CalendarEvent,
    invitation: CalendarInvitationDetails,
): Boolean = invitation.sequence >= event.sequence &&
    event.attendees.any { it.equals(ownEmail, true) } &&
    calendarEventMatches(
        event,
        invitation.uid,
        invitation.organizer,
        invitation.recurrenceId,
        invitation.recurrenceTimeZone(),
    )

fun applyCalendarSignal(ownEmail: String, event: CalendarEvent, signal: CalendarMailSignal): CalendarEvent {
    if (!validCalendarSignal(ownEmail, signal) || !calendarSignalMatches(event, signal)) return event
    if (signal.method == "CANCEL") {
        // A cancellation older than the event, or one for an event this account does not attend,
        // is ignored.
        if (signal.sequence < event.sequence || event.attendees.none { it.equals(ownEmail, true) }) return event
        val current = event.cancellation
        // A stored cancellation wins if its sequence is higher, or if the sequence is equal and
        // its stamp is not older. The fixed stamp format lets string comparison order them.
        if (current != null &&
            (current.sequence > signal.sequence || current.sequence == signal.sequence && current.stamp >= signal.stamp)
        ) return event
        return event.copy(
            cancellation = CalendarCancellation(
                sequence = signal.sequence,
                stamp = signal.stamp,
                comment = signal.comment,
            )
        )
    }
    if (signal.sequence != event.sequence || event.attendees.none { it.equals(signal.sender, true) }) return event
    val attendee = event.attendees.first { it.equals(signal.sender, true) }
    // Zero-padding makes string order follow numeric order. Sequence 7 gives 0000000007/ plus the
    // stamp, which sorts before 0000000012/.
    val revision = "${signal.sequence.toString().padStart(10, '0')}/${signal.stamp}"
    val cached = event.attendeeResponseRevisions.entries.firstOrNull { it.key.equals(attendee, true) }?.value.orEmpty()
    if (cached >= revision) return event
    val status = signal.statuses.entries.first { it.key.equals(attendee, true) }.value
    return event.copy(
        attendeeStatuses = event.attendeeStatuses.filterKeys { !it.equals(attendee, true) } + (attendee to status),
        attendeeResponseRevisions = event.attendeeResponseRevisions.filterKeys { !it.equals(attendee, true) } +
            (attendee to revision),
    )
}
