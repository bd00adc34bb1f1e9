/*
 * Turns changes to occurrences of one recurring device event into edits of the original calendar
 * text and matching native rows. For removals, each deleted occurrence becomes an exclusion on the
 * master component, and the rebuilt document is projected again to confirm that exactly those keys
 * went away. For additions, unmapped device rows are keyed against the master and materialized as
 * occurrences, optionally restoring an excluded one first. Each one is then checked against its
 * projection and yields the row, its protected fields and any reminder and participation edits.
 * Push validation checks a payload's native frames against the binding's mappings, and every
 * unsupported case throws DavDeviceCalendarOriginalUpdateUnsupported with a short code.
 */
package de.teltedex.caldavmail.domain

internal fun davCalendarOccurrenceRemovalFrame(
    inventory: DavDeviceCalendarInventory,
    row: DavDeviceCalendarRow
): String {
    // The row must already be flagged deleted, with dirty either "0" or "1"; anything else fails
    // the require with IllegalArgumentException.
    require(row["deleted"] == "1" && row["dirty"] in setOf("0", "1"))
    // The frame is captured as if the row were clean and not deleted, because the map on the right
    // of plus overrides the row's own "dirty" and "deleted".
    return DavDeviceCalendarNativeBaseline.capture(
        inventory,
        DavDeviceCalendarRow.of(row.values + mapOf("dirty" to "0", "deleted" to "0"))
    ).encode()
}

internal fun prepareDavCalendarOccurrenceRemovals(
    review: DavDeviceCalendarLocalReview,
    inventory: DavDeviceCalendarInventory,
    before: CalendarOriginalDocument,
    participants: Set<String>
): DavCalendarOccurrenceRemovals {
    val deleted = review.events.filter(DavDeviceCalendarEventReview::deleted)
    // With nothing deleted, the original document is returned untouched along with empty removals
    // and dates.
    if (deleted.isEmpty()) return DavCalendarOccurrenceRemovals(before, emptyMap(), emptySet())
    // Exactly one reviewed event must have an empty original_id (the master), otherwise single
    // throws; deleting the master itself is rejected as unsupported.
    val masterReview = review.events.single { it.baseline.event["original_id"].isNullOrEmpty() }
    if (masterReview.deleted) unsupportedRemoval()
    val projections = projectDavDeviceCalendarDocument(before, participants).associateBy { it.entityKey }
    val master = projections.values.single { it.originalStart == null }
    // Components and parsed events are paired by position, and the parsed model whose component
    // equals the master projection's component is kept.
    val masterModel = before.components.zip(before.readEvents()).single { (component, _) ->
        component == master.originalComponent
    }.second
    // The text is threaded through the loop, so each exclusion is applied on top of the ones
    // before it.
    var text = before.text
    val removals = linkedMapOf<String, DavCalendarOccurrenceRemoval>()
    val dates = linkedSetOf<String>()
    for (change in deleted) {
        val projection = projections.getValue(change.mapping.entityKey)
        // A deleted entry that maps to the master projection (no originalStart) is not an
        // occurrence and is rejected.
        if (projection.originalStart == null) unsupportedRemoval()
        val recurrenceId = davCalendarOriginalOccurrenceId(projection)
        text = excludeCalendarOriginalOccurrence(
            text,
            master.originalComponent,
            masterModel.copy(recurrenceId = recurrenceId),
            before.reference.interpretationTimeZone
        )
        val current = change.current
        // A null current row means the occurrence vanished from the device rather than being
        // flagged deleted.
        if (current == null) {
            // A vanished row whose children are still present cannot be removed safely.
            val deviceId = change.mapping.providerId
            if (inventory.attendees.any { it["event_id"] == deviceId } ||
                inventory.reminders.any { it["event_id"] == deviceId } ||
                inventory.extendedProperties.any { it["event_id"] == deviceId }
            ) unsupportedRemoval()
        }
        // Only rows still present get a captured frame; a vanished row is recorded with a null
        // frame.
        val frame = current?.let { davCalendarOccurrenceRemovalFrame(inventory, it) }
        // encode is called here so that any exception it raises surfaces before the result is
        // returned.
        removals[change.mapping.entityKey] = DavCalendarOccurrenceRemoval(change.mapping, frame).also { it.encode() }
        // The normalized dates are split on commas into an insertion-ordered set, so a date
        // produced by two removals appears once; a missing eventTimezone is passed as an empty
        // value.
        dates += normalizeDavCalendarCreationDates(
            recurrenceId,
            master.values["allDay"] == "1",
            master.values["eventTimezone"] ?: ""
        ).split(',')
    }
    val final = CalendarOriginalDocument(
        reference = before.reference,
        text = text,
        components = inspectCalendarOriginal(text, before.reference.interpretationTimeZone)
    )
    // Consistency check: with projected keys {M, A, B} and A removed, the rebuilt document must
    // project exactly {M, B}; anything more or less is rejected.
    if (projectDavDeviceCalendarDocument(final, participants).map { it.entityKey }.toSet() !=
        projections.keys - removals.keys
    ) unsupportedRemoval()
    return DavCalendarOccurrenceRemovals(final, removals, dates)
}

