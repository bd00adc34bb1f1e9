/*
 * Models a shared team calendar feed and converts its stored records into calendar events and
 * back. Reading goes through detailEvent for full details or readRecord for the busy-only view of
 * the "busy" role. eventsInRange then expands local series into occurrences within a window, which
 * time buffers can widen. Writing goes the other way: encodeTeamCalendarEvent canonicalizes an
 * event and returns a busy payload and a details payload, each of which may be wrapped with time
 * buffers and override lists. Series edits that exclude or replace an occurrence must keep
 * canWriteTeamEvent true, and that check bounds rules, exclusions and overrides to fixed patterns.
 */
package de.teltedex.caldavmail.domain



/**
 * Holds one feed as listed for the current user. role and kind choose the decoders and permissions
 * below, records holds the encoded payloads, and toString shows only the record count.
 */
data class TeamCalendarFeed(
    val id: String,
    val role: String,
    val name: String,
    val unverified: Boolean,
    val records: List<TeamCalendarPayload>,
    val kind: String = "team",
    val ownerId: String = "",
    val shareTimeBuffers: CalendarShareTimeBuffers = CalendarShareTimeBuffers(),
    val separate: Boolean = false,
    val ownerName: String = "",
    val sourceOrigin: String = "",
    val originalSource: String? = null,
    val includesEvents: Boolean = true,
    val protectedMetadata: TeamCalendarProtectedMetadata? = null,
    val revision: Long = 0,
) {
    /**
     * This is the calendarId given to every decoded event and the default visibility key; for
     * example, id "abc" gives "team-calendar:abc".
     */
    internal val sourceId: String
        get() = "team-calendar:$id"

    internal val visibilityId: String
        get() = sourceId

    /**
     * This is null for owners, for unverified feeds and for a blank ownerId. Otherwise it is a key
     * shared by every feed of the same owner, so one selected id can match several feeds.
     */
    internal val ownerVisibilityId: String?
        get() = ownerId
            .takeIf { role != "owner" && !unverified && it.isNotBlank() }
            ?.let { "team-calendar:owner:$it" }

    /**
     * Feeds marked separate do not answer to the owner-level key.
     */
    internal val legacyVisibilityId: String?
        get() = ownerVisibilityId.takeIf { !separate }

    // An owner-level ":individual" entry means only the feed's own id decides visibility.
    internal fun isVisible(ids: Collection<String>): Boolean {
        // Without an owner key the legacy key is null as well, so only sourceId can match.
        val ownerId = ownerVisibilityId ?: return sourceId in ids || legacyVisibilityId in ids
        // For example, with owner u1 and ids containing "team-calendar:owner:u1:individual", a
        // feed of u1 is hidden unless its own sourceId is listed, even if the plain owner key is
        // also listed.
        return if ("$ownerId:individual" in ids) sourceId in ids else sourceId in ids || legacyVisibilityId in ids
    }

    /**
     * Only verified team feeds with role owner or editor can write; publications and busy roles
     * never can.
     */
    internal val canWrite: Boolean
        get() = kind == "team" && !unverified && (role == "owner" || role == "editor")

    internal fun isDevicePublication(): Boolean =
        kind == "publication" && sourceOrigin.startsWith("device:")

    internal fun isOwnMorgaPublication(): Boolean =
        kind == "publication" && role == "owner" && sourceOrigin == "morga"

    /**
     * A device publication counts as foreign when someone else owns it or when it names a
     * different device; for example, owner with origin "device:A" is foreign when currentDevice is
     * "B".
     */
    internal fun isDevicePublicationFromAnotherDevice(currentDevice: String): Boolean =
        isDevicePublication() && (role != "owner" || sourceOrigin != "device:$currentDevice")

    /**
     * Every non-publication feed and every feed the user does not own passes; owned publications
     * pass only when they come from another device.
     */
    internal fun isAvailableInCalendarWorkspace(currentDevice: String): Boolean =
        kind != "publication" || role != "owner" || isDevicePublicationFromAnotherDevice(currentDevice)

    override fun toString(): String =
        "TeamCalendarFeed(records=${records.size}, [redacted])"
}

/**
 * This caps the exclusion lines per series, and it is why decodeBusyRecord accepts at most 518
 * fields (six fixed fields plus 512).
 */
private const val MAX_TEAM_RECURRENCE_EXCEPTIONS = 512

/**
 * True only for a non-cancelled, non-recurring event with a uid and no overrides. Device-local
 * events must also have no device occurrence key and no unlinked uid.
 */
fun CalendarEvent.isGridEditableSingleEvent(): Boolean =
    uid.isNotBlank() && cancellation == null && recurrenceId.isNullOrBlank() &&
        recurrenceRule.isNullOrBlank() && recurrenceProperties.isBlank() &&
        teamOccurrenceOverrides.isEmpty() &&
        (origin != CalendarEventOrigin.DEVICE_LOCAL ||
            (deviceCalendarOccurrenceKey(this) == null && !uid.startsWith("android-unlinked-")))

/**
 * A cancelled occurrence or one without a recurrenceId is never grid-editable.
 */
