package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalendarFileCodec

// Occurrences are looked up within two days on either side of their anchor.
private val TEAM_RECURRENCE_SEARCH_BEFORE_MILLIS = 2L * 24 * 60 * 60 * 1000
private val TEAM_RECURRENCE_SEARCH_AFTER_MILLIS = 2L * 24 * 60 * 60 * 1000

/**
 * Both ends are inclusive. Anchor 0 gives -172800000..172800000, which is two days of milliseconds
 * on each side.
 */
fun calendarOccurrenceWindow(anchor: Long): LongRange =
    LongRange(
        anchor - TEAM_RECURRENCE_SEARCH_BEFORE_MILLIS,
        anchor + TEAM_RECURRENCE_SEARCH_AFTER_MILLIS,
    )

/** The uid of the series an occurrence belongs to: its own uid without the "#<recurrence id>" suffix. */
fun calendarBaseUid(event: CalendarEvent): String =
    event.recurrenceId?.takeIf { it.isNotBlank() }
        ?.let { case -> event.uid.removeSuffix("#$case") }
        ?: event.uid

/** A series master: an event with a recurrence rule that is not itself an occurrence. */
fun CalendarEvent.isLocalSeriesMaster(): Boolean =
    !recurrenceRule.isNullOrBlank() && recurrenceId.isNullOrBlank()

/**
 * The key of an occurrence of a device calendar series (series uid and recurrence id), or null
 * for anything else.
 */
fun deviceCalendarOccurrenceKey(event: CalendarEvent): String? =
    event.takeIf { it.origin == CalendarEventOrigin.DEVICE_LOCAL && !it.recurrenceId.isNullOrBlank() }
        ?.let { calendarBaseUid(it) + '\u001f' + it.recurrenceId }

/**
 * Applies the cancellation of a series master from the calendar file to its occurrences, unless an
 * occurrence carries a newer sequence or its own cancellation.
 */
fun List<CalendarEvent>.withCalendarFileCancellations(): List<CalendarEvent> {
    // Masters are keyed by their plain uid. This is what calendarBaseUid yields for their
    // occurrences.
    val cancelledMasters = filter { it.cancellation != null && it.recurrenceId.isNullOrBlank() }
        .associateBy { it.uid }
    // With no cancelled master the same list is returned unchanged.
    if (cancelledMasters.isEmpty()) return this
    return map { event ->
        val cancellation = cancelledMasters[calendarBaseUid(event)]?.cancellation
        // Events without a recurrence id are never changed here. An occurrence only inherits a
        // cancellation whose sequence is at least its own.
        if (event.cancellation == null && !event.recurrenceId.isNullOrBlank() &&
            cancellation != null && cancellation.sequence >= event.sequence
        ) event.copy(cancellation = cancellation) else event
    }
}

/**
 * Attendees, attachments and statuses are cleared before expansion because occurrences only need
 * timing. Each occurrence is then a copy of the full master with its own id, times and recurrence
 * id. Its recurrenceProperties are emptied so that it is not read as a series itself.
 */
fun expandLocalSeries(
    master: CalendarEvent,
    exceptions: List<String>,
    from: Long,
    to: Long
): List<CalendarEvent> =
    CalendarFileCodec.occurrences(
        master.copy(
            attendees = emptyList(),
            attachments = emptyList(),
            optionalAttendees = emptySet(),
            attendeeStatuses = emptyMap()
        ).toProtocolPayload("", master.uid),
        master.recurrenceProperties,
        exceptions,
        from,
        to
    ).map { occurrence ->
        master.copy(
            uid = master.uid + "#" + occurrence.recurrenceId,
            startEpochMillis = occurrence.startEpochMillis,
            endEpochMillis = occurrence.endEpochMillis,
            recurrenceId = occurrence.recurrenceId,
            recurrenceProperties = ""
        )
    }
