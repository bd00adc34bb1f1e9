/*
 * Builds, checks and emits inserts of kept calendar events into the Android calendar provider,
 * passing frames between steps as encoded strings. Target building checks each logical frame
 * against the projection and turns it into provider write values. Observation later finds the
 * inserted rows by _SYNC_ID and rebuilds the accepted frames from them. Emission turns the same
 * creates into INSERT changes, master first, so each override can back-reference the master's
 * operation.
 */
package de.teltedex.caldavmail.domain

import android.provider.CalendarContract

/**
 * Maps each logical key to the encoded frame to insert. require failures throw
 * IllegalArgumentException, while a clashing override or an all-day mismatch throws
 * DavDeviceCalendarKeptChangesUnavailable.
 */
internal fun davCalendarKeptInsertionTargets(
    binding: DavDeviceBinding, request: DavDeviceCalendarKeptRequest, stepId: String, logical: Map<String, String>,
    projection: DavDeviceCalendarProjection, inventory: DavDeviceCalendarInventory, applied: Map<String, String>,
    pendingRemovalIds: Set<String> = emptySet(), allowMasterCreation: Boolean = false,
    reparented: Set<String> = emptySet(),
): Map<String, String> {
    if (logical.isEmpty()) return emptyMap()
    val owner = validateDavCalendarCapabilities(binding, inventory.calendar, projection).owner(binding)
    // single throws unless exactly one projected event has no originalStart.
    val master = projection.events.single { it.originalStart == null }
    val masterCreation = logical.containsKey(master.entityKey) && master.entityKey !in applied
    // && binds tighter than ||, so a master creation needs allowMasterCreation and applied keys
    // exactly equal to reparented; without a master creation nothing is required here.
    require(!masterCreation || allowMasterCreation && applied.keys == reparented)
    // Reparenting is only allowed for a master creation whose applied frames
    // are all linked to an original event already.
    if (reparented.isNotEmpty()) {
        require(masterCreation && applied.values.all {
            !decodeDavCalendarKeptFrame(it).values["original_id"].isNullOrEmpty()
        })
    }
    // An already applied master supplies its stored native values, including any provider _ID;
    // otherwise they are computed from the projection.
    var nativeMaster = applied[master.entityKey]?.let {
        decodeDavCalendarKeptFrame(it).values
    } ?: davCalendarNativeValues(master, owner)
    return logical.mapValues { (key, encoded) ->
        val event = projection.events.single { it.entityKey == key }
        // Only overrides may be inserted, except the master itself when it is being created.
        require(event.originalStart != null || masterCreation && key == master.entityKey)
        // When the master is itself being created, there is no existing master row whose overrides
        // could clash, so the check is skipped.
        if (!masterCreation) {
            // A live provider override of the same instance blocks the insertion.
            if (inventory.events.any { row ->
                row.id.toString() !in pendingRemovalIds && row[CalendarContract.Events.ORIGINAL_ID] ==
                    nativeMaster[CalendarContract.Events._ID] &&
                    row[CalendarContract.Events.ORIGINAL_INSTANCE_TIME]?.toLongOrNull() ==
                        event.originalStart
            }) {
                throw DavDeviceCalendarKeptChangesUnavailable("membership")
            }
        }
        val expected = DavDeviceCalendarKeptFrame(davCalendarNativeValues(event, owner),
            davCalendarNativeAttendees(event, owner), event.reminders, emptyList())
        val local = decodeDavCalendarKeptFrame(encoded)
        // The local frame must equal the frame rebuilt from the projection, with no changed
        // fields.
        require(davCalendarKeptChangedFields(local, expected).isEmpty())
        if (event.originalStart != null && event.values["originalAllDay"] != nativeMaster["allDay"]) {
            // An override whose all-day flag differs from its master cannot be inserted.
            throw DavDeviceCalendarKeptChangesUnavailable("conflict")
        }
        // Write values are tagged with the request id and step id, e.g. "keep:r1:s2".
        val values = davCalendarWriteValues(
            binding,
            "keep:${request.id}:$stepId", projection, event, owner,
        ) + mapOf(
            CalendarContract.Events.ORIGINAL_ID to
                if (event.originalStart == null) null else nativeMaster[CalendarContract.Events._ID],
            CalendarContract.Events.LAST_SYNCED to "0",
            CalendarContract.Events.HAS_ALARM to event.values["hasAlarm"],
            CalendarContract.Events.SELF_ATTENDEE_STATUS to event.values["selfAttendeeStatus"],
        )
        // The provider must assign _ID, so a value that carries one is rejected.
        require(CalendarContract.Events._ID !in values)
        encodeDavCalendarKeptFrame(DavDeviceCalendarKeptFrame(values,
            davCalendarKeptProviderAttendees(expected.attendees), expected.reminders, emptyList()))
    }
}

/** Returns the key of the only created frame without an original instance
 *  time, which is the inserted master, or null if there is not exactly one. */
internal fun davCalendarKeptInsertedMasterKey(creates: Map<String, String>): String? =
    creates.entries.singleOrNull {
        decodeDavCalendarKeptFrame(it.value).values[CalendarContract.Events.ORIGINAL_INSTANCE_TIME].isNullOrEmpty()
    }?.key

/** Links an override that has no original id yet to the observed id of the
 *  inserted master. All other frames keep their values unchanged. */