fun CalendarEvent.isGridEditableOccurrence(): Boolean =
    origin == CalendarEventOrigin.MORGA_LOCAL &&
        uid.isNotBlank() && cancellation == null && !recurrenceId.isNullOrBlank()

fun CalendarEvent.gridOccurrenceWindow(): LongRange = calendarOccurrenceWindow(startEpochMillis)

/**
 * Drops blank entries and the organizer, then removes case-insensitive duplicates and keeps the
 * first spelling; for example, [A@x, a@X, org] with organizer ORG gives [A@x].
 */
fun CalendarEvent.gridInvitationRecipients(): List<String> =
    attendees.filterNot { it.isBlank() || it.equals(organizer, ignoreCase = true) }
        .distinctBy { it.lowercase() }

/**
 * Recipients are compared as lowercase sets, so order, case and duplicates do not matter; the
 * organizer comparison ignores case as well.
 */
fun CalendarEvent.sameGridSchedule(other: CalendarEvent): Boolean =
    startEpochMillis == other.startEpochMillis &&
        endEpochMillis == other.endEpochMillis &&
        allDay == other.allDay &&
        timeZoneId == other.timeZoneId &&
        organizer.equals(other.organizer, ignoreCase = true) &&
        gridInvitationRecipients().map { it.lowercase() }.toSet() ==
        other.gridInvitationRecipients().map { it.lowercase() }.toSet()

// Builds one publication record per non-cancelled occurrence; the derived ids must be unique.
fun calendarPublicationRecords(
    calendarId: String,
    events: List<CalendarEvent>,
    previous: TeamCalendarFeed? = null,
    editableSource: Boolean = false,
    idForOccurrence: (String) -> String,
): List<CalendarPublicationRecord> {
    // Only this calendar's own owned publication may supply earlier records; they are looked up
    // below by the same derived id.
    require(previous == null || (previous.id == calendarId && previous.kind == "publication" && previous.role == "owner"))
    val previousRecords = previous?.records.orEmpty().associateBy { it.id }
    val seen = LinkedHashSet<String>()
    return events
        .filter { it.cancellation == null }
        .map { event ->
            val id = idForOccurrence(CollectionFields.encode(event.uid, event.recurrenceId ?: ""))
            // A repeated id aborts the whole build instead of letting a later occurrence overwrite
            // an earlier one.
            require(seen.add(id)) { "Die Kalenderquelle enthält doppelte Terminkennungen." }
            val existing = previousRecords[id]
            // These are the buffers decoded from the earlier record with the same id; detailEvent
            // throws if that record no longer decodes.
            val retainedBuffers = existing?.let { checkNotNull(previous).detailEvent(it).teamTimeBuffers }
            // For an editable CalDAV source the event's own buffers win. Otherwise buffers already
            // published are kept, and the event's buffers apply only to ids that are new.
            val timeBuffers = if (editableSource && event.origin == CalendarEventOrigin.CALDAV) {
                event.teamTimeBuffers
            } else {
                retainedBuffers ?: event.teamTimeBuffers
            }
            // Each record stands alone as one occurrence: recurrence fields, reminders and
            // attachments are cleared, and the uid becomes the record id.
            val stored = event.copy(
                uid = id,
                recurrenceRule = null,
                recurrenceId = null,
                reminderMinutes = null,
                attachments = emptyList(),
                recurrenceProperties = "",
                teamTimeBuffers = timeBuffers,
            )
            // The first value is the busy payload and the second is the details payload.
            val (plaintext, original) = encodeTeamCalendarEvent(calendarId, id, stored)
            CalendarPublicationRecord(id, plaintext, original)
        }
}

private const val TEAM_TIME_BUFFERS_PAYLOAD = "team-calendar-time-buffers-v1"

/**
 * Wraps a payload with the before and after minutes under a marker. Null buffers return the
 * payload unchanged, and a null minute value is stored as an empty field.
 */
fun encodeTimeBuffers(payload: String, buffers: CalendarEventTimeBuffers?): String =
    buffers?.let {
        CollectionFields.encode(
            TEAM_TIME_BUFFERS_PAYLOAD,
            payload,
            it.beforeMinutes?.toString().orEmpty(),
            it.afterMinutes?.toString().orEmpty(),
        )
    } ?: payload

/**
 * An empty field decodes to null; any other value must parse as Int, or toInt throws.
 */
private fun decodeTimeBuffers(fields: List<String>): CalendarEventTimeBuffers {
    require(fields.size == 2)
    return CalendarEventTimeBuffers(fields[0].takeIf(String::isNotEmpty)?.toInt(), fields[1].takeIf(String::isNotEmpty)?.toInt())
}

fun unwrapTimeBuffers(payload: String): Pair<String, CalendarEventTimeBuffers?> {
    val prefix = CollectionFields.encode(TEAM_TIME_BUFFERS_PAYLOAD)
    // A payload without the encoded marker is returned unchanged, with no buffers.
    if (!payload.startsWith(prefix)) return payload to null
    val fields = CollectionFields.decode(payload)
    // A wrapped payload has exactly four fields: marker, inner payload, before minutes and after
    // minutes.
    require(fields.size == 4)
    return fields[1] to decodeTimeBuffers(fields.drop(2))
}

