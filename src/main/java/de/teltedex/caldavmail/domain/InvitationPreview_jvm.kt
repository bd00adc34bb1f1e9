/*
 * Builds the tentative preview of a calendar invitation and the proposed times used when it is
 * moved to a new date. invitationProposalTimes keeps a timed event's duration, or an all-day
 * event's day count, at the picked time. invitationPreviewPlan reads the raw calendar text, or a
 * fallback built from the invitation fields, picks the master component and decides whether to
 * show one event or an expanded series. For a series it sets an expansion window from the rule's
 * FREQ, UNTIL and COUNT, merges overrides and reports whether the result is partial. Every preview
 * event is copied into the "@invitation-preview" calendar as tentative.
 */
package de.teltedex.caldavmail.domain

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/** Proposed start and end for an invitation: timed events keep their duration, all-day events keep their day count. */
fun invitationProposalTimes(event: CalendarEvent, picked: Long): Pair<Long, Long> {
    // The duration is at least one second, so a 30-minute event picked at 10:00 ends at 10:30, and
    // a zero-length event gets one second.
    if (!event.allDay) return picked to (picked + (event.endEpochMillis - event.startEpochMillis).coerceAtLeast(1_000L))
    val zone = runCatching { ZoneId.of(event.timeZoneId) }.getOrDefault(ZoneId.systemDefault())
    // The end date is exclusive, so an all-day event from the 1st to the 3rd gives 2 days;
    // anything shorter is raised to 1.
    val days = ChronoUnit.DAYS.between(
        Instant.ofEpochMilli(event.startEpochMillis).atZone(zone).toLocalDate(),
        Instant.ofEpochMilli(event.endEpochMillis).atZone(zone).toLocalDate(),
    ).coerceAtLeast(1)
    // The picked day is read in the device zone, but its midnight boundaries are taken in the
    // event's zone.
    val local = Instant.ofEpochMilli(picked).atZone(ZoneId.systemDefault()).toLocalDate()
    return local.atStartOfDay(zone).toInstant().toEpochMilli() to
        local.plusDays(days).atStartOfDay(zone).toInstant().toEpochMilli()
}

/** Start shown for the non-mutating preview before an invitation receives an explicit date. */
fun invitationPreviewDay(stamp: Long): String =
    Instant.ofEpochMilli(stamp).atZone(ZoneId.systemDefault()).toLocalDate().toString()

/**
 * Builds the tentative preview of an invitation: a single event, or the expanded occurrences of a series
 * together with whether that expansion had to be cut short.
 */
