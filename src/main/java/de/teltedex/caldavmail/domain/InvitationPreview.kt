/*
 * Decides how an invitation's time slot relates to events already stored in the calendar. It
 * checks whether the slot fits a compact inline preview, picks the stored copies that belong to
 * the same meeting, and computes the padded window to load. invitationPreviewConflicts takes an
 * InvitationPreviewPlan and counts occurrences that overlap busy events, using the same-meeting
 * test so the invitation's own stored copy never counts as a conflict.
 */
package de.teltedex.caldavmail.domain

internal const val InvitationPreviewSource = "@invitation-preview"

/**
 * Inline only for timed events lasting 0 to 8 hours whose start and end fall on the same
 * invitationPreviewDay; for example, 23:00 to 01:00 fails despite lasting two hours.
 */
internal fun invitationInlinePreview(event: CalendarEvent): Boolean =
    !event.allDay &&
        event.endEpochMillis >= event.startEpochMillis &&
        event.endEpochMillis - event.startEpochMillis <= 8L * 60 * 60_000L &&
        invitationPreviewDay(event.startEpochMillis) == invitationPreviewDay(event.endEpochMillis)

internal fun invitationPreviewOverlaps(first: CalendarEvent, other: CalendarEvent): Boolean {
    // Zero-length or inverted events are widened to one millisecond, so a point event at 10:00
    // still overlaps 09:00 to 11:00. The comparison is half-open, so 9 to 10 and 10 to 11 do not
    // overlap.
    val firstEnd = first.endEpochMillis.coerceAtLeast(first.startEpochMillis + 1)
    val otherEnd = other.endEpochMillis.coerceAtLeast(other.startEpochMillis + 1)
    return first.startEpochMillis < otherEnd && other.startEpochMillis < firstEnd
}

/**
 * A blank base UID never matches, and organizers are compared after trimming, ignoring case.
 */
internal fun invitationPreviewSameMeeting(first: CalendarEvent, other: CalendarEvent): Boolean =
    calendarBaseUid(first).isNotBlank() &&
        calendarBaseUid(first) == calendarBaseUid(other) &&
        first.organizer.trim().equals(other.organizer.trim(), ignoreCase = true)

/**
 * Returns only stored events that are neither cancelled nor declined, one per calendar, UID and
 * start. The highest sequence comes first, then accepted events, then the earliest start.
 */
internal fun invitationPreviewStoredMatches(
    invitation: CalendarInvitationDetails,
    occurrence: CalendarEvent,
    candidates: List<CalendarEvent>,
    attachmentOnly: Boolean
): List<CalendarEvent> =
    candidates
        .asSequence()
        .filter { event ->
            event.cancellation == null &&
                event.participationStatus != InvitationAnswer.DECLINED &&
                if (attachmentOnly) {
                    // Attachment-only mode compares the base UID directly; an occurrence without a
                    // recurrence id accepts every instance.
                    calendarBaseUid(event) == invitation.uid &&
                        (occurrence.recurrenceId.isNullOrBlank() || event.recurrenceId == occurrence.recurrenceId)
                } else {
                    calendarEventMatches(
                        event = event,
                        uid = invitation.uid,
                        organizer = invitation.organizer,
                        recurrenceId = occurrence.recurrenceId.orEmpty(),
                        timeZoneId = invitation.recurrenceTimeZone()
                    )
                }
        }
        .distinctBy { Triple(it.calendarId, it.uid, it.startEpochMillis) }
        .sortedWith(
            compareByDescending<CalendarEvent> { it.sequence }
                .thenByDescending { it.participationStatus == InvitationAnswer.ACCEPTED }
                .thenBy { it.startEpochMillis }
        )
        .toList()

/**
 * The slots must match exactly in start, end and all-day flag, and both must have, or both lack, a
 * recurrence id.
 */
internal fun invitationPreviewSameStoredSlot(preview: CalendarEvent, stored: CalendarEvent): Boolean =
    preview.startEpochMillis == stored.startEpochMillis &&
        preview.endEpochMillis == stored.endEpochMillis &&
        preview.allDay == stored.allDay &&
        preview.recurrenceId.isNullOrBlank() == stored.recurrenceId.isNullOrBlank() &&
        calendarEventMatches(
            event = stored,
            uid = calendarBaseUid(preview),
            organizer = preview.organizer,
            recurrenceId = preview.recurrenceId.orEmpty(),
            timeZoneId = preview.timeZoneId
        )

internal fun invitationPreviewRange(event: CalendarEvent, preferences: MailPreferences): Pair<Long, Long> {
    // Each margin is clamped to 0 to 240 minutes; before=300 and after=-5 on a 10:00 to 11:00
    // event give 06:00 to 11:00.
    val before = preferences.invitationPreviewBeforeMinutes.coerceIn(0, 240) * 60_000L
    val after = preferences.invitationPreviewAfterMinutes.coerceIn(0, 240) * 60_000L
    return (event.startEpochMillis - before) to (event.endEpochMillis + after)
}

internal fun invitationPreviewConflicts(
    plan: InvitationPreviewPlan,
    events: List<CalendarEvent>,
    loaded: Boolean,
    includeFree: Boolean = false
): InvitationPreviewConflicts {
    // Free-time events are skipped unless includeFree is set.
    val relevant = events.filter { event ->
        (includeFree || event.showAs != CalendarShowAs.FREE) &&
            event.cancellation == null &&
            event.participationStatus != InvitationAnswer.DECLINED &&
            !invitationPreviewSameMeeting(plan.event, event)
    }
    // Each occurrence counts at most once, however many events it overlaps, and the result is
    // complete only if loading finished and the plan was not limited.
    return InvitationPreviewConflicts(
        conflicts = plan.occurrences.count { occurrence ->
            relevant.any { event -> invitationPreviewOverlaps(occurrence, event) }
        },
        checked = plan.occurrences.size,
        complete = loaded && !plan.limited
    )
}