/**
 * Checks the shape of an occurrence id by reusing the exclusion patterns: eight digits for all-day
 * events, and eight digits, T, six digits and Z for timed ones.
 */
private fun CalendarEvent.occurrenceIdIsValid(occurrenceId: String): Boolean =
    if (allDay) teamAllDayExclusion.matches("EXDATE;VALUE=DATE:$occurrenceId")
    else teamTimedExclusion.matches("EXDATE:$occurrenceId")

// Restricts team series to a fixed subset of time zones, rules and exclusion dates.
private val teamSeriesZone = Regex("[A-Za-z0-9_+:/-]{1,80}")
/**
 * Parts must appear in one fixed order: FREQ, then optional INTERVAL and BYMONTH, then BYMONTHDAY
 * or BYDAY, then UNTIL or COUNT. For example, FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE;COUNT=10 matches,
 * but the same rule with COUNT placed before BYDAY does not.
 */
private val teamSeriesRule = Regex(
    "FREQ=(DAILY|WEEKLY|MONTHLY|YEARLY)(?:;INTERVAL=[1-9][0-9]{0,3})?" +
        "(?:;BYMONTH=(?:[1-9]|1[0-2]))?" +
        "(?:;BYMONTHDAY=(?:-1|[1-9]|[12][0-9]|3[01])|" +
        ";BYDAY=(?:-1|[1-5])?(?:SU|MO|TU|WE|TH|FR|SA)(?:,(?:SU|MO|TU|WE|TH|FR|SA)){0,6})?" +
        "(?:;UNTIL=[0-9]{8}(?:T[0-9]{6}Z)?|;COUNT=[1-9][0-9]{0,3})?",
)
private val teamAllDayExclusion = Regex("EXDATE;VALUE=DATE:[0-9]{8}")
private val teamTimedExclusion = Regex("EXDATE:[0-9]{8}T[0-9]{6}Z")

/**
 * Splits the raw properties into non-blank lines and returns them. Every line must be an exclusion
 * of the matching kind and there may be at most 512; any other property line makes the call throw.
 */
private fun teamSeriesExclusions(rawProperties: String, allDay: Boolean): List<String> {
    val lines = rawProperties.lineSequence().filter(String::isNotBlank).toList()
    val exclusionPattern = if (allDay) teamAllDayExclusion else teamTimedExclusion
    require(lines.size <= MAX_TEAM_RECURRENCE_EXCEPTIONS && lines.all(exclusionPattern::matches))
    return lines
}

/**
 * Only series masters and single events qualify. Without a rule there may be no extra properties
 * and no overrides. With a rule, it must match teamSeriesRule and its exclusions and overrides
 * must validate. runCatching turns any thrown failure into false.
 */
fun CalendarEvent.canWriteTeamEvent(): Boolean =
    recurrenceId.isNullOrBlank() &&
        runCatching { validateTeamCalendarAttachments(attachments) }.isSuccess &&
        (if (recurrenceRule.isNullOrBlank()) recurrenceProperties.isBlank() && teamOccurrenceOverrides.isEmpty()
        else teamSeriesRule.matches(recurrenceRule) && runCatching {
            teamSeriesExclusions(recurrenceProperties, allDay)
            validateTeamOverrides()
        }.isSuccess)

// Each override must be a unique, valid, non-empty single occurrence of this series.
private fun CalendarEvent.validateTeamOverrides() {
    // Two overrides for the same occurrence are rejected.
    require(teamOccurrenceOverrides.map { it.recurrenceId }.distinct().size == teamOccurrenceOverrides.size)
    require(teamOccurrenceOverrides.all { override ->
        val occurrenceId = override.recurrenceId.orEmpty()
        // The override uid must be the master uid followed by "#" and the occurrence id. Unlike
        // encodeTeamCalendarEvent, which allows end == start, an override must end strictly after
        // it starts.
        occurrenceIdIsValid(occurrenceId) &&
            override.uid == "$uid#$occurrenceId" &&
            override.recurrenceRule.isNullOrBlank() &&
            override.recurrenceProperties.isBlank() &&
            override.teamOccurrenceOverrides.isEmpty() &&
            runCatching { validateTeamCalendarAttachments(override.attachments) }.isSuccess &&
            override.endEpochMillis > override.startEpochMillis
    })
}

fun CalendarEvent.excludingTeamOccurrence(occurrence: CalendarEvent): CalendarEvent {
    // The occurrence must come from this exact master version (same calendar, resource, base uid
    // and etag), so an edit based on an older etag fails.
    require(isLocalSeriesMaster() && canWriteTeamEvent() &&
        occurrence.calendarId == calendarId &&
        occurrence.resourceId == resourceId &&
        calendarBaseUid(occurrence) == uid &&
        occurrence.etag == etag)
    val occurrenceId = requireNotNull(occurrence.recurrenceId)
    val exclusion = if (allDay) "EXDATE;VALUE=DATE:$occurrenceId" else "EXDATE:$occurrenceId"
    // Adding the exclusion and removing duplicates means excluding the same occurrence twice
    // leaves a single line. Any override for that occurrence is dropped along with it.
    val exclusions = (teamSeriesExclusions(recurrenceProperties, allDay) + exclusion).distinct()
    val updated = copy(
        recurrenceProperties = exclusions.joinToString("\r\n"),
        teamOccurrenceOverrides = teamOccurrenceOverrides.filterNot { it.recurrenceId == occurrenceId },
    )
    // Re-validates the result; for example, a 513th exclusion line makes this throw.
    require(updated.canWriteTeamEvent())
    return updated
}

