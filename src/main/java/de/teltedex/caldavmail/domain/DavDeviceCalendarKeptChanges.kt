/*
 * Captures, compares and checks kept calendar frames for one CalDAV resource bound to a device
 * calendar. A frame holds an event row's values plus its attendee, reminder and extended-property
 * child rows. Frames come from the local inventory, from a native baseline or from a remote
 * projection, and each is keyed by entity key. review and projection gate the work by throwing
 * through unavailable when phase, identity or master membership does not hold.
 * captureDavCalendarKeptFrames then maps each local row to a key, including native occurrences
 * that have no mapping. The comparison functions group fields into units such as time or
 * participants, and treat date fields as equal after normalizing them against allDay and
 * eventTimezone.
 */
package de.teltedex.caldavmail.domain

/**
 * Returns one frame per mapped event that still has a current row, then adds a frame for every
 * unmapped native row. That row's key is taken from the accepted snapshot or derived from the
 * master. Throws native_parent_missing when the master row is gone, unless allowAbsentMaster is
 * set and there are no unmapped rows; in that case the mapped frames are returned as they are.
 */
internal fun captureDavCalendarKeptFrames(
    binding: DavDeviceBinding,
    review: DavDeviceCalendarLocalReview,
    inventory: DavDeviceCalendarInventory,
    accepted: DavDeviceCalendarKeptSnapshot? = null,
    allowAbsentMaster: Boolean = false
): Map<String, DavDeviceCalendarKeptFrame> {
    // Indexed by row id so each current or unmapped row can be looked up; getValue throws if a
    // reviewed id is absent from the inventory.
    val rows = inventory.events.associateBy { it.id }
    val result = review.events
        .mapNotNull { mapped ->
            mapped.current?.let {
                mapped.mapping.entityKey to davCalendarKeptFrame(inventory, rows.getValue(it.id))
            }
        }
        .toMap()
        .toMutableMap()
    // single requires exactly one reviewed event whose baseline has no original_id, the master;
    // zero or several throw.
    val parent = review.events.single {
        it.baseline.event["original_id"].isNullOrEmpty()
    }.current
    if (parent == null) {
        if (!allowAbsentMaster || review.unmappedRows.isNotEmpty()) {
            unavailable("native_parent_missing")
        }
        return result
    }
    // Members of the previously accepted snapshot; empty when none was passed, so every unmapped
    // row then takes the derived-key path.
    val retained = accepted?.let { davCalendarKeptMembers(binding, it) }.orEmpty()
    // Resolved lazily, only when an unknown native occurrence has to be proven.
    var nativeOriginal: CalendarOriginalDocument? = null
    review.unmappedRows.forEach { occurrence ->
        val retainedMember = retained.entries.singleOrNull {
            it.value.providerId == occurrence.id.toString()
        }
        val key = if (retainedMember != null) {
            val accepted = requireNotNull(retainedMember.value.accepted)
            // A row reused under a retained key must still carry the same native identity values
            // it had when accepted, otherwise the key could point at a different occurrence.
            if (davCalendarNativeIdentityFields.any {
                    occurrence.get(it) != accepted.values[it]
                }
            ) {
                unavailable("native_identity")
            }
            retainedMember.key
        } else {
            // Only a key that neither a mapped event nor the accepted snapshot already knows has
            // to be proven against the master's recurrence; the recurrence document is built on
            // first need and reused for later rows.
            davCalendarNativeOccurrenceKey(parent, occurrence).also { key ->
                if (
                    review.events.none { it.mapping.entityKey == key } &&
                    !retained.containsKey(key)
                ) {
                    proveDavCalendarKeptNativeOccurrence(
                        nativeOriginal
                            ?: davCalendarKeptNativeRecurrence(parent, review.original)
                                .also { nativeOriginal = it },
                        occurrence
                    )
                }
            }
        }
        // A key may already hold a frame only if that frame is marked deleted, so an unmapped row
        // can replace a deleted mapped event but never a live one; an existing frame with deleted
        // = 1 passes, while deleted = 0 throws membership.
        if (result.containsKey(key) && result.getValue(key).values["deleted"] != "1") {
            unavailable("membership")
        }
        // The same row appearing twice under one key also throws; after this the frame is written,
        // overwriting any deleted one.
        if (result[key]?.values?.get("_id") == occurrence.id.toString()) {
            unavailable("membership")
        }
        result[key] = davCalendarKeptFrame(inventory, rows.getValue(occurrence.id))
    }
    return result
}

