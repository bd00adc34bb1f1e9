/*
 * Decides whether a local change to a device calendar event is nothing more than the owner
 * answering an invitation, and turns it into a DavCalendarParticipationEdit or throws
 * DavDeviceCalendarOriginalUpdateUnsupported("participation"). Four entry points (native baseline,
 * kept snapshot frame, given kept frame, recurring occurrence) each bring their "before" values
 * into the same shape and pass them to participationChange, which does the shared checks.
 * davCalendarParticipationTarget then writes an accepted edit into a kept frame.
 * confirmedDavCalendarParticipationRows copies the status read back from a projected event into
 * the rows that were sent.
 */
package de.teltedex.caldavmail.domain

/**
 * Attendee columns that the projection compares; the occurrence path drops every other attendee
 * column before comparing.
 */
internal val davCalendarProjectedAttendeeFields =
    setOf(
        "attendeeName",
        "attendeeEmail",
        "attendeeRelationship",
        "attendeeType",
        "attendeeStatus",
    )

/**
 * Returns null when no attendee and no self status changed, unlike the kept and source variants,
 * which throw in that case.
 */
internal fun prepareDavCalendarParticipationEdit(
    before: DavDeviceCalendarNativeBaseline,
    current: DavDeviceCalendarRow,
    currentAttendees: List<DavDeviceCalendarRow>,
    ownerAddress: String,
    participantAddresses: Set<String>,
): DavCalendarParticipationEdit? {
    fun unsupported(): Nothing = throw DavDeviceCalendarOriginalUpdateUnsupported("participation")
    if (before.event.id != current.id || before.event["calendar_id"] != current["calendar_id"]) unsupported()
    // associateBy keeps only the last row for a repeated id, so the size checks below reject
    // duplicate attendee ids.
    val previousAttendees = before.attendees.associateBy { it.id }
    val currentById = currentAttendees.associateBy { it.id }
    if (
        previousAttendees.size != before.attendees.size ||
            currentById.size != currentAttendees.size ||
            previousAttendees.keys != currentById.keys
    ) {
        unsupported()
    }

    // Attendee rows matched by id may differ only in their status.
    val sameReferences =
        previousAttendees.keys.all { id ->
            previousAttendees.getValue(id).values - "attendeeStatus" ==
                currentById.getValue(id).values - "attendeeStatus"
        }
    if (!sameReferences) unsupported()

    // _id and event_id are removed from the baseline rows because participationChange compares the
    // current rows without those columns too.
    return participationChange(
        before.event.values,
        before.attendees.map { it.values - setOf("_id", "event_id") },
        current,
        currentAttendees,
        ownerAddress,
        participantAddresses,
    )
}

internal fun prepareDavCalendarKeptParticipationEdit(
    binding: DavDeviceBinding,
    request: DavDeviceCalendarKeptRequest,
    key: String,
    inventory: DavDeviceCalendarInventory,
    providerId: String?,
): DavCalendarParticipationEdit {
    fun unsupported(): Nothing = throw DavDeviceCalendarOriginalUpdateUnsupported("participation")
    // A missing frame for the key, or a frame that cannot be decoded, ends in unsupported()
    // through the elvis operator.
    val source = request.snapshot.localFrames[key]?.let { decodeDavCalendarKeptFrame(it) } ?: unsupported()
    // A null providerId matches no event because the string from toString() never equals null;
    // more than one match also throws.
    val current = inventory.events.singleOrNull { it.id.toString() == providerId } ?: unsupported()
    if (
        source.values["deleted"] != "0" ||
            source.values["_id"] != current.id.toString() ||
            source.values["calendar_id"] != current["calendar_id"]
    ) {
        unsupported()
    }
    val edit =
        participationChange(
            source.values,
            source.attendees,
            current,
            inventory.attendees.filter { it["event_id"] == providerId },
            davCalendarConfiguredSetup(binding, inventory.calendar).owner(binding),
            request.snapshot.participants,
        ) ?: unsupported()
    return edit
}

internal fun prepareDavCalendarSourceParticipationEdit(
    source: DavDeviceCalendarKeptFrame,
    current: DavDeviceCalendarRow,
    currentAttendees: List<DavDeviceCalendarRow>,
    ownerAddress: String,
    participantAddresses: Set<String>,
): DavCalendarParticipationEdit {
    return participationChange(
        source.values,
        source.attendees,
        current,
        currentAttendees,
        ownerAddress,
        participantAddresses,
    ) ?: throw DavDeviceCalendarOriginalUpdateUnsupported("participation")
}

internal fun prepareDavCalendarOccurrenceParticipationEdit(
    master: DavDeviceCalendarRow,
    source: DavDeviceProjectedCalendarEvent,
    current: DavDeviceCalendarRow,
    currentAttendees: List<DavDeviceCalendarRow>,
    ownerAddress: String,
    participantAddresses: Set<String>,
): DavCalendarParticipationEdit? {
    if (source.originalStart == null || davCalendarNativeOccurrenceKey(master, current) != source.entityKey) {
        throw DavDeviceCalendarOriginalUpdateUnsupported("participation")
    }
    // Only the projected attendee columns take part in the comparison.
    val projectedRows =
        currentAttendees.map { row ->
            DavDeviceCalendarRow.of(
                row.values.filterKeys { it in davCalendarProjectedAttendeeFields || it in setOf("_id", "event_id") },
            )
        }
    return participationChange(
        davCalendarNativeValues(source, ownerAddress),
        davCalendarNativeAttendees(source, ownerAddress),
        current,
        projectedRows,
        ownerAddress,
        participantAddresses,
    )
}