internal fun invitationPreviewPlan(invitation: CalendarInvitationDetails, now: Long): InvitationPreviewPlan {
    // This fallback is used when there is no raw calendar text, and when no component matches the
    // invitation's recurrence id.
    val fallback = CalendarEvent(
        uid = invitation.uid,
        calendarId = "@invitation-preview",
        title = invitation.summary,
        description = invitation.description,
        location = invitation.location,
        startEpochMillis = invitation.startEpochMillis,
        endEpochMillis = invitation.endEpochMillis,
        timeZoneId = invitation.timeZoneId,
        organizer = invitation.organizer,
        attendees = invitation.attendees,
        sequence = invitation.sequence,
        recurrenceRule = invitation.recurrenceRule.takeIf { it.isNotBlank() },
        recurrenceId = invitation.recurrenceId.takeIf { it.isNotBlank() },
        allDay = invitation.allDay,
        participationStatus = InvitationAnswer.TENTATIVE,
        showAs = CalendarShowAs.TENTATIVE,
    )
    val events = if (invitation.rawCalendar.isBlank()) {
        listOf(fallback)
    } else {
        readCalendarFile(invitation.rawCalendar).filter { calendarBaseUid(it) == invitation.uid }
    }
    require(events.isNotEmpty()) { "The invitation has no matching calendar component." }
    // The master is the first component without a recurrence id; if there is none, the first
    // component is used.
    val master = events.firstOrNull { it.recurrenceId.isNullOrBlank() } ?: events.first()
    // An invitation that names a recurrence id is always shown as that single instance, even if
    // the master recurs.
    val looksSeries = invitation.recurrenceId.isBlank() &&
        (!master.recurrenceRule.isNullOrBlank() || master.recurrenceProperties.contains("RDATE", true))
    if (!looksSeries) {
        val exact = events.firstOrNull { (it.recurrenceId ?: "") == invitation.recurrenceId } ?: fallback
        val preview = exact.toInvitationPreview()
        // The end is kept at least one millisecond after the start; both flags are false because
        // there is no series.
        return InvitationPreviewPlan(preview, listOf(preview), preview.startEpochMillis, maxOf(preview.endEpochMillis, preview.startEpochMillis + 1), false, false)
    }

    // Turns "RRULE:FREQ=WEEKLY;COUNT=5" into keys FREQ and COUNT; parts without "=" are dropped.
    val ruleParts = master.recurrenceRule
        .orEmpty()
        .removePrefix("RRULE:")
        .split(';')
        .mapNotNull { part ->
            val bits = part.split('=', limit = 2)
            if (bits.size == 2) bits[0].uppercase(Locale.ROOT) to bits[1] else null
        }
        .toMap()

    val zone = runCatching { ZoneId.of(master.timeZoneId) }.getOrDefault(ZoneId.systemDefault())
    val first = Instant.ofEpochMilli(master.startEpochMillis).atZone(zone)
    // A series defined only by RDATE is never unbounded.
    val unbounded = !ruleParts.containsKey("COUNT") &&
        !ruleParts.containsKey("UNTIL") && !master.recurrenceRule.isNullOrBlank()
    val from = if (unbounded) maxOf(master.startEpochMillis, now) else master.startEpochMillis
    // A hard cap per frequency, about 10,000 weeks or days, 2,400 months, or 400 years otherwise.
    val absoluteEnd = when (ruleParts["FREQ"]) {
        "WEEKLY" -> first.plusWeeks(10_000L)
        "DAILY" -> first.plusDays(10_000L)
        "MONTHLY" -> first.plusMonths(2_400L)
        else -> first.plusYears(400L)
    }.toInstant().toEpochMilli()
    // A date-only UNTIL covers that whole day, so the next midnight is used; the added millisecond
    // makes the limit include an occurrence that falls exactly on it.
    val until = ruleParts["UNTIL"]?.let { text ->
        (if (text.endsWith("Z")) {
            java.time.LocalDateTime.parse(text.dropLast(1), DateTimeFormatter.ofPattern("uuuuMMdd'T'HHmmss")).toInstant(ZoneOffset.UTC)
        } else if (text.length == 8) {
            LocalDate.parse(text, DateTimeFormatter.BASIC_ISO_DATE).plusDays(1).atStartOfDay(zone).toInstant()
        } else {
            java.time.LocalDateTime.parse(text, DateTimeFormatter.ofPattern("uuuuMMdd'T'HHmmss")).atZone(zone).toInstant()
        }).toEpochMilli() + 1
    }
    // Unbounded series are shown from now until one year ahead.
    val to = if (unbounded) Instant.ofEpochMilli(now).atZone(zone).plusYears(1).toInstant().toEpochMilli() else minOf(absoluteEnd, until ?: absoluteEnd)
    val overrides = events.filter { !it.recurrenceId.isNullOrBlank() }
    // Instances that have overrides are left out of the expansion; overrides that are not
    // cancelled and overlap the window are added back.
    val expanded = expandLocalSeries(master, overrides.mapNotNull(CalendarEvent::recurrenceId), from, to) +
        overrides.filter { it.cancellation == null && it.startEpochMillis < to && it.endEpochMillis > from }
    // Duplicates with the same recurrence id and start are removed, and at most 2000 occurrences
    // are kept.
    val occurrences = expanded
        .filter { it.cancellation == null }
        .distinctBy { it.recurrenceId to it.startEpochMillis }
        .sortedBy(CalendarEvent::startEpochMillis)
        .take(2000)
        .map { it.toInvitationPreview() }

    val count = ruleParts["COUNT"]?.toIntOrNull()
    // Counts the rule's own occurrences with recurrenceProperties cleared; if expansion throws,
    // the result is null, which marks a COUNT series as partial.
    val fullWithoutOverrides = count?.let {
        runCatching {
            expandLocalSeries(
                master.copy(recurrenceProperties = ""),
                emptyList(),
                master.startEpochMillis,
                absoluteEnd,
            ).size
        }.getOrNull()
    }
    val partial = unbounded ||
        expanded.size > 2000 ||
        (until != null && until > absoluteEnd) ||
        (count != null && fullWithoutOverrides != count)
    val start = occurrences.firstOrNull() ?: master.toInvitationPreview()
    // A partial unbounded series ends at the window edge; otherwise the latest occurrence end is
    // used.
    val end = when {
        partial && unbounded -> to
        occurrences.isNotEmpty() -> occurrences.maxOf { maxOf(it.endEpochMillis, it.startEpochMillis + 1) }
        else -> to
    }
    return InvitationPreviewPlan(start, occurrences, from, end, true, partial)
}

private fun CalendarEvent.toInvitationPreview() = copy(
    calendarId = "@invitation-preview",
    participationStatus = InvitationAnswer.TENTATIVE,
    showAs = CalendarShowAs.TENTATIVE,
)