/**
 * Builds a frame from live inventory: the row's values plus every attendee, reminder and
 * extended-property row whose event_id equals this row's id, each stripped of _id and event_id so
 * frames from different rows compare by content.
 */
internal fun davCalendarKeptFrame(
    inventory: DavDeviceCalendarInventory,
    row: DavDeviceCalendarRow
): DavDeviceCalendarKeptFrame {
    // Child rows belonging to this event, without their own row and parent ids.
    fun children(rows: List<DavDeviceCalendarRow>): List<Map<String, String?>> = rows
        .filter { it.get("event_id") == row.id.toString() }
        .map { (it.values - setOf("_id", "event_id")).toMap() }
    return DavDeviceCalendarKeptFrame(
        values = row.values.toMap(),
        attendees = children(inventory.attendees),
        reminders = children(inventory.reminders),
        properties = children(inventory.extendedProperties)
    )
}

/**
 * Same frame shape from a stored baseline, whose child lists already belong to the event, so they
 * are only stripped of _id and event_id, not filtered.
 */
internal fun davCalendarKeptFrame(before: DavDeviceCalendarNativeBaseline): DavDeviceCalendarKeptFrame {
    fun children(rows: List<DavDeviceCalendarRow>): List<Map<String, String?>> =
        rows.map { it.values - setOf("_id", "event_id") }
    return DavDeviceCalendarKeptFrame(
        values = before.event.values,
        attendees = children(before.attendees),
        reminders = children(before.reminders),
        properties = children(before.properties)
    )
}

/**
 * Each attendee map gets attendeeIdentity and attendeeIdNamespace set to null unless the row
 * already has them, because the right-hand map wins on the plus.
 */
internal fun davCalendarKeptProviderAttendees(
    rows: List<Map<String, String?>>
): List<Map<String, String?>> = rows.map {
    mapOf(
        "attendeeIdentity" to null,
        "attendeeIdNamespace" to null
    ) + it
}

internal fun davCalendarKeptRemoteFrames(
    binding: DavDeviceBinding,
    inventory: DavDeviceCalendarInventory,
    projection: DavDeviceCalendarProjection
): Map<String, DavDeviceCalendarKeptFrame> = davCalendarKeptRemoteFrames(
    binding,
    inventory,
    projection.events
)

/**
 * Builds frames from projected remote events using the owner of the configured calendar setup,
 * keyed by entity key; remote frames carry no extended properties, and a repeated entity key keeps
 * the last event.
 */
internal fun davCalendarKeptRemoteFrames(
    binding: DavDeviceBinding,
    inventory: DavDeviceCalendarInventory,
    events: List<DavDeviceProjectedCalendarEvent>
): Map<String, DavDeviceCalendarKeptFrame> {
    val setup = davCalendarConfiguredSetup(binding, inventory.calendar)
    val owner = setup.owner(binding)
    return events.associate { projected ->
        val entityKey = projected.entityKey
        entityKey to DavDeviceCalendarKeptFrame(
            values = davCalendarNativeValues(projected, owner).toMap(),
            attendees = davCalendarNativeAttendees(projected, owner).map { it.toMap() },
            reminders = projected.reminders.map { it.toMap() },
            properties = emptyList()
        )
    }
}

/**
 * Maps a field to the unit it is compared and reported in, for example dtstart to time and
 * hasAlarm to reminders; an unlisted field such as title is its own unit.
 */
internal fun davCalendarKeptUnit(field: String): String = when (field) {
    in timeFields -> "time"
    in recurrenceFields -> "recurrence"
    in participantFields, "hasAttendeeData" -> "participants"
    "hasAlarm" -> "reminders"
    "hasExtendedProperties" -> "properties"
    else -> field
}

/**
 * Inverse of davCalendarKeptUnit, returning the fields of a unit, including the child-list names
 * attendees, reminders and properties.
 */
internal fun davCalendarKeptUnitFields(group: String): Set<String> = when (group) {
    "time" -> timeFields
    "recurrence" -> recurrenceFields
    "participants" -> participantFields + "hasAttendeeData"
    "reminders" -> setOf("reminders", "hasAlarm")
    "properties" -> setOf("properties", "hasExtendedProperties")
    else -> setOf(group)
}

// Order-independent signature of child rows; attendee e-mails compare case-insensitively.
private fun childSignature(rows: List<Map<String, String?>>): List<String> =
    rows.map { row ->
        encodeDavCalendarValues(
            row.mapValues { (key, value) ->
                if (key == "attendeeEmail") value?.lowercase() else value
            }
        )
    }.sorted()