internal fun resolvedDavCalendarKeptInsertionValues(
    frame: DavDeviceCalendarKeptFrame, insertedMasterId: String?,
): Map<String, String?> = if (!frame.values[CalendarContract.Events.ORIGINAL_INSTANCE_TIME].isNullOrEmpty() &&
    frame.values[CalendarContract.Events.ORIGINAL_ID].isNullOrEmpty()) {
    // An unlinked override with no known master id fails here.
    frame.values + (CalendarContract.Events.ORIGINAL_ID to requireNotNull(insertedMasterId))
} else frame.values

/**
 * Returns null as soon as any create cannot be matched to exactly one fitting provider row.
 * Otherwise it returns the accepted frame for every create.
 */
internal fun observeDavCalendarKeptInsertions(
    step: DavDeviceCalendarKeptNativeStep, inventory: DavDeviceCalendarInventory,
): Map<String, String>? {
    val frames = linkedMapOf<String, String>()
    val masterKey = davCalendarKeptInsertedMasterKey(step.creates)
    // A missing or ambiguous master row makes the whole observation return null.
    val masterId = masterKey?.let { key ->
        val target = decodeDavCalendarKeptFrame(step.creates.getValue(key))
        inventory.events.singleOrNull {
            it[CalendarContract.Events._SYNC_ID] == target.values[CalendarContract.Events._SYNC_ID]
        }?.id?.toString() ?: return null
    }
    for ((key, raw) in step.creates) {
        val local = decodeDavCalendarKeptFrame(raw)
        val target = DavDeviceCalendarKeptFrame(
            resolvedDavCalendarKeptInsertionValues(local, masterId),
            local.attendees, local.reminders, local.properties,
        )
        // Zero or several rows with the same _SYNC_ID both end the observation with null.
        val row = inventory.events.singleOrNull {
            it[CalendarContract.Events._SYNC_ID] == target.values[CalendarContract.Events._SYNC_ID]
        } ?: return null
        // DIRTY and DELETED must be "0" or "1". Every identity field must match the target, except
        // _ID, which targets never carry.
        val exact = row[CalendarContract.Events.DIRTY] in setOf("0", "1") &&
            row[CalendarContract.Events.DELETED] in setOf("0", "1") &&
            // The inserted row must not have been synchronized yet.
            row[CalendarContract.Events.LAST_SYNCED] == "0" &&
            davCalendarNativeIdentityFields.all { it == CalendarContract.Events._ID ||
                row[it] == target.values[it] }
        if (!exact) return null
        val actual = davCalendarKeptFrame(inventory, row)
        // Target values win over the row's, and then _ID is taken from the row while DIRTY and
        // DELETED are forced to "0".
        val values = actual.values + target.values + mapOf(
            CalendarContract.Events._ID to row.id.toString(),
            CalendarContract.Events.DIRTY to "0",
            CalendarContract.Events.DELETED to "0",
        )
        var unitFrame = DavDeviceCalendarKeptFrame(values,
            target.attendees, target.reminders, actual.properties)
        // For each unit, the target's unit is laid over the actual frame, and the result is laid
        // over the accumulated frame.
        for (unit in listOf("participants", "reminders")) {
            unitFrame = try {
                overlayKeptUnit(unitFrame, overlayKeptUnit(actual, target, unit), unit)
            } catch (_: DavDeviceCalendarKeptChangesUnavailable) {
                // Only a dirty row keeps the frame without this unit; a clean one is not observed.
                if (row[CalendarContract.Events.DIRTY] != "0") unitFrame else return null
            }
        }
        // A clean row must be live and already equal the accepted frame.
        if (row[CalendarContract.Events.DIRTY] == "0" && (row[CalendarContract.Events.DELETED] != "0" ||
                davCalendarKeptChangedFields(actual, unitFrame).isNotEmpty())) return null
        frames[key] = encodeDavCalendarKeptFrame(unitFrame)
    }
    return frames
}

/** Appends the creates master-first, links every override to the master
 *  insert by backreference and returns the operation index of each key. */
internal fun appendDavCalendarKeptInsertions(
    changes: MutableList<DavCalendarChange>, creates: Map<String, String>,
): Map<String, Int> {
    val operations = linkedMapOf<String, Int>()
    val master = davCalendarKeptInsertedMasterKey(creates)
    var masterOperation: Int? = null
    // The master sorts first and the rest follow by key, so keys {b, m, a} with master m give m,
    // a, b; masterOperation is therefore set before any override needs it.
    creates.entries.sortedWith(compareBy({ if (it.key == master) 0 else 1 }, { it.key })).forEach { (key, raw) ->
        val frame = decodeDavCalendarKeptFrame(raw)
        // Indices are absolute positions in changes, counting any changes already in the list.
        val operation = changes.size
        operations[key] = operation
        // Without a master among the creates, overrides get no back-reference and keep the
        // ORIGINAL_ID already in their values.
        val backrefs = if (key == master || master == null) emptyMap() else
            mapOf(CalendarContract.Events.ORIGINAL_ID to requireNotNull(masterOperation))
        // HAS_ALARM, SELF_ATTENDEE_STATUS and LAST_SYNCED are left out of the insert values.
        changes += DavCalendarChange(DavCalendarTable.EVENTS,
            DavCalendarChangeKind.INSERT, values = frame.values - setOf(
                CalendarContract.Events.HAS_ALARM,
                CalendarContract.Events.SELF_ATTENDEE_STATUS,
                CalendarContract.Events.LAST_SYNCED,
            ),
            backReferences = backrefs)
        if (key == master) masterOperation = operation
        // Attendee and reminder children follow their event and are tied to its operation index.
        appendDavCalendarProjectedChildren(changes, operation, null, frame.attendees, frame.reminders)
    }
    return operations
}
