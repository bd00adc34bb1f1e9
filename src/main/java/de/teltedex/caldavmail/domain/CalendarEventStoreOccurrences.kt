/*
 * Matches, locates and merges calendar events kept in a store snapshot. sameStoredOccurrence
 * decides whether two events are the same stored occurrence. findOccurrence uses it to find a
 * previously seen event again among a calendar's live records, and rebuilds the instance from the
 * local series master when no record matches. calendarEventUpsertIndex picks the record an
 * incoming event replaces, trying identity, then UID plus recurrence id, then a unique resource
 * id. mergeCalendarEventFromSource combines a stored event with a fresh copy from its source.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.flow.MutableStateFlow

internal val emptyCalendarStoreChanges = MutableStateFlow(0L)

fun CalendarEvent.sameStoredOccurrence(other: CalendarEvent): Boolean {
    // Calendar and recurrence id must match exactly before UIDs count, so two instances of one
    // series never match each other.
    if (
        calendarId != other.calendarId ||
        recurrenceId != other.recurrenceId
    ) return false
    if (uid == other.uid) return true
    // A device-local, non-recurring event whose UID changed still matches
    // through its shared resource id.
    return origin == CalendarEventOrigin.DEVICE_LOCAL &&
        other.origin == origin &&
        resourceId.isNotBlank() &&
        resourceId == other.resourceId &&
        recurrenceId.isNullOrBlank() &&
        deviceCalendarOccurrenceKey(this) == null &&
        deviceCalendarOccurrenceKey(other) == null &&
        recurrenceRule.isNullOrBlank() &&
        other.recurrenceRule.isNullOrBlank()
}

fun CalendarEventStoreSnapshot.findOccurrence(previous: CalendarEvent): CalendarEvent? {
    // Only undeleted records of the previous event's own calendar are searched.
    val sourceEvents = records.asSequence()
        .filter { it.sourceId == previous.calendarId && !it.deleted }
        .map { it.event }
        .toList()
    // Direct matches are looked up in this adjusted list, while the master search below uses the
    // raw records.
    val events = sourceEvents.withCalendarFileCancellations()
    events.firstOrNull { it.sameStoredOccurrence(previous) }?.let { return it }
    // Without a recurrence id there is no series instance to regenerate, so a miss ends the search
    // here.
    val recurrenceId = previous.recurrenceId?.takeIf { it.isNotBlank() } ?: return null
    val master = sourceEvents.firstOrNull { event ->
        event.uid == calendarBaseUid(previous) &&
            event.isLocalSeriesMaster()
    } ?: return null
    // If the recurrence id cannot be turned into a start time, the previous event's start serves
    // as the anchor.
    val anchor = calendarRecurrenceStart(recurrenceId, master.timeZoneId)
        ?: previous.startEpochMillis
    val range = calendarOccurrenceWindow(anchor)
    // The master is expanded with no stored exceptions, and an instance is accepted only when its
    // recurrence id equals the previous one exactly.
    return expandLocalSeries(master, emptyList(), range.first, range.last).firstOrNull { it.recurrenceId == recurrenceId }
}

/**
 * Calendar metadata comes first, so when distinctBy keeps one entry per url, its names win over
 * names derived from records.
 */
fun CalendarEventStoreSnapshot.knownSources(): List<CalendarCollection> =
    calendars.asSequence()
        .map { CalendarCollection(url = it.sourceId, displayName = it.name) }
        .plus(
            records.asSequence()
                .filterNot { it.deleted }
                .map { record ->
                    CalendarCollection(
                        url = record.sourceId,
                        displayName = when {
                            record.sourceId == defaultCalendarFileSourceId -> "MOrga"
                            record.event.sourceName.isBlank() -> record.sourceId
                            else -> record.event.sourceName
                        },
                        locallyOwned = record.event.origin == CalendarEventOrigin.MORGA_LOCAL,
                    )
                },
        )
        .distinctBy { it.url }
        .sortedBy { it.displayName.lowercase() }
        .toList()

/**
 * Returns the index in records of the entry to overwrite, or -1 to append; only entries with the
 * same sourceId are candidates.
 */