fun CalendarEvent.replacingTeamOccurrence(original: CalendarEvent, edited: CalendarEvent): CalendarEvent {
    val occurrenceId = requireNotNull(original.recurrenceId)
    // The original must be this master's occurrence, which means its uid is the master uid, "#"
    // and the occurrence id, and its etag is unchanged.
    require(isLocalSeriesMaster() && canWriteTeamEvent() &&
        original.calendarId == calendarId &&
        original.resourceId == resourceId &&
        original.uid == "$uid#$occurrenceId" &&
        original.etag == etag)
    // The edited event becomes a flat override keyed by occurrenceId and keeps the original's "#"
    // uid, the form validateTeamOverrides expects.
    val override = edited.copy(
        uid = original.uid,
        recurrenceId = occurrenceId,
        recurrenceRule = null,
        recurrenceProperties = "",
        teamOccurrenceOverrides = emptyList(),
    )
    // An earlier override for the same occurrence is replaced, not kept next to the new one.
    val updated = copy(
        teamOccurrenceOverrides = teamOccurrenceOverrides.filterNot { it.recurrenceId == occurrenceId } + override,
    )
    // Throws when the edit breaks the override rules, for example an end that is not after the
    // start.
    require(updated.canWriteTeamEvent())
    return updated
}

/**
 * TEAM_RECORD_ID is a lowercase UUID shape, but IGNORE_CASE lets uppercase hex match too.
 */
private val teamInvitationUid = Regex(
    "morga-team-($TEAM_RECORD_ID)\\." +
        "($TEAM_RECORD_ID)@morga\\.invalid",
    RegexOption.IGNORE_CASE,
)

/**
 * Returns the team and record ids in lowercase, or null when the whole uid does not match.
 */
fun teamInvitationTarget(uid: String): TeamInvitationTarget? =
    teamInvitationUid.matchEntire(uid)?.destructured?.let { (team, record) ->
        TeamInvitationTarget(team.lowercase(), record.lowercase())
    }

// Returns an invitation-only representation for a Team event.
fun CalendarEvent.forTeamInvitation(): CalendarEvent {
    val teamId = calendarId.removePrefix("team-calendar:")
    // Uses the series record id when there is one, else the resource id. The require below fails
    // unless both ids are UUID-shaped, because the built uid must parse back through
    // teamInvitationTarget.
    val recordId = teamSeriesRecordId ?: resourceId
    val externalUid = "morga-team-$teamId.$recordId@morga.invalid"
    require(calendarId.startsWith("team-calendar:") &&
        teamInvitationTarget(externalUid) != null)
    return copy(uid = externalUid)
}

// Next sequence number above the series and all of its overrides.
fun CalendarEvent.nextTeamSeriesSequence(): Int {
    val storedSequence = teamSeriesSequence ?: sequence
    // For example, sequence 3, stored series sequence 5 and overrides at 4 and 7 give 7, so the
    // result is 8; the check stops the increment from overflowing.
    val updated = maxOf(sequence, storedSequence, teamOccurrenceOverrides.maxOfOrNull(CalendarEvent::sequence) ?: sequence)
    check(updated < Int.MAX_VALUE) { "Die Terminversion kann nicht weiter erhöht werden." }
    return updated + 1
}

/**
 * Pairs groups of recipients with the events each group should receive. A single occurrence of a
 * local series goes to all recipients as a flat event. Non-team calendars and non-recurring team
 * events give one group with no events. Cancelling a series sends it to everyone with its
 * overrides removed.
 */
