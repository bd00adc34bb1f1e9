/*
 * Applies an attendee's REPLY mail signal to one event in a team calendar and writes the event
 * back only when the reply changes it. Only the target calendar's feed is read and its record
 * looked up, then the code branches: events without an original source are re-encoded and saved
 * through service.writeTeamCalendarEvent, while events with one go through writeTeamOriginal.
 * False is returned for a missing or read-only calendar, an event that cannot be written, or a
 * reply whose sequence is newer than the stored one. True covers both a write and a reply that is
 * ignored.
 */
package de.teltedex.caldavmail.domain

internal suspend fun MorgaCloudController.applyTeamCalendarReply(
    session: MorgaCloudSession,
    key: String,
    signal: CalendarMailSignal,
    target: TeamInvitationTarget,
    organizer: String,
): Boolean {
    // A caller must pass a REPLY whose uid resolves to this same target; anything else throws
    // IllegalArgumentException.
    require(signal.method == "REPLY" && teamInvitationTarget(signal.uid) == target)
    val ids = listOf(target.calendarId)
    // Passing the one-element id list twice limits the read to the target calendar.
    val feeds = readTeamCalendarFeeds(session, key, ids, ids)
    val feed = feeds.singleOrNull { it.id == target.calendarId } ?: return false
    if (!feed.canWrite) return false
    // A record that no longer exists counts as handled, so true is returned rather than false.
    val entry = feed.records.singleOrNull { it.id == target.recordId } ?: return true
    val current = feed.detailEvent(entry)
    if (feed.originalSource == null) {
        if (!current.canWriteTeamEvent()) return false
        if (!current.organizer.equals(organizer, ignoreCase = true)) return true
        // The uid is swapped for the stored event's uid so later matching compares against the
        // local event.
        val localSignal = signal.copy(uid = current.uid)
        val updated = if (signal.recurrenceId.isNotBlank()) {
            if (!current.isLocalSeriesMaster()) return true
            // An override whose recurrence id matches the signal's, each side read in its own time
            // zone, is used first; only without one is the expanded series searched.
            val previous = current.teamOccurrenceOverrides.firstOrNull { occurrence ->
                calendarRecurrenceMatches(
                    occurrence.recurrenceId ?: "", current.timeZoneId,
                    signal.recurrenceId, signal.timeZoneId,
                )
            } ?: run {
                // Look for the occurrence within two days either side of the recurrence instant.
                val day = 24 * 60 * 60 * 1000L
                val scheduled = runCatching {
                    calendarRecurrenceEpoch(signal.recurrenceId, signal.timeZoneId)
                }.getOrElse { return true }
                // For a recurrence instant T in epoch milliseconds the window is T minus 172800000
                // to T plus 172800000, and the hit must come from this same record.
                feed.eventsInRange(scheduled - day * 2, scheduled + day * 2, feed.name, "")
                    .firstOrNull { it.resourceId == entry.id && calendarSignalMatches(it, localSignal) }
                    ?: return true
            }
            val senderIsAttendee = current.attendees.any {
                it.equals(signal.sender, ignoreCase = true)
            }
            // If the sender is a master attendee, a master sequence of 3 and an override sequence
            // of 1 give 3, so a reply with sequence 3 is still accepted.
            val maximumSequence = if (senderIsAttendee) {
                maxOf(current.sequence, previous.sequence)
            } else {
                previous.sequence
            }
            val existing = previous.copy(
                organizer = current.organizer,
                sequence = maximumSequence,
            )
            if (signal.sequence > existing.sequence) return false
            val response = applyCalendarSignal(organizer, existing, localSignal)
            // An unchanged result keeps current, so the write below is skipped.
            if (response == existing) current else current.replacingTeamOccurrence(previous, response)
        } else {
            if (signal.sequence > current.sequence) return false
            val master = applyCalendarSignal(organizer, current, localSignal)
            if (master == current) current else {
                // The sender's new master status is copied into each override that lists the
                // sender and has no response revision for them, replacing any differently cased
                // key.
                val overrides = current.teamOccurrenceOverrides.map { occurrence ->
                    val attendee = occurrence.attendees.firstOrNull {
                        it.equals(signal.sender, ignoreCase = true)
                    }
                    val status = master.attendeeStatuses.entries.firstOrNull {
                        it.key.equals(signal.sender, ignoreCase = true)
                    }?.value
                    if (
                        attendee != null && status != null &&
                        occurrence.attendeeResponseRevisions.keys.none {
                            it.equals(attendee, ignoreCase = true)
                        }
                    ) {
                        occurrence.copy(attendeeStatuses = occurrence.attendeeStatuses.filterKeys {
                            !it.equals(attendee, ignoreCase = true)
                        } + (attendee to status))
                    } else {
                        occurrence
                    }
                }
                master.copy(teamOccurrenceOverrides = overrides)
            }
        }
        if (updated != current) {
            // The write passes entry.revision read above.
            val body = encodeTeamCalendarEvent(target.calendarId, target.recordId, updated)
            service.writeTeamCalendarEvent(
                session, key, target.calendarId, target.recordId,
                entry.revision, body.first, body.second,
            )
        }
        return true
    }
    if (!current.organizer.equals(organizer, ignoreCase = true)) return true
    val baseUid = calendarBaseUid(current)
    val localSignal = signal.copy(uid = baseUid)
    val previous = if (signal.recurrenceId.isNotBlank()) {
        // With zero matches, or more than one, singleOrNull gives null, so the range search below
        // is used.
        val stored = feed.records.map { feed.detailEvent(it) }.singleOrNull {
            calendarBaseUid(it) == baseUid && !it.recurrenceId.isNullOrBlank() &&
                calendarSignalMatches(it, localSignal)
        } ?: run {
            if (!current.isLocalSeriesMaster()) return true
            // Look for the occurrence within two days either side of the recurrence instant.
            val day = 24 * 60 * 60 * 1000L
            val scheduled = runCatching {
                calendarRecurrenceEpoch(signal.recurrenceId, signal.timeZoneId)
            }.getOrElse { return true }
            feed.eventsInRange(scheduled - day * 2, scheduled + day * 2, feed.name, "")
                .singleOrNull {
                    calendarBaseUid(it) == baseUid && calendarSignalMatches(it, localSignal)
                }
                ?: return true
        }
        stored
    } else {
        current
    }
    val senderIsAttendee = current.attendees.any {
        it.equals(signal.sender, ignoreCase = true)
    }
    val maximumSequence = if (senderIsAttendee) {
        maxOf(current.sequence, previous.sequence)
    } else {
        previous.sequence
    }
    // The limit is the same raised sequence as above, so a newer reply returns false before
    // anything is changed.
    if (signal.sequence > maximumSequence) return false
    val existing = previous.copy(organizer = current.organizer, sequence = maximumSequence)
    val replacement = applyCalendarSignal(organizer, existing, localSignal)
    if (replacement == existing) return true
    val selectedRecord = feed.records.single { it.id == previous.resourceId }
    // Only the stored occurrence's own sequence is saved; the raised value served just for the
    // comparison.
    val persisted = replacement.copy(sequence = previous.sequence)
    writeTeamOriginal(
        session, key, feed.id, selectedRecord.id, selectedRecord.revision,
        persisted, participant = signal.sender,
    )
    return true
}
