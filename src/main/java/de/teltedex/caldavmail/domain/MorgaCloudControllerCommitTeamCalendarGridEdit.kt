/*
 * Commits a grid time change to a team calendar event, or deletes it when the proposal is null,
 * with an optimistic revision check. It reloads the calendar feed and confirms that the record's
 * revision still equals the event's etag and that the schedule still matches what the grid showed.
 * It then builds the candidate. Calendars with an original source are saved through
 * writeTeamOriginal, while the rest have their series rewritten, encoded and written against the
 * old revision. Any mismatch along the way throws CalendarGridConflict.
 */
package de.teltedex.caldavmail.domain

internal suspend fun MorgaCloudController.commitTeamCalendarGridEdit(
    session: MorgaCloudSession,
    key: String,
    expected: CalendarEvent,
    proposal: CalendarEvent?,
    sendUpdate: Boolean
): TeamCalendarGridCommit {
    // A calendar id without the "team-calendar:" prefix, or a blank resource id, fails with
    // IllegalArgumentException rather than a conflict.
    require(expected.calendarId.startsWith("team-calendar:") && expected.resourceId.isNotBlank())
    val calendarId = expected.calendarId.removePrefix("team-calendar:")
    // Only the one calendar is read, and a missing feed or one without write access counts as a
    // conflict.
    val calendar = readTeamCalendarFeeds(session, key, listOf(calendarId), listOf(calendarId))
        .singleOrNull { it.id == calendarId }
        ?.takeIf { it.canWrite }
        ?: throw CalendarGridConflict()
    // The revision must be positive and its decimal text must equal the etag, so revision 7
    // matches etag "7"; a revision of 8 means another save landed first.
    val expectedRecord = calendar.records.singleOrNull { it.id == expected.resourceId }
        ?.takeIf { it.revision > 0 && it.revision.toString() == expected.etag }
        ?: throw CalendarGridConflict()
    val base = calendar.detailEvent(expectedRecord, expected.sourceName)
    // Decides whether the edit targets one occurrence of a series or a single event, which shapes
    // every later branch.
    val editsOccurrence = expected.isGridEditableOccurrence()

    // Calendars backed by an original source are edited through that source.
    if (calendar.originalSource != null) {
        val current = if (!editsOccurrence) {
            base.takeIf(CalendarEvent::isGridEditableSingleEvent) ?: throw CalendarGridConflict()
        } else {
            val expectedRange = expected.gridOccurrenceWindow()
            // Only the expected occurrence window is expanded, and exactly one uncancelled event
            // must match resource, uid and recurrence id.
            calendar.eventsInRange(expectedRange.first, expectedRange.last, expected.sourceName, "")
                .singleOrNull { event ->
                    event.resourceId == expected.resourceId &&
                        event.uid == expected.uid &&
                        event.recurrenceId == expected.recurrenceId
                }
                ?.takeIf { event -> event.isGridEditableOccurrence() && event.cancellation == null }
                ?: throw CalendarGridConflict()
        }
        // Rejects the edit if the start or end moved since the grid rendered it.
        if (!current.sameGridSchedule(expected)) throw CalendarGridConflict()
        val candidate = proposal?.run {
            // An end before the start is rejected, while equal times are allowed.
            require(endEpochMillis >= startEpochMillis)
            current.copy(
                startEpochMillis = startEpochMillis,
                endEpochMillis = endEpochMillis,
                sequence = if (sendUpdate) current.nextTeamSeriesSequence() else current.sequence
            )
        }
        val saved = writeTeamOriginal(
            session,
            key,
            calendarId,
            expectedRecord.id,
            expectedRecord.revision,
            candidate,
            if (editsOccurrence) current else null
        )
        return TeamCalendarGridCommit(
            calendarId = calendarId,
            recordId = expectedRecord.id,
            previousRevision = expectedRecord.revision,
            record = saved.feed.records.singleOrNull { it.id == saved.recordId },
            event = saved.event,
            deletedEvent = current.takeIf { candidate == null }?.copy(sequence = current.nextTeamSeriesSequence()),
            feed = saved.feed
        )
    }

    val current = when {
        !editsOccurrence -> base.takeIf { it.isGridEditableSingleEvent() } ?: throw CalendarGridConflict()
        else -> {
            val expectedRange = expected.gridOccurrenceWindow()
            // Expansion is limited to the expected record, so events from other records cannot
            // match.
            calendar.copy(records = listOf(expectedRecord))
                .eventsInRange(expectedRange.first, expectedRange.last, expected.sourceName, "")
                .singleOrNull { event ->
                    event.uid == expected.uid && event.recurrenceId == expected.recurrenceId
                }
                ?.takeIf {
                    // These checks test the series master, not the occurrence: it must be
                    // uncancelled, writable and a local series master.
                    base.cancellation == null &&
                        base.canWriteTeamEvent() &&
                        base.isLocalSeriesMaster() &&
                        it.isGridEditableOccurrence()
                }
                ?: throw CalendarGridConflict()
        }
    }
    if (current.uid != expected.uid || !current.sameGridSchedule(expected)) {
        throw CalendarGridConflict()
    }
    val candidate = proposal?.run {
        require(endEpochMillis >= startEpochMillis)
        current.copy(
            startEpochMillis = startEpochMillis,
            endEpochMillis = endEpochMillis,
            sequence = if (sendUpdate) base.nextTeamSeriesSequence() else current.sequence
        )
    }
    // A single-event edit writes the candidate, or null to delete the record. An occurrence
    // deletion excludes that instance from the series, and an occurrence move replaces it.
    val updatedSeries = when {
        !editsOccurrence -> candidate
        candidate == null -> base.excludingTeamOccurrence(current)
        else -> base.replacingTeamOccurrence(current, candidate)
    }
    val encoded = updatedSeries?.let { event ->
        val attachmentSync = TeamCalendarAttachmentSync(service, session, calendarId)
        encodeTeamCalendarEvent(calendarId, expectedRecord.id, attachmentSync.externalize(event, key))
    }
    // The write is conditioned on the revision read earlier, and a null payload is passed for a
    // single-event delete.
    val newRevision = service.writeTeamCalendarEvent(
        session,
        key,
        calendarId,
        expectedRecord.id,
        expectedRecord.revision,
        encoded?.first,
        encoded?.second
    )
    // The store must return a higher revision, otherwise check throws IllegalStateException.
    check(newRevision > expectedRecord.revision)
    val updatedRecord = encoded?.let {
        TeamCalendarPayload(expectedRecord.id, newRevision, it.second)
    }
    val updated = updatedRecord?.let { calendar.detailEvent(it, current.sourceName) }
    // For occurrence edits, the saved event is the override with the matching recurrence id, with
    // the organizer taken from the series master.
    val savedEvent = if (editsOccurrence) {
        updated?.teamOccurrenceOverrides
            ?.firstOrNull { it.recurrenceId == current.recurrenceId }
            ?.copy(organizer = base.organizer)
    } else {
        updated
    }
    return TeamCalendarGridCommit(
        calendarId = calendarId,
        recordId = expectedRecord.id,
        previousRevision = expectedRecord.revision,
        record = updatedRecord,
        event = savedEvent,
        deletedEvent = current.takeIf { candidate == null }?.let {
            it.copy(sequence = base.nextTeamSeriesSequence())
        }
    )
}