fun CalendarEvent.schedulingMailBatches(
    recipients: List<String>,
    cancellation: Boolean,
): List<Pair<List<String>, List<CalendarEvent>>> {
    if (origin == CalendarEventOrigin.MORGA_LOCAL && !recurrenceId.isNullOrBlank()) {
        return listOf(recipients to listOf(copy(
            attendees = if (cancellation) recipients else attendees,
            recurrenceRule = null,
            recurrenceProperties = "",
            teamOccurrenceOverrides = emptyList(),
        )))
    }
    if (!calendarId.startsWith("team-calendar:")) return listOf(recipients to emptyList())
    if (recurrenceRule.isNullOrBlank()) return listOf(recipients to emptyList())
    val series = copy(teamOccurrenceOverrides = emptyList())
    if (cancellation) return listOf(recipients to listOf(series.copy(attendees = recipients)))
    // Recipients are grouped by the set of overrides they take part in.
    return recipients.groupBy { recipient ->
        teamOccurrenceOverrides.filter { override ->
            override.attendees.any { attendee -> attendee.equals(recipient, ignoreCase = true) }
        }
    }.map { (overrides, batchRecipients) ->
        // Overrides outside the batch are excluded from the series it receives.
        val seriesExclusions = (teamOccurrenceOverrides - overrides.toSet()).map { override ->
            (if (allDay) "EXDATE;VALUE=DATE:" else "EXDATE:") + requireNotNull(override.recurrenceId)
        }
        // Series that have a stored record id keep all their property lines as they are; others
        // are limited to validated exclusions and throw on any other line.
        val retainedProperties = if (teamSeriesRecordId != null) {
            recurrenceProperties.lineSequence().filter(String::isNotBlank).toList()
        } else teamSeriesExclusions(recurrenceProperties, allDay)
        val batchSeries = series.copy(
            recurrenceProperties = (retainedProperties + seriesExclusions)
                .distinct().joinToString("\r\n"),
        )
        // Each override takes the master's uid, organizer and sequence in place of its own "#"
        // uid.
        val scopedOverrides = overrides.map { override ->
            override.copy(uid = uid, organizer = organizer, sequence = sequence)
        }
        // For example, with override O1 attended by a and O2 attended by b, a gets the series
        // excluding O2 plus O1, b gets the series excluding O1 plus O2, and c gets the series
        // excluding both.
        batchRecipients to (listOf(batchSeries) + scopedOverrides)
    }
}

fun TeamCalendarFeed.detailEvent(record: TeamCalendarPayload, calendarName: String = name): CalendarEvent {
    // Unverified feeds and busy-only roles cannot read details.
    require(!unverified && role != "busy")
    return when (record.formatVersion) {
        1 -> {
            val plaintext = record.plaintext
            // Version 1 is either one details payload or an overrides envelope, where field 1 is
            // the series and each later field is one override.
            if (!plaintext.startsWith(CollectionFields.encode("team-calendar-details-overrides-v1"))) {
                decodeDetailEvent(record, calendarName, record.plaintext)
            } else {
                val fields = CollectionFields.decode(plaintext)
                require(kind == "team" && fields.size >= 3)
                val series = decodeDetailEvent(record, calendarName, fields[1])
                val withOverrides = series.copy(
                    teamOccurrenceOverrides = fields.drop(2).map { payload ->
                        decodeDetailEvent(record, calendarName, payload)
                    },
                )
                // A decoded envelope must form a valid writable series master, or decoding fails.
                require(withOverrides.isLocalSeriesMaster() && withOverrides.canWriteTeamEvent())
                withOverrides
            }
        }
        2 -> {
            // Version 2 uses the separately loaded original event, relabelled for this feed; it
            // throws until that original is present.
            require(kind == "team" && originalSource != null && record.original != null)
            requireNotNull(record.originalEvent) { "Das vollständige Teamoriginal wurde noch nicht geladen." }.copy(
                calendarId = sourceId,
                origin = CalendarEventOrigin.MORGA_LOCAL,
                sourceName = calendarName,
                resourceId = record.id,
                etag = record.revision.toString(),
            )
        }
        else -> throw IllegalArgumentException("Failed requirement.")
    }
}

private fun TeamCalendarFeed.readRecord(
    record: TeamCalendarPayload,
    calendarName: String,
    busyLabel: String,
): CalendarEvent {
    require(!unverified)
    // Only the busy role gets slots labelled busyLabel; every other role gets the full details.
    if (role != "busy") return detailEvent(record, calendarName)
    return when (record.formatVersion) {
        2 -> decodeTeamOriginalBusy(record, sourceId, calendarName, busyLabel)
        1 -> {
            val fields = CollectionFields.decode(record.plaintext)
            // Without the overrides marker, the record is a single busy payload.
            if (fields.firstOrNull() != "team-calendar-busy-overrides-v1") {
            decodeBusyRecord(busyLabel, calendarName, record.id, record.plaintext)
            } else {
                require(kind == "team" && fields.size >= 3)
                val series = decodeBusyRecord(busyLabel, calendarName, record.id, fields[1])
                require(series.isLocalSeriesMaster())
                series.copy(
                    teamOccurrenceOverrides = fields.drop(2).map { payload ->
                        val (encoded, timeBuffers) = unwrapTimeBuffers(payload)
                        val override = CollectionFields.decode(encoded)
                        // Each override holds occurrence id, start, end and all-day flag, and may
                        // carry its own time buffers.
                        require(override.size == 4)
                        CalendarEvent(uid = "${series.uid}#${override[0]}",
                            calendarId = sourceId, title = busyLabel, description = "", location = "",
                            startEpochMillis = override[1].toLong(),
                            endEpochMillis = override[2].toLong(), timeZoneId = "UTC",
                            organizer = "",
                            attendees = emptyList(),
                            sequence = 0,
                            recurrenceId = override[0],
                            origin = CalendarEventOrigin.MORGA_LOCAL,
                            sourceName = calendarName,
                            allDay = override[3].toBooleanStrict(),
                            teamTimeBuffers = timeBuffers,
                        )
                    },
                ).also(CalendarEvent::validateTeamOverrides)
            }
        }
        else -> throw IllegalArgumentException("Failed requirement.")
    }
}