private fun participationChange(
    before: Map<String, String?>,
    beforeAttendees: List<Map<String, String?>>,
    current: DavDeviceCalendarRow,
    currentAttendees: List<DavDeviceCalendarRow>,
    ownerAddress: String,
    participantAddresses: Set<String>,
): DavCalendarParticipationEdit? {
    fun unsupported(): Nothing = throw DavDeviceCalendarOriginalUpdateUnsupported("participation")
    fun key(values: Map<String, String?>) =
        values["attendeeEmail"]?.trim()?.takeIf(String::isNotEmpty)?.lowercase() ?: unsupported()
    // Only a live row passes, with lastSynced "0" and dirty "0" or "1".
    if (
        current["deleted"] != "0" || current["lastSynced"] != "0" ||
            current["dirty"] !in setOf("0", "1")
    ) {
        unsupported()
    }
    if (currentAttendees.any { it["event_id"] != current.id.toString() }) unsupported()
    val old = beforeAttendees.associateBy { key(it) }
    val now =
        currentAttendees.associate { key(it.values) to (it.values - setOf("_id", "event_id")) }
    // A smaller map than its list means two attendees share an email key; the set of key emails
    // must also be the same before and after.
    if (old.size != beforeAttendees.size || now.size != currentAttendees.size || old.keys != now.keys) {
        unsupported()
    }
    val changed = old.keys.filter { old.getValue(it) != now.getValue(it) }
    val selfStatusChanged =
        before["selfAttendeeStatus"] != current["selfAttendeeStatus"]
    if (changed.isEmpty() && !selfStatusChanged) return null
    // The owner is trimmed but not lowercased, so the map lookups below lowercase it themselves.
    val owner = ownerAddress.trim()
    // Only an invited participant who is not the organizer may answer.
    if (
        owner.isEmpty() ||
            participantAddresses.none { it.equals(owner, ignoreCase = true) } ||
            before["isOrganizer"] != "0" ||
            current["isOrganizer"] != "0" ||
            before["organizer"].isNullOrBlank() ||
            before["organizer"] != current["organizer"] ||
            participantAddresses.any { it.equals(before["organizer"], ignoreCase = true) }
    ) {
        unsupported()
    }
    val originalOwn = old[owner.lowercase()] ?: unsupported()
    val updatedOwn = currentAttendees.singleOrNull { it["attendeeEmail"].equals(owner, ignoreCase = true) } ?: unsupported()
    // The change must touch exactly one attendee, the owner, and only their status;
    // selfAttendeeStatus must equal the owner's attendee status both before and after.
    if (
        changed != listOf(owner.lowercase()) ||
            originalOwn - "attendeeStatus" !=
                updatedOwn.values - setOf("_id", "event_id", "attendeeStatus") ||
            before["selfAttendeeStatus"] != originalOwn["attendeeStatus"] ||
            current["selfAttendeeStatus"] != updatedOwn["attendeeStatus"]
    ) {
        unsupported()
    }
    val status = updatedOwn["attendeeStatus"] ?: unsupported()
    // The status must parse as an integer that maps to an answer, and that answer must map back to
    // the same text, so only the canonical form of a status passes.
    val answer = androidCalendarInvitationAnswer(status.toIntOrNull() ?: unsupported()) ?: unsupported()
    if (androidCalendarAttendeeStatus(answer).toString() != status) unsupported()
    return DavCalendarParticipationEdit(
        checkNotNull(updatedOwn["attendeeEmail"]),
        answer,
        updatedOwn.id,
        status,
    )
}

/**
 * Rebuilds the kept frame with the owner's new native status, after checking that the frame still
 * shows a foreign organizer and exactly one attendee row for the participant.
 */
internal fun davCalendarParticipationTarget(
    source: DavDeviceCalendarKeptFrame,
    edit: DavCalendarParticipationEdit,
): DavDeviceCalendarKeptFrame {
    if (
        source.values["isOrganizer"] != "0" ||
            source.values["organizer"].isNullOrBlank() ||
            source.attendees.count { it["attendeeEmail"].equals(edit.participant, ignoreCase = true) } != 1
    ) {
        throw DavDeviceCalendarOriginalUpdateUnsupported("participation")
    }
    return DavDeviceCalendarKeptFrame(
        source.values + ("selfAttendeeStatus" to edit.nativeStatus),
        source.attendees.map {
            if (it["attendeeEmail"].equals(edit.participant, ignoreCase = true)) {
                it + ("attendeeStatus" to edit.nativeStatus)
            } else {
                it
            }
        },
        source.reminders,
        source.properties,
    )
}

/**
 * Reads the actor's status from the native attendees derived from the event; single() throws
 * unless exactly one of them matches the actor's email.
 */
internal fun confirmedDavCalendarParticipationRows(
    sent: List<DavDeviceCalendarRow>,
    event: DavDeviceProjectedCalendarEvent,
    actor: String,
): List<DavDeviceCalendarRow> {
    val status =
        davCalendarNativeAttendees(event, actor)
            .single { it["attendeeEmail"].equals(actor, ignoreCase = true) }
            .getValue("attendeeStatus")
    // Exactly one sent row may belong to the actor, so the map below changes only that row's
    // attendeeStatus and leaves every other row as it was sent.
    require(sent.count { it["attendeeEmail"].equals(actor, ignoreCase = true) } == 1)
    return sent.map { row ->
        if (row["attendeeEmail"].equals(actor, ignoreCase = true)) {
            DavDeviceCalendarRow.of(row.values + ("attendeeStatus" to status))
        } else {
            row
        }
    }
}
