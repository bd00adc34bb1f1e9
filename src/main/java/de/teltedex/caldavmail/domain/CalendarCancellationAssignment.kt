/*
 * Decides whether a cancellation invitation may be attached to an already synced CalDAV event the
 * user attends, by requiring the same all-day flag and recurrence shape and then either a related
 * identity or a matching title.
 */
package de.teltedex.caldavmail.domain

/** Decides whether a cancellation invitation can be assigned to an existing CalDAV event. */
internal fun cancellationAssignmentCandidate(
    ownEmail: String, event: CalendarEvent, invitation: CalendarInvitationDetails
): Boolean = event.origin == CalendarEventOrigin.CALDAV && event.resourceId.isNotBlank() &&
    calendarMailEtagIdentity(event.etag) != null && event.organizer.isNotBlank() &&
    !event.attendees.none { it.equals(ownEmail, true) } && event.allDay == invitation.allDay &&
    when {
        // A blank recurrence id means a whole-series cancellation, so neither side may carry any
        // recurrence data.
        invitation.recurrenceId.isBlank() -> invitation.recurrenceRule.isBlank() &&
            event.recurrenceId.isNullOrBlank() && event.recurrenceRule.isNullOrBlank() &&
            event.recurrenceProperties.isBlank()
        else -> !event.recurrenceId.isNullOrBlank() && calendarRecurrenceMatches(
            event.recurrenceId, event.timeZoneId, invitation.recurrenceId, invitation.recurrenceTimeZone()
        )
    } && run {
        // An invitation with the same UID and the same organizer is rejected, and a same-UID
        // invitation must also have a sequence at least as high as the event's.
        val otherUid = calendarBaseUid(event) != invitation.uid
        val otherOrganizer = !event.organizer.equals(invitation.organizer, true)
        (otherUid || otherOrganizer) && (otherUid || invitation.sequence >= event.sequence) &&
        ((invitation.recurrenceId.isNotBlank() && otherUid && calendarCancellationMatches(
            ownEmail, event,
            invitation.copy(uid = calendarBaseUid(event))
        )) || cancellationAssignmentTitle(event.title).let {
            // Titles need at least three letters or digits after normalising, e.g. "AW: Re:  Team
            // Meeting" becomes "team meeting".
            it.count(Char::isLetterOrDigit) >= 3 && it == cancellationAssignmentTitle(invitation.summary)
        })
    }

fun cancellationAssignmentTitle(title: String): String = title.trim()
    .replace(Regex("^(?:(?:abgesagt|absage|cancelled|canceled|wg|fw|fwd|aw|re)\\s*:\\s*)+", RegexOption.IGNORE_CASE), "")
    .replace(Regex("\\s+"), " ").trim().lowercase()