// Decodes a busy-only record: v1 single entries, v2 series, v3 series with exclusion dates.
private fun TeamCalendarFeed.decodeBusyRecord(
    busyLabel: String,
    calendarName: String,
    recordId: String,
    payload: String,
): CalendarEvent {
    val (plaintext, timeBuffers) = unwrapTimeBuffers(payload)
    val fields = CollectionFields.decode(plaintext)
    // v3 is the six v2 fields followed by 1 to 512 exclusion lines, so 7 to 518 fields.
    val hasExclusions = fields.size in 7..518 && fields[0] == "team-calendar-busy-v3"
    // Because && binds before ||, this is true for v3 or for a six-field v2.
    val series = hasExclusions || fields.size == 6 && fields[0] == "team-calendar-busy-v2"
    require(series || fields.size == 4 && fields[0] == "team-calendar-busy-v1")
    if (series) require(teamSeriesZone.matches(fields[4]) && teamSeriesRule.matches(fields[5]))
    val start = fields[1].toLong()
    val end = fields[2].toLong()
    // A zero-length slot is allowed here, although overrides must have a positive length.
    require(end >= start)
    val allDay = fields[3].toBooleanStrict()
    val exclusions = if (hasExclusions) {
        fields.drop(6).joinToString("\r\n").also {
            // Joining and splitting again must give back the same list, so blank or malformed
            // exclusion fields make this throw.
            require(teamSeriesExclusions(it, allDay) == fields.drop(6))
        }
    } else ""
    return CalendarEvent(
        uid = recordId,
        calendarId = sourceId,
        title = busyLabel,
        description = "",
        location = "",
        startEpochMillis = start,
        endEpochMillis = end,
        timeZoneId = if (series) fields[4] else "UTC",
        organizer = "",
        attendees = emptyList(),
        sequence = 0,
        recurrenceRule = if (series) fields[5] else null,
        origin = CalendarEventOrigin.MORGA_LOCAL,
        sourceName = calendarName,
        allDay = allDay,
        recurrenceProperties = exclusions,
        teamTimeBuffers = timeBuffers,
    )
}

// Resolves one concrete occurrence without exposing more than the requested entry.
fun TeamCalendarFeed.openedRecordEvent(
    record: TeamCalendarPayload,
    occurrenceId: String?,
    calendarName: String,
    busyLabel: String,
): CalendarEvent? {
    val stored = readRecord(record, calendarName, busyLabel)
    if (occurrenceId.isNullOrBlank()) {
        // Without an occurrence id, a busy-role viewer gets null for a series master; single
        // entries are returned.
        return stored.takeUnless { role == "busy" && stored.isLocalSeriesMaster() }
    }
    if (stored.recurrenceId == occurrenceId) return stored
    // An override takes precedence over expanding the series; singleOrNull also gives null if two
    // overrides share the id.
    stored.teamOccurrenceOverrides.singleOrNull { it.recurrenceId == occurrenceId }
        ?.let { return it.copy(organizer = stored.organizer) }
    if (!stored.isLocalSeriesMaster() || stored.cancellation != null) return null
    // A version 1 id must match the exclusion shape before the series is expanded.
    if (record.formatVersion == 1 && !stored.occurrenceIdIsValid(occurrenceId)) return null
    // Expands only within the window around that occurrence's own start and picks it out; the
    // result is null if the rule never produces this id.
    val anchor = calendarRecurrenceStart(occurrenceId, stored.timeZoneId) ?: return null
    val range = calendarOccurrenceWindow(anchor)
    return expandLocalSeries(stored.copy(teamOccurrenceOverrides = emptyList()),
        emptyList(), range.first, range.last,
    )
        .singleOrNull { it.recurrenceId == occurrenceId }
}