/**
 * True when every non-ignored field of the unit, taken from either frame, is equivalent and, for
 * participants, reminders and properties, the sorted child signatures match; since signatures are
 * lists, a duplicated child row counts as a difference.
 */
internal fun davCalendarKeptUnitEquivalent(
    group: String,
    first: DavDeviceCalendarKeptFrame,
    second: DavDeviceCalendarKeptFrame
): Boolean {
    val fields = (first.values.keys + second.values.keys).filter {
        it !in ignoredFields && davCalendarKeptUnit(it) == group
    }
    if (fields.any { !davCalendarKeptFieldEquivalent(it, first, second) }) {
        return false
    }
    return when (group) {
        "participants" -> childSignature(first.attendees) == childSignature(second.attendees)
        "reminders" -> childSignature(first.reminders) == childSignature(second.reminders)
        "properties" -> childSignature(first.properties) == childSignature(second.properties)
        else -> true
    }
}

/**
 * Fast path: equal raw values and, for date fields, also equal allDay and eventTimezone, since the
 * same stored number can mean another moment once those change. Otherwise both values are
 * normalized and compared by the native value rules.
 */
internal fun davCalendarKeptFieldEquivalent(
    field: String,
    first: DavDeviceCalendarKeptFrame,
    second: DavDeviceCalendarKeptFrame
): Boolean {
    if (
        first.values[field] == second.values[field] &&
        (
            field !in davCalendarNativeDateFields ||
                first.values["allDay"] == second.values["allDay"] &&
                first.values["eventTimezone"] == second.values["eventTimezone"]
        )
    ) {
        return true
    }
    return davCalendarNativeValueEquivalent(
        field,
        davCalendarKeptComparableValue(field, first),
        davCalendarKeptComparableValue(field, second)
    )
}

/**
 * Date fields are normalized with the frame's own allDay flag and time zone; other fields, null or
 * empty values, and values the normalizer rejects are returned unchanged.
 */
internal fun davCalendarKeptComparableValue(
    field: String,
    frame: DavDeviceCalendarKeptFrame
): String? {
    val value = frame.values[field]
    if (field !in davCalendarNativeDateFields || value.isNullOrEmpty()) {
        return value
    }
    return try {
        normalizeDavCalendarCreationDates(
            value,
            frame.values["allDay"] == "1",
            frame.values["eventTimezone"].orEmpty()
        )
    } catch (_: Exception) {
        value
    }
}

/**
 * True when a date field kept its raw value while allDay or eventTimezone changed, for example the
 * same dtstart with eventTimezone going from UTC to Europe/Berlin; a missing frame gives false.
 */
internal fun davCalendarKeptImplicitDateChange(
    field: String,
    before: DavDeviceCalendarKeptFrame?,
    after: DavDeviceCalendarKeptFrame?
): Boolean =
    field in davCalendarNativeDateFields &&
        before != null &&
        after != null &&
        before.values[field] == after.values[field] &&
        (
            before.values["allDay"] != after.values["allDay"] ||
                before.values["eventTimezone"] != after.values["eventTimezone"]
        )

/**
 * Lists changed value fields in key order first, then attendees, reminders and properties for
 * child lists whose signatures differ; the linked set keeps that order for callers.
 */
internal fun davCalendarKeptChangedFields(
    before: DavDeviceCalendarKeptFrame,
    after: DavDeviceCalendarKeptFrame
): Set<String> {
    val result = linkedSetOf<String>()
    (before.values.keys + after.values.keys)
        .filterNot(ignoredFields::contains)
        .forEach { field ->
            if (!davCalendarKeptFieldEquivalent(field, before, after)) {
                result += field
            }
        }
    if (childSignature(before.attendees) != childSignature(after.attendees)) {
        result += "attendees"
    }
    if (childSignature(before.reminders) != childSignature(after.reminders)) {
        result += "reminders"
    }
    if (childSignature(before.properties) != childSignature(after.properties)) {
        result += "properties"
    }
    return result
}

/**
 * Row and sync bookkeeping columns, including sync_data1 to sync_data10, left out of change
 * detection and unit comparison.
 */
private val ignoredFields = setOf(
    "_id",
    "calendar_id",
    "_sync_id",
    "uid2445",
    "original_id",
    "original_sync_id",
    "originalInstanceTime",
    "originalAllDay",
    "dirty",
    "deleted",
    "lastSynced"
) + (1..10).map { "sync_data$it" }

private val timeFields = setOf(
    "dtstart", "dtend", "duration", "allDay", "eventTimezone", "eventEndTimezone"
)