internal fun calendarEventUpsertIndex(
    records: List<StoredCalendarEvent>,
    sourceId: String,
    event: CalendarEvent,
): Int {
    val sourceIndexes = records.indices.filter { records[it].sourceId == sourceId }
    // A changed start time breaks this identity, so a moved event falls through to the UID match
    // below.
    val identity = calendarEventIdentity(event)
    sourceIndexes.firstOrNull { calendarEventIdentity(records[it].event) == identity }
        ?.let { return it }
    sourceIndexes.firstOrNull { index ->
        val existing = records[index].event
        // Blank UIDs are excluded so unrelated events without a UID never collapse into one
        // record.
        event.uid.isNotBlank() &&
            existing.uid == event.uid &&
            existing.recurrenceId == event.recurrenceId
    }?.let { return it }

    // Fall back to matching by resource id only for events without a device
    // occurrence key and without a usable CalDAV UID.
    if (event.resourceId.isBlank()) return -1
    if (deviceCalendarOccurrenceKey(event) != null) return -1
    if (event.origin == CalendarEventOrigin.CALDAV && event.uid.isNotBlank()) return -1

    // The first branch returns, so resourceMatches only ever holds the resource id search.
    val resourceMatches = if (
        event.origin == CalendarEventOrigin.MORGA_LOCAL &&
        !event.recurrenceId.isNullOrBlank()
    ) {
        // Never let a different recurrence instance rebind another occurrence.
        return -1
    } else {
        sourceIndexes.filter { records[it].event.resourceId == event.resourceId }
    }
    // Two or more records sharing the resource id are ambiguous and give -1 rather than
    // overwriting one of them.
    return resourceMatches.singleOrNull() ?: -1
}

/**
 * For uid "a", no recurrence id and start 1000 this yields "a", separator, empty, separator,
 * "1000".
 */
internal fun calendarEventIdentity(event: CalendarEvent): String =
    event.uid + '\u001f' + (event.recurrenceId ?: "") + '\u001f' + event.startEpochMillis

fun mergeCalendarEventFromSource(previous: CalendarEvent?, incoming: CalendarEvent): CalendarEvent {
    if (previous == null) return incoming
    // An incoming event with a lower sequence is ignored entirely.
    if (incoming.sequence < previous.sequence) return previous
    // An incoming copy without attachments keeps the stored ones.
    val attachments = if (incoming.attachments.isNotEmpty() || previous.attachments.isEmpty()) {
        incoming.attachments
    } else {
        previous.attachments
    }
    val participationStatus = incoming.participationStatus ?: previous.participationStatus
    // Within the same sequence, a previous status wins where its response
    // revision is newer than the incoming one.
    val attendeeStatuses = if (incoming.sequence > previous.sequence) {
        incoming.attendeeStatuses
    } else {
        (previous.attendeeStatuses + incoming.attendeeStatuses) +
            previous.attendeeStatuses.filterKeys { email ->
                previous.attendeeResponseRevisions.any { (key, oldStamp) ->
                    key.equals(email, true) &&
                        oldStamp > incoming.attendeeResponseRevisions.entries
                            .firstOrNull { it.key.equals(email, true) }
                            ?.value
                            .orEmpty()
                }
            }
    }
    // At equal sequence each key keeps the larger revision, with keys matched exactly here.
    val attendeeResponseRevisions = if (incoming.sequence > previous.sequence) {
        incoming.attendeeResponseRevisions
    } else {
        (previous.attendeeResponseRevisions.keys + incoming.attendeeResponseRevisions.keys)
            .associateWith { email ->
                maxOf(
                    previous.attendeeResponseRevisions[email].orEmpty(),
                    incoming.attendeeResponseRevisions[email].orEmpty(),
                )
            }
    }
    // A cancellation survives only at or above the incoming sequence; a stored cancellation at
    // sequence 1 is dropped when the event arrives at sequence 2.
    val cancellation = listOfNotNull(previous.cancellation, incoming.cancellation)
        .filter { it.sequence >= incoming.sequence }
        .maxWithOrNull(compareBy(CalendarCancellation::sequence, CalendarCancellation::stamp))
    return incoming.copy(
        attachments = attachments,
        participationStatus = participationStatus,
        attendeeStatuses = attendeeStatuses,
        attendeeResponseRevisions = attendeeResponseRevisions,
        cancellation = cancellation,
    )
}