fun TeamCalendarFeed.eventsInRange(
    from: Long, to: Long, calendarName: String, busyLabel: String, includeTimeBuffers: Boolean = false,
): List<CalendarEvent> {
    // An unverified feed or an empty or inverted range yields nothing.
    if (unverified || from >= to) return emptyList()
    // Each record becomes its master plus its overrides, and each override carries the master's
    // organizer.
    val stored = records.flatMap { record ->
        val series = readRecord(record, calendarName, busyLabel)
        (listOf(series.copy(teamOccurrenceOverrides = emptyList())) +
            series.teamOccurrenceOverrides.map { it.copy(organizer = series.organizer) })
            .map { it.copy(sourceName = calendarName) }
    }
    // Overrides grouped by base uid are passed as exceptions when their master is expanded, so
    // expansion does not produce those occurrences a second time.
    val overridesByBase = stored.filterNot { it.recurrenceId.isNullOrBlank() }.groupBy(::calendarBaseUid)
    // The largest after-buffer, in milliseconds, moves the expansion start earlier, so an
    // occurrence that ends before from can still have its padding in range; for example, 30
    // minutes gives 1_800_000.
    val paddedRange = if (includeTimeBuffers && role != "owner") stored.maxOfOrNull {
            it.teamTimeBuffers?.afterMinutes ?: shareTimeBuffers.afterMinutes
        }?.times(60_000L) ?: 0L else 0L
    // The largest before-buffer likewise moves the expansion end later, to catch occurrences that
    // start after to but whose padding begins earlier.
    val paddedRangeAfter = if (includeTimeBuffers && role != "owner") stored.maxOfOrNull {
            it.teamTimeBuffers?.beforeMinutes ?: shareTimeBuffers.beforeMinutes
        }?.times(60_000L) ?: 0L else 0L
    // These are computed only when an all-day event is checked and are compared as UTC day values.
    val firstLocalDay by lazy { calendarDayInUtc(from, "") }
    val lastLocalDayExclusive by lazy { calendarDayInUtc(to - 1, "") }
    return stored.flatMap { event ->
        if (event.isLocalSeriesMaster() && event.cancellation == null) {
            val exceptions = overridesByBase[event.uid].orEmpty().mapNotNull(CalendarEvent::recurrenceId)
            // maxOf and minOf keep the widened bounds from overflowing past Long.MIN_VALUE or
            // Long.MAX_VALUE.
            expandLocalSeries(event,
                exceptions,
                // Widened by the largest buffers so that padded occurrences are still found.
                maxOf(from, Long.MIN_VALUE + paddedRange) - paddedRange,
                minOf(to, Long.MAX_VALUE - paddedRangeAfter) + paddedRangeAfter,
            )
        } else listOf(event)
    }.filter { event ->
            val interval = if (includeTimeBuffers && role != "owner") calendarDisplayInterval(event) else
                CalendarDisplayInterval(event.startEpochMillis, event.endEpochMillis)
            // All-day events match by day overlap, and an empty one counts its start day. Timed
            // events use half-open overlap, but a zero-length event exactly at from is kept.
            if (event.allDay) {
                calendarDayInUtc(interval.startEpochMillis, event.timeZoneId) <= lastLocalDayExclusive &&
                    calendarDayInUtc(
                        if (interval.endEpochMillis > interval.startEpochMillis) interval.endEpochMillis - 1
                        else interval.startEpochMillis,
                        event.timeZoneId,
                    ) >= firstLocalDay
            } else (interval.endEpochMillis > from || interval.startEpochMillis == from) &&
                interval.startEpochMillis < to
        }
}

// Owners see the plain interval; other roles see it padded by the time buffers.
fun TeamCalendarFeed.calendarDisplayInterval(event: CalendarEvent): CalendarDisplayInterval =
    if (role != "owner" && event.cancellation == null)
        (event.teamTimeBuffers ?: CalendarEventTimeBuffers()).displayInterval(event, shareTimeBuffers)
    else CalendarDisplayInterval(event.startEpochMillis, event.endEpochMillis)

/**
 * Only verified team feeds with full details that the selection makes visible are used; the busy
 * label is empty because busy roles are filtered out.
 */
fun teamCalendarReminderEvents(
    calendars: List<TeamCalendarFeed>,
    selectedIds: Set<String>,
    from: Long,
    to: Long,
): List<CalendarEvent> = calendars
    .filter { it.kind == "team" && !it.unverified && it.role != "busy" && it.isVisible(selectedIds) }
    .flatMap { it.eventsInRange(from, to, it.name, busyLabel = "") }

private fun TeamCalendarFeed.decodeDetailEvent(record: TeamCalendarPayload, calendarName: String, payload: String): CalendarEvent {
    val (unwrapped, timeBuffers) = unwrapTimeBuffers(payload)
    val prefix = CollectionFields.encode("team-calendar-attachment-refs-v1")
    // An attachment-refs envelope holds the marker, the encoded record, and then one reference per
    // attachment, so it has two more fields than there are attachments.
    val references = if (!unwrapped.startsWith(prefix)) emptyList() else {
        require(kind == "team")
        CollectionFields.decode(unwrapped).also { require(it.size >= 3) }
    }
    val stored = CalendarEventStoreCodec.decodeRecord(references.getOrNull(1) ?: unwrapped, record.revision, false)
    // The decoded record must name this record and this feed, so a payload placed under another
    // record or feed is refused.
    require(stored.recordId == record.id && stored.sourceId == id && stored.event.calendarId == id)
    require(references.isEmpty() || references.size == stored.event.attachments.size + 2)
    // Each attachment has a two-field team file reference following the encoded record.
    val attachments = if (references.isEmpty()) stored.event.attachments else
        stored.event.attachments.mapIndexed { index, attachment ->
            val attachmentReference = CollectionFields.decode(references[index + 2])
            require(attachmentReference.size == 2)
            attachment.copy(teamFile = TeamCalendarFileReference(
                attachmentReference[0],
                attachmentReference[1],
            ))
        }.also(::validateTeamCalendarAttachments)
    val storedEvent = stored.event
    // Reminders are kept only for team feeds, and the revision becomes the etag that the series
    // edit checks compare.
    return storedEvent.copy(
        calendarId = sourceId,
        origin = CalendarEventOrigin.MORGA_LOCAL,
        sourceName = calendarName,
        reminderMinutes = if (kind == "team") storedEvent.reminderMinutes else null,
        attachments = attachments,
        resourceId = record.id,
        etag = record.revision.toString(),
        teamTimeBuffers = timeBuffers,
    )
}