private val recurrenceFields = setOf("rrule", "rdate", "exrule", "exdate")

private val participantFields = setOf(
    "organizer",
    "isOrganizer",
    "selfAttendeeStatus",
    "attendees"
)

// A master event with only an rdate gets a single-occurrence rrule.
internal fun davCalendarRdateStartFrame(
    frame: DavDeviceCalendarKeptFrame
): DavDeviceCalendarKeptFrame {
    // An empty originalInstanceTime marks a master rather than an exception; in every other case
    // the frame is returned unchanged.
    if (
        frame.values["originalInstanceTime"].isNullOrEmpty() &&
        !frame.values["rdate"].isNullOrEmpty() &&
        frame.values["rrule"].isNullOrEmpty()
    ) {
        return DavDeviceCalendarKeptFrame(
            values = frame.values + ("rrule" to "FREQ=DAILY;COUNT=1"),
            attendees = frame.attendees,
            reminders = frame.reminders,
            properties = frame.properties
        )
    }
    return frame
}

/**
 * Every check in this file reports failure by throwing DavDeviceCalendarKeptChangesUnavailable
 * with a short code.
 */
internal fun unavailable(code: String): Nothing {
    throw DavDeviceCalendarKeptChangesUnavailable(code)
}

internal fun mappingSignature(
    binding: DavDeviceBinding,
    resourceId: String
): String = davCalendarKeptMappingSignature(binding, resourceId)

/**
 * Refuses unless the binding is ACTIVE and its initial seed is complete, then reviews the resource
 * and rejects a deleted master. retainedEchoIds defaults to those of the keep whose snapshot
 * matches resourceId, and is empty when none or several match.
 */
internal suspend fun review(
    binding: DavDeviceBinding,
    inventory: DavDeviceCalendarInventory,
    resourceId: String,
    originals: CalendarOriginalDocuments,
    retainedEchoIds: List<String> = binding.calendarKeeps
        .singleOrNull { it.snapshot.resourceId == resourceId }
        ?.retainedEchoIds
        .orEmpty()
): DavDeviceCalendarLocalReview {
    if (
        binding.phase != DavDevicePhase.ACTIVE ||
        !binding.initialSeedComplete
    ) {
        unavailable("phase")
    }
    val review = reviewDavDeviceCalendarLocalResource(
        binding,
        resourceId,
        davCalendarKeepReviewInventory(binding, resourceId, inventory),
        originals,
        retainedEchoIds.toSet()
    )
    val current = review.events.single { it.baseline.event["original_id"].isNullOrEmpty() }
    if (current.deleted) {
        unavailable("membership")
    }
    return review
}

/**
 * Checks that the reference names the same original and interpretation time zone as the review,
 * then prepares the remote projection and validates calendar capabilities. It also requires the
 * projected master, the event with no originalStart, to carry the same entity key as the reviewed
 * master.
 */
internal suspend fun projection(
    binding: DavDeviceBinding,
    inventory: DavDeviceCalendarInventory,
    resource: CalDavResource,
    reference: CalendarOriginalReference,
    originals: CalendarOriginalDocuments,
    review: DavDeviceCalendarLocalReview,
    participants: Set<String>,
    schemaVersion: Int = 2
): DavDeviceCalendarProjection {
    davDeviceCalendarMemberIdentity(binding.source.collectionId, resource.href)
    if (
        reference.id != review.original.id ||
        reference.interpretationTimeZone != review.original.interpretationTimeZone
    ) {
        unavailable("original_identity")
    }
    val projection = prepareDavDeviceCalendarProjection(
        resource,
        originals,
        reference,
        participants,
        schemaVersion
    )
    validateDavCalendarCapabilities(binding, inventory.calendar, projection)
    review.events.single { it.baseline.event["original_id"].isNullOrEmpty() }
        .let { current ->
            val projected = projection.events.single { it.originalStart == null }
            if (projected.entityKey != current.mapping.entityKey) {
                unavailable("membership")
            }
        }
    return projection
}

/**
 * Participant addresses of the confirmed source for the reviewed original and expected remote
 * version; requireNotNull throws IllegalArgumentException when no confirmed source is found.
 */
internal fun davCalendarKeptParticipants(
    binding: DavDeviceBinding,
    review: DavDeviceCalendarLocalReview
): Set<String> = requireNotNull(
    davCalendarConfirmedSource(
        binding,
        review.resourceId,
        review.original,
        review.expectedRemoteVersion
    )
).participantAddresses.toSet()