/**
 * Accepts a device row only as a never-synced exception of the given master, then builds its
 * entity key from the master's uid2445, the row's originalAllDay and its originalInstanceTime.
 */
internal fun davCalendarNativeOccurrenceKey(
    master: DavDeviceCalendarRow,
    row: DavDeviceCalendarRow
): String {
    // originalInstanceTime must parse as a Long; a missing or non-numeric value is rejected with
    // code "unmapped".
    val instanceTime = row["originalInstanceTime"]?.toLongOrNull() ?: unsupportedNativeOccurrenceKey()
    val uid = master["uid2445"]?.takeIf(String::isNotEmpty) ?: unsupportedNativeOccurrenceKey()
    // Every condition must hold: a non-exception master, the same calendar, a parent id equal to
    // the master's id, no deletion, no sync id or sync_data1..10, a matching original_sync_id and
    // uid when present, and originalAllDay equal to the master's allDay.
    val valid = master["original_id"].isNullOrEmpty() && master["allDay"] in setOf("0", "1") &&
        row["calendar_id"] == master["calendar_id"] && row["original_id"] == master.id.toString() &&
        row["deleted"] == "0" && row["lastSynced"] == "0" && row["dirty"] in setOf("0", "1") &&
        row["_sync_id"].isNullOrEmpty() &&
        (1..10).all { row["sync_data$it"].isNullOrEmpty() } &&
        (row["original_sync_id"].isNullOrEmpty() || row["original_sync_id"] == master["_sync_id"]) &&
        (row["uid2445"].isNullOrEmpty() || row["uid2445"] == uid) &&
        row["originalAllDay"] == master["allDay"]
    if (!valid) unsupportedNativeOccurrenceKey()
    return davCalendarOccurrenceEntityKey(uid, row["originalAllDay"] == "1", instanceTime)
}