/**
 * Returns the busy payload first and the details payload second. Busy is v1 for single events, v2
 * for series without exclusions and v3 for series with exclusions appended. With overrides, both
 * payloads are wrapped in envelopes in the order readRecord and detailEvent unwrap them.
 */
fun encodeTeamCalendarEvent(calendarId: String, recordId: String, event: CalendarEvent): Pair<String, String> {
    require(event.canWriteTeamEvent() && event.endEpochMillis >= event.startEpochMillis)
    val item = event.canonicalTeamEvent()
    val start = item.startEpochMillis.toString()
    val end = item.endEpochMillis.toString()
    val allDay = item.allDay.toString()
    val rule = item.recurrenceRule.orEmpty()
    val busy = when {
        rule.isBlank() -> CollectionFields.encode("team-calendar-busy-v1", start, end, allDay)
        else -> {
            // Series time zones must match teamSeriesZone, so decodeBusyRecord can accept them
            // again.
            require(item.timeZoneId.matches(teamSeriesZone))
            val exclusions = teamSeriesExclusions(item.recurrenceProperties, item.allDay)
            if (exclusions.isEmpty()) {
                CollectionFields.encode("team-calendar-busy-v2", start, end, allDay, item.timeZoneId, rule)
            } else {
                CollectionFields.encode("team-calendar-busy-v3", start, end, allDay, item.timeZoneId, rule,
                    *exclusions.toTypedArray())
            }
        }
    }
    val details = encodeTeamDetails(recordId, calendarId, item)
    val overrides = item.teamOccurrenceOverrides.map { it.canonicalTeamEvent() }
    // The buffers wrap the series busy payload, which becomes field 1 of the overrides envelope,
    // where readRecord unwraps them.
    val busyEnvelope = encodeTimeBuffers(busy, item.teamTimeBuffers)
    if (overrides.isEmpty()) return busyEnvelope to details
    val busyValue = CollectionFields.encode(
        TEAM_BUSY_OVERRIDES_RECORD,
        busyEnvelope,
        *overrides.map { override ->
            val payload = CollectionFields.encode(
                requireNotNull(override.recurrenceId),
                override.startEpochMillis.toString(),
                override.endEpochMillis.toString(),
                override.allDay.toString(),
            )
            encodeTimeBuffers(payload, override.teamTimeBuffers)
        }.toTypedArray(),
    )
    return busyValue to CollectionFields.encode(
        TEAM_DETAILS_OVERRIDES_RECORD,
        details,
        *overrides.map { encodeTeamDetails(recordId, calendarId, it) }.toTypedArray(),
    )
}

// All-day entries are stored as whole UTC days; timed series without a zone fall back to UTC.
private fun CalendarEvent.canonicalTeamEvent(): CalendarEvent =
    if (allDay) {
        // All-day times become UTC day boundaries: start is the UTC day of the start, and end is
        // one day after the day of the last included instant.
        copy(
            startEpochMillis = calendarDayInUtc(startEpochMillis, timeZoneId),
            endEpochMillis = calendarDayInUtc(lastIncludedMillis(), timeZoneId) + MILLIS_PER_UTC_DAY,
            timeZoneId = "UTC",
        )
    } else if (!recurrenceRule.isNullOrBlank() && timeZoneId.isBlank()) {
        copy(timeZoneId = "UTC")
    } else this

private fun encodeTeamDetails(recordId: String, calendarId: String, item: CalendarEvent): String {
    // resourceId and etag are cleared before encoding; decodeDetailEvent restores them from the
    // record id and revision.
    val encoded = CalendarEventStoreCodec.encodeRecord(
        StoredCalendarEvent(
            recordId,
            calendarId,
            item.copy(
                calendarId = calendarId,
                origin = CalendarEventOrigin.MORGA_LOCAL,
                resourceId = "",
                etag = "",
            ),
        ),
    )
    // Without attachments, only the buffers wrapper is added.
    if (item.attachments.isEmpty()) return encodeTimeBuffers(encoded, item.teamTimeBuffers)
    // Only team file references are stored; inline attachment data is rejected.
    val references = item.attachments.map { attachment ->
        val reference = requireNotNull(attachment.teamFile)
        require(attachment.base64Data.isEmpty())
        CollectionFields.encode(reference.id, reference.key)
    }
    return encodeTimeBuffers(
        CollectionFields.encode("team-calendar-attachment-refs-v1", encoded, *references.toTypedArray()),
        item.teamTimeBuffers,
    )
}

const val TEAM_CALENDAR_PREFIX = "team-calendar:"
/**
 * Adding this to the last day in canonicalTeamEvent makes the stored end exclusive.
 */
private const val MILLIS_PER_UTC_DAY = 86_400_000L
private const val TEAM_RECORD_ID = "[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}"
private const val TEAM_DETAILS_OVERRIDES_RECORD = "team-calendar-details-overrides-v1"
private const val TEAM_BUSY_OVERRIDES_RECORD = "team-calendar-busy-overrides-v1"