internal fun davCalendarPushOccurrenceRows(
    binding: DavDeviceBinding,
    payload: DavDeviceCalendarPushPayload
): Map<String, DavDeviceCalendarRow> {
    if (payload.nativeAdditions.isEmpty()) return emptyMap()
    // Only payloads with no native additions may skip these requirements; otherwise keepRequestId
    // must be empty and schemaVersion must be 2.
    require(payload.keepRequestId.isEmpty() && payload.schemaVersion == 2)
    val resourceMappings = binding.mappings.filter { it.resourceId == payload.resourceId }
    // The frame keys must equal the resource's mapped keys minus removals plus additions,
    // evaluated left to right: mapped {M, A}, removals {A}, additions {C} requires frames {M, C}.
    require(payload.nativeFrames.keys ==
        resourceMappings.map(DavDeviceMapping::entityKey).toSet() -
        payload.nativeRemovals.keys +
        payload.nativeAdditions
    )
    // An added key may reuse a mapped key only when the same payload also removes it.
    require(payload.nativeAdditions.none { key ->
        resourceMappings.any { it.entityKey == key } && key !in payload.nativeRemovals
    })
    // The master is found by its stored baseline having an empty original_id, but its row is read
    // from the payload frame; getValue throws if the master has no frame.
    val master = DavDeviceCalendarNativeBaseline.decode(
        payload.nativeFrames.getValue(
            resourceMappings.single {
                DavDeviceCalendarNativeBaseline.decode(it.baselineProjection).event["original_id"]
                    .isNullOrEmpty()
            }.entityKey
        )
    ).event
    // Each added frame is decoded and its key is recomputed against the master, and it must equal
    // the key it was sent under.
    val additions = payload.nativeAdditions.associateWith { key ->
        DavDeviceCalendarNativeBaseline.decode(payload.nativeFrames.getValue(key)).event.also { row ->
            require(davCalendarNativeOccurrenceKey(master, row) == key)
        }
    }
    val ids = additions.values.map(DavDeviceCalendarRow::id)
    // Added rows must have distinct ids, and none may already be a provider id in any mapping of
    // the binding, across all resources.
    require(ids.size == ids.toSet().size &&
        additions.values.none { row -> binding.mappings.any { it.providerId == row.id.toString() } }
    )
    return additions
}

internal fun prepareDavCalendarOccurrenceAdditions(
    binding: DavDeviceBinding,
    review: DavDeviceCalendarLocalReview,
    inventory: DavDeviceCalendarInventory,
    before: CalendarOriginalDocument,
    participants: Set<String>,
    allowRestoration: Boolean = false,
    masterRevisionAdvanced: Boolean = false,
    candidateRows: List<DavDeviceCalendarRow> = review.unmappedRows,
    masterOverride: DavDeviceCalendarRow? = null
): DavCalendarOccurrenceAdditions {
    // With no candidates, the document is returned unchanged along with empty result maps.
    if (candidateRows.isEmpty()) {
        return DavCalendarOccurrenceAdditions(before, emptyMap(), emptyMap(), emptyMap())
    }
    // Zero or several master candidates among the reviewed events is unsupported.
    val baselineMaster = review.events.singleOrNull {
        it.baseline.event["original_id"].isNullOrEmpty()
    } ?: unsupportedAdditions()
    // masterOverride takes precedence over the current master row; either way, a deleted or absent
    // master is unsupported.
    val masterRow = (masterOverride ?: baselineMaster.current)
        ?.takeUnless { baselineMaster.deleted } ?: unsupportedAdditions()
    val initial = projectDavDeviceCalendarDocument(before, participants)
    val originalMaster = initial.single { it.originalStart == null }
    val owner = davCalendarConfiguredSetup(binding, inventory.calendar).owner(binding)
    var text = before.text
    // Starting from masterRevisionAdvanced means a caller that already raised the sequence
    // prevents a second increase here.
    var masterRevised = masterRevisionAdvanced
    val values = linkedMapOf<String, DavDeviceCalendarRow>()
    val protectedFields = linkedMapOf<String, Set<String>>()
    val reminders = linkedMapOf<String, DavCalendarReminderEdit>()
    val participation = linkedMapOf<String, DavCalendarParticipationEdit>()
    // Seeded with existing occurrence starts, so a candidate repeating an existing or earlier
    // candidate's instance time fails the add below.
    val seen = initial.mapNotNull(DavDeviceProjectedCalendarEvent::originalStart).toMutableSet()
    // Rows are processed in id order so text edits and results come out in a fixed sequence.
    for (row in candidateRows.sortedBy(DavDeviceCalendarRow::id)) {
        val instanceTime = row["originalInstanceTime"]?.toLongOrNull() ?: unsupportedAdditions()
        val entityKey = davCalendarNativeOccurrenceKey(masterRow, row)
        if (baselineMaster.baseline.event["uid2445"] != originalMaster.originalComponent.uid ||
            !seen.add(instanceTime)
        ) unsupportedAdditions()
        // A provisional projection exists only to derive the occurrence identity for this instance
        // time.
        val provisional = DavDeviceProjectedCalendarEvent(
            originalComponent = originalMaster.originalComponent,
            originalStart = instanceTime,
            values = mapOf("originalAllDay" to row["originalAllDay"]),
            attendees = emptyList(),
            reminders = emptyList()
        )
        // The text may have changed in earlier iterations, so it is parsed again before reading
        // the master model.
        val currentDocument = CalendarOriginalDocument(
            before.reference,
            text,
            inspectCalendarOriginal(text, before.reference.interpretationTimeZone)
        )
        val currentModel = currentDocument.components.zip(currentDocument.readEvents()).single {
            (component, _) -> component == originalMaster.originalComponent
        }.second
        // Any IllegalArgumentException from restoring, editing or materializing is reported as
        // code "membership".
        try {
            val identity = currentModel.copy(recurrenceId = davCalendarOriginalOccurrenceId(provisional))
            if (allowRestoration) {
                val restored = restoreCalendarOriginalOccurrence(
                    text,
                    originalMaster.originalComponent,
                    identity,
                    before.reference.interpretationTimeZone
                )
                // A changed text means this instance had been excluded and was brought back.
                if (restored != text) {
                    text = restored
                    // Restoring an occurrence bumps the master's SEQUENCE once per run.
                    if (!masterRevised) {
                        // Guards the +1 below against Int overflow.
                        if (currentModel.sequence == Int.MAX_VALUE) {
                            unsupportedAdditions("sequence")
                        }
                        val restoredDocument = CalendarOriginalDocument(
                            before.reference,
                            text,
                            inspectCalendarOriginal(text, before.reference.interpretationTimeZone)
                        )
                        val restoredModel = restoredDocument.components.zip(
                            restoredDocument.readEvents()
                        ).single { (component, _) ->
                            component == originalMaster.originalComponent
                        }.second
                        // The master is rewritten from the restored model so the restoration
                        // stays, with only the sequence raised, for example 4 to 5.
                        text = editCalendarOriginalComponent(
                            text,
                            originalMaster.originalComponent,
                            restoredModel.copy(sequence = currentModel.sequence + 1),
                            before.reference.interpretationTimeZone,
                            null,
                        )
                        masterRevised = true
                    }
                }
            }
            text = materializeCalendarOriginalOccurrence(
                text,
                originalMaster.originalComponent,
                identity,
                before.reference.interpretationTimeZone
            )
        } catch (_: IllegalArgumentException) {
            unsupportedAdditions("membership")
        }
        val expectedDocument = CalendarOriginalDocument(
            before.reference,
            text,
            inspectCalendarOriginal(text, before.reference.interpretationTimeZone)
        )
        // The rebuilt document must project exactly one occurrence at this instance time.
        val expected = projectDavDeviceCalendarDocument(expectedDocument, participants).single {
            it.originalStart == instanceTime
        }
        val baseline = DavDeviceCalendarNativeBaseline.capture(
            inventory,
            DavDeviceCalendarRow.of(row.values + ("dirty" to "0"))
        )
        // Attendees count as unchanged only if both the projected attendee rows and
        // selfAttendeeStatus match what the document expects.
        val childrenUnchanged =
            davCalendarProjectedNativeChildren(baseline.attendees, davCalendarProjectedAttendeeFields) ==
                encodeDavCalendarChildren(davCalendarNativeAttendees(expected, owner)) &&
                row["selfAttendeeStatus"] == expected.values["selfAttendeeStatus"]
        // Any attendee carrying an identity or namespace, or any extended property, is rejected
        // with code "children".
        val setupOnly =
            baseline.attendees.all {
                it["attendeeIdentity"].isNullOrEmpty() && it["attendeeIdNamespace"].isNullOrEmpty()
            } && baseline.properties.isEmpty()
        if (!setupOnly) unsupportedAdditions("children")
        val attendeeEdit =
            if (childrenUnchanged) {
                null
            } else {
                prepareDavCalendarOccurrenceParticipationEdit(
                    masterRow,
                    expected,
                    row,
                    baseline.attendees,
                    owner,
                    participants
                ) ?: unsupportedAdditions("children")
            }
        val nativeValues = davCalendarNativeValues(expected, owner)
        // A baseline is rebuilt in which native fields take their creation values from the
        // captured baseline, hasAlarm follows whether reminders exist, and an empty uid2445 is
        // filled from the expected values.
        val remappedBaseline = row.values.toMutableMap<String, String?>().apply {
            nativeValues.keys.forEach { key -> put(key, davCalendarCreationNativeValue(key, baseline)) }
            put("hasAlarm", if (baseline.reminders.isEmpty()) "0" else "1")
            if (get("uid2445").isNullOrEmpty()) put("uid2445", nativeValues["uid2445"])
        }
        // Fields whose rebuilt baseline is not equivalent to the expected native value count as
        // changed.
        val changed = nativeValues.keys.filterNot {
            davCalendarNativeValueEquivalent(
                it,
                remappedBaseline[it],
                nativeValues[it]
            )
        }.toMutableSet()
        require(entityKey == expected.entityKey)
        if (attendeeEdit != null) {
            participation[entityKey] = attendeeEdit
            changed += davCalendarEditableParticipationFields
        }
        // Expected reminder rows get ids not already used by the inventory.
        val occupied = inventory.reminders.mapTo(hashSetOf(), DavDeviceCalendarRow::id)
        // Ids are taken from the lowest free values: with occupied {1, 2, 4} and two expected
        // reminders, they get 3 and 5.
        var nextReminderId = 1L
        val expectedReminders = expected.reminders.map { values ->
            while (nextReminderId in occupied) nextReminderId += 1L
            DavDeviceCalendarRow.of(
                values + mapOf("_id" to nextReminderId.toString(), "event_id" to row.id.toString())
            ).also {
                occupied += nextReminderId
                nextReminderId += 1L
            }
        }
        val reminderEdit = prepareDavCalendarReminderEdit(expectedReminders, baseline.reminders)
        if (reminderEdit.changes.isNotEmpty()) {
            reminders[entityKey] = reminderEdit
            changed += davCalendarEditableReminderFields
        }
        val projectedFields = davCalendarEditableNativeFields + davCalendarEditableReminderFields +
            davCalendarEditableParticipationFields
        // Every changed field must be one that native, reminder or participation edits can carry;
        // otherwise code "native_field".
        if (!changed.all { it in projectedFields }) unsupportedAdditions("native_field")
        val identityFields = davCalendarNativeIdentityFields + setOf("dirty", "deleted", "lastSynced")
        // Each other column of the row must match the master's baseline value, so the occurrence
        // differs only in fields the document can represent.
        if (!row.values.all { (key, value) ->
                key in nativeValues || key in identityFields ||
                    value == baselineMaster.baseline.event[key]
            }
        ) unsupportedAdditions("native_field")
        values[entityKey] = DavDeviceCalendarRow.of(remappedBaseline)
        // The changed field set is stored per key alongside the rebuilt row.
        protectedFields[entityKey] = changed
    }
    // The final text is parsed once more so the returned document's components reflect every
    // materialization.
    return DavCalendarOccurrenceAdditions(
        document = CalendarOriginalDocument(
            before.reference,
            text,
            inspectCalendarOriginal(text, before.reference.interpretationTimeZone)
        ),
        rows = values,
        fields = protectedFields,
        reminders = reminders,
        participationEdits = participation
    )
}

/**
 * Removal failures are all reported with code "deletion".
 */
private fun unsupportedRemoval(): Nothing =
    throw DavDeviceCalendarOriginalUpdateUnsupported("deletion")

private fun unsupportedNativeOccurrenceKey(): Nothing =
    throw DavDeviceCalendarOriginalUpdateUnsupported("unmapped")

/**
 * Addition failures default to code "unmapped" unless a more specific code is given.
 */
private fun unsupportedAdditions(code: String = "unmapped"): Nothing =
    throw DavDeviceCalendarOriginalUpdateUnsupported(code)
