/*
 * Turns local edits of a device calendar resource into a patched calendar original text and checks
 * that the patched text reads back to the device's state. prepareDavDeviceCalendarOriginalUpdate
 * reviews the resource and collects the changed native fields per entity key. It throws
 * DavDeviceCalendarOriginalUpdateUnsupported for edits it cannot express, then chains occurrence
 * removals, an optional intermediate patch, occurrence additions and a final patch.
 * patchDavCalendarOriginal optionally pins the edit time, then delegates to
 * patchDavCalendarOriginalNow. That function materializes derived occurrences, edits fields,
 * participation and reminders, re-projects the result and rejects any mismatch.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Result of prepareDavDeviceCalendarOriginalUpdate: text is the patched original and nativeFields
 * maps each live entity key to its changed fields. nativeFrames is empty unless reminders,
 * participation edits, additions or removals are present.
 */
class DavDeviceCalendarOriginalUpdate(
    val source: DavDeviceSource,
    val bindingId: String,
    val generation: Long,
    val resourceId: String,
    val previous: CalendarOriginalReference,
    val expectedRemoteVersion: String,
    val providerInventoryVersion: String,
    val text: String,
    val nativeFields: Map<String, Set<String>>,
    val nativeFrames: Map<String, String> = emptyMap(),
    val nativeRemovals: Map<String, DavCalendarOccurrenceRemoval> = emptyMap(),
    val participationEdits: Map<String, DavCalendarParticipationEdit> = emptyMap(),
)

/**
 * Fields that may be patched as plain native values; any other changed field not in the reminder
 * or participation sets is rejected with "native_field".
 */
val davCalendarEditableNativeFields = setOf(
    "title", "description", "eventLocation", "dtstart", "dtend", "duration",
    "allDay", "eventTimezone", "eventEndTimezone", "rrule", "availability", "eventStatus",
)

val davCalendarNativeDateFields = setOf("rdate", "exdate")

/**
 * Master edits to these fields propagate to derived occurrences whose value still equals the
 * master's pre-edit value.
 */
private val inheritedFields = setOf(
    "title", "description", "eventLocation", "availability", "selfAttendeeStatus",
)

val davCalendarEditableParticipationFields = setOf("selfAttendeeStatus", "attendees")

/**
 * Truncates to whole seconds, e.g. 1234567 becomes 1234000; anything that truncates below 1000,
 * such as 999 becoming 0, fails the require.
 */
internal fun davCalendarEditRevisionMillis(epochMillis: Long = currentMorgaEpochMillis()): Long =
    (epochMillis / 1000 * 1000).also { require(it in 1000L until 253402300799001L) }

/**
 * Returns false as soon as the received text fails the content-preservation check; otherwise it
 * compares the native projections of the proposed and received documents. Both are parsed with the
 * proposed reference's interpretation time zone.
 */
internal fun davCalendarOriginalReadbackMatches(
    proposed: CalendarOriginalDocument,
    received: String,
    participants: Set<String>,
): Boolean {
    if (!davCalendarOriginalContentPreserved(proposed.text, received)) return false
    originalUtf8(received)
    val actual = CalendarOriginalDocument(
        proposed.reference,
        received,
        inspectCalendarOriginal(received, proposed.reference.interpretationTimeZone),
    )
    return davCalendarSameNativeProjection(
        projectDavDeviceCalendarDocument(proposed, participants),
        projectDavDeviceCalendarDocument(actual, participants),
    )
}

internal fun applyDavCalendarNativeFields(
    event: CalendarEvent,
    row: DavDeviceCalendarRow,
    fields: Set<String>,
    context: String,
): CalendarEvent = applyDavCalendarNativeValues(event, row.values, fields, context)

/**
 * Returns null when the review finds no changes or every change turns out equivalent; runs on the
 * default dispatcher because of the parsing and projection work. When revisionEpochMillis is
 * given, removals, additions and patches all run under that fixed edit time through revision.
 */
internal suspend fun prepareDavDeviceCalendarOriginalUpdate(
    binding: DavDeviceBinding,
    resourceId: String,
    inventory: DavDeviceCalendarInventory,
    originals: CalendarOriginalDocuments,
    revisionEpochMillis: Long? = null,
): DavDeviceCalendarOriginalUpdate? = withContext(Dispatchers.Default) {
    fun <T> revision(action: () -> T): T =
        if (revisionEpochMillis == null) action() else withDavCalendarOriginalEditTime(revisionEpochMillis, action)
    fun unsupported(code: String, fields: Set<String> = emptySet()): Nothing =
        throw DavDeviceCalendarOriginalUpdateUnsupported(code, fields)
    // Normalised exclusion dates of the master, compared as a set.
    fun exclusions(rows: Map<String, DavDeviceCalendarRow>, masterKey: String, value: String?): Set<String> =
        if (value.isNullOrEmpty()) emptySet() else normalizeDavCalendarCreationDates(value,
            rows.getValue(masterKey).get("allDay") == "1",
            rows.getValue(masterKey).get("eventTimezone").orEmpty()).split(',').toSet()

    val review = reviewDavDeviceCalendarLocalResource(binding, resourceId, inventory, originals)
    if (!review.hasChanges) return@withContext null
    if (!review.directionAllowsPush) unsupported("direction")
    val live = review.events.filterNot { it.deleted }
    // Drops changed fields whose baseline and current values are native-equivalent, so only real
    // edits count; current is non-null here because deleted events were filtered out.
    val fields = live.associate { event ->
        event.mapping.entityKey to event.changedFields.filterTo(mutableSetOf()) {
            !davCalendarNativeValueEquivalent(it, event.baseline.event[it], event.current!![it])
        }
    }.toMutableMap()
    // The master is the single reviewed event with no original_id; zero or several such events
    // make single throw.
    val master = review.events.single { it.baseline.event["original_id"].isNullOrEmpty() }
    val masterKey = master.mapping.entityKey
    if (master.deleted) unsupported("deletion")
    // Unmapped rows or deleted occurrences mean the event set changed; the master's exdate then
    // follows from removals and additions, so it is not patched as a field.
    val membershipChanged = review.unmappedRows.isNotEmpty() || live.size != review.events.size
    if (membershipChanged) fields.getValue(masterKey).remove("exdate")
    val reminders = linkedMapOf<String, DavCalendarReminderEdit>()
    val participationEdits = linkedMapOf<String, DavCalendarParticipationEdit>()
    val confirmed = requireNotNull(davCalendarConfirmedSource(binding, resourceId, review.original,
        review.expectedRemoteVersion))
    val imported = loadDavCalendarConfirmedProjection(confirmed, originals)
    val owner = davCalendarConfiguredSetup(binding, inventory.calendar).owner(binding)
    val currentRows = live.associate { it.mapping.entityKey to checkNotNull(it.current) }.toMutableMap()
    for (event in live) {
        val key = event.mapping.entityKey
        val changed = fields.getValue(key)
        // Any field outside the native, reminder and participation sets rejects the whole update.
        if (changed.any { it !in davCalendarEditableNativeFields &&
                it !in davCalendarEditableReminderFields &&
                it !in davCalendarEditableParticipationFields }) unsupported("native_field")
        if (event.propertiesChanged) unsupported("children")
        // A participation edit marks both participation fields as changed, so the patch's
        // precondition that edits match participation entities holds.
        if (event.attendeesChanged || "selfAttendeeStatus" in changed) {
            participationEdits[key] = prepareDavCalendarParticipationEdit(
                event.baseline,
                currentRows.getValue(key),
                inventory.attendees.filter { it["event_id"] == event.mapping.providerId },
                owner,
                imported.participantAddresses,
            ) ?: unsupported("children")
            changed += davCalendarEditableParticipationFields
        }
        // A hasAlarm change without a reminder change cannot be expressed and is rejected;
        // otherwise the event needs no reminder work.
        if (!event.remindersChanged) {
            if ("hasAlarm" in changed) unsupported("reminder_flag")
            continue
        }
        val editedState = inventory.reminders.filter { it["event_id"] == event.mapping.providerId }
        val edit = prepareDavCalendarReminderEdit(event.baseline.reminders, editedState)
        if (edit.changes.isEmpty()) unsupported("reminder_identity")
        reminders[key] = edit
        changed += davCalendarEditableReminderFields
        // Keeps the row's hasAlarm consistent with the edited reminders: "0" when no reminder rows
        // remain for the event, otherwise "1".
        currentRows[key] = DavDeviceCalendarRow.of(currentRows.getValue(key).values +
            ("hasAlarm" to if (editedState.isEmpty()) "0" else "1"))
    }
    // Participation and reminder edits add fields, so this returns null only when no field changed
    // and no membership changed.
    if (fields.values.all { it.isEmpty() } && !membershipChanged) return@withContext null
    val original = originals.load(review.original)
    val removals = revision {
        prepareDavCalendarOccurrenceRemovals(review, inventory, original, imported.participantAddresses)
    }
    // When membership changes alongside field edits or removed members, existing entities are
    // patched onto the removal document first. The master gets a revision only if members were
    // removed.
    val removeLinked = membershipChanged &&
        (fields.values.any { it.isNotEmpty() } || removals.members.isNotEmpty())
    val editableBase = if (removeLinked) {
        patchDavCalendarOriginal(
            removals.document,
            imported.participantAddresses,
            currentRows,
            fields,
            revisionEpochMillis,
            reminderEdits = reminders,
            revisionEntities = if (removals.members.isEmpty()) emptySet() else setOf(masterKey),
            participationEdits = participationEdits,
        ).let {
            CalendarOriginalDocument(
                original.reference,
                it,
                inspectCalendarOriginal(it, original.reference.interpretationTimeZone),
            )
        }
    } else {
        removals.document
    }
    // masterRevisionAdvanced is true when the intermediate patch raised the master's sequence
    // above the stored original's.
    val additions = revision {
        prepareDavCalendarOccurrenceAdditions(
            binding,
            review,
            inventory,
            editableBase,
            imported.participantAddresses,
            allowRestoration = true,
            masterRevisionAdvanced = editableBase.readEvents().single { it.recurrenceId.isNullOrEmpty() }.sequence !=
                    original.readEvents().single { it.recurrenceId.isNullOrEmpty() }.sequence,
        )
    }
    val projectedAddition = projectDavDeviceCalendarDocument(additions.document, imported.participantAddresses)
        .single { it.originalStart == null }
    // Example: device exdate {A,B}, edited master {A,B,C}, final {A,B}: restored is {C}. If the
    // removal exclusions are {B}, finalEnds is {A,B}, which matches; any difference is rejected as
    // "membership".
    if (membershipChanged) {
        // Exclusions restored by re-adding occurrences must account for the device's final exclusion list.
        val finalExclusions = exclusions(currentRows, masterKey, projectedAddition.values["exdate"])
        val editedMaster = projectDavDeviceCalendarDocument(editableBase, imported.participantAddresses)
            .single { it.originalStart == null }
        val restored = exclusions(currentRows, masterKey, editedMaster.values["exdate"]) - finalExclusions
        val finalEnds = (exclusions(currentRows, masterKey, currentRows.getValue(masterKey)["exdate"]) -
                restored) + removals.exclusionDates.intersect(finalExclusions)
        if (finalEnds != finalExclusions) unsupported("membership")
    }
    // Addition rows, fields and reminders are merged only after the membership check, which works
    // on the pre-addition rows.
    currentRows += additions.rows
    fields += additions.fields.mapValues { it.value.toMutableSet() }
    reminders += additions.reminders
    // Under removeLinked, existing entities were already patched into editableBase, so only added
    // entities keep their fields for the final patch; reminders and participation follow the same
    // split below.
    val patchFields = fields.mapValues { (key, values) ->
        if (removeLinked && key !in additions.rows) emptySet() else values
    }
    val document = patchDavCalendarOriginal(
        additions.document,
        imported.participantAddresses,
        currentRows,
        patchFields,
        revisionEpochMillis,
        if (removeLinked) additions.reminders else reminders,
        participationEdits = (if (removeLinked) emptyMap() else participationEdits) + additions.participationEdits,
    )
    // Frames are captured only when reminders, participation, additions or removals are involved;
    // plain field edits leave nativeFields as the only record.
    DavDeviceCalendarOriginalUpdate(review.source, review.bindingId, review.generation,
        review.resourceId, review.original, review.expectedRemoteVersion, review.providerInventoryVersion,
        document, fields.mapValues { it.value.toSet() },
        if (reminders.isEmpty() && participationEdits.isEmpty() &&
            additions.rows.isEmpty() && removals.members.isEmpty()) emptyMap() else
            captureDavCalendarMappedFrames(binding, resourceId, inventory,
                additions.rows, removals.members.keys),
        removals.members, participationEdits + additions.participationEdits)
}

/**
 * With a revision time, the patch runs inside withDavCalendarOriginalEditTime; without one, it
 * runs directly.
 */
internal fun patchDavCalendarOriginal(
    before: CalendarOriginalDocument,
    participantAddresses: Set<String>,
    rows: Map<String, DavDeviceCalendarRow>,
    fieldsByEntity: Map<String, Set<String>>,
    revisionEpochMillis: Long? = null,
    reminderEdits: Map<String, DavCalendarReminderEdit> = emptyMap(),
    revisionEntities: Set<String> = emptySet(),
    participationEdits: Map<String, DavCalendarParticipationEdit> = emptyMap(),
): String = if (revisionEpochMillis == null) patchDavCalendarOriginalNow(before, participantAddresses, rows,
    fieldsByEntity, reminderEdits, revisionEntities, participationEdits) else
    withDavCalendarOriginalEditTime(revisionEpochMillis) { patchDavCalendarOriginalNow(before, participantAddresses, rows,
        fieldsByEntity, reminderEdits, revisionEntities, participationEdits) }

private fun patchDavCalendarOriginalNow(
    before: CalendarOriginalDocument,
    participantAddresses: Set<String>,
    rows: Map<String, DavDeviceCalendarRow>,
    fieldsByEntity: Map<String, Set<String>>,
    reminderEdits: Map<String, DavCalendarReminderEdit>,
    revisionEntities: Set<String>,
    participationEdits: Map<String, DavCalendarParticipationEdit>,
): String {
    fun unsupported(code: String, fields: Set<String> = emptySet()): Nothing =
        throw DavDeviceCalendarOriginalUpdateUnsupported(code, fields)

    val current = projectDavDeviceCalendarDocument(before, participantAddresses)
        .associateBy { it.entityKey }
    // fieldsByEntity must list every projected entity, even with an empty set. Rows may be missing
    // only for entities with no changed fields, and revision entities must exist.
    require(rows.keys.all(current::containsKey) && fieldsByEntity.keys == current.keys)
    require(fieldsByEntity.filterValues { it.isNotEmpty() }.keys.all(rows::containsKey))
    require(revisionEntities.all(current::containsKey))
    if (fieldsByEntity.values.any { values -> values.any { it !in davCalendarEditableNativeFields &&
            it !in davCalendarEditableReminderFields && it !in davCalendarEditableParticipationFields } })
        unsupported("native_field")
    val participationEntities = fieldsByEntity.filterValues { fields ->
        fields.any { it in davCalendarEditableParticipationFields }
    }.keys
    // Participation edits must exist exactly for entities listing a participation field, and
    // reminder edits exactly for entities listing "reminders".
    require(participationEdits.keys == participationEntities)
    require(reminderEdits.keys == fieldsByEntity.filterValues { "reminders" in it }.keys)
    val master = current.values.single { it.originalStart == null }
    val masterFields = fieldsByEntity.getValue(master.entityKey)
    // Native values each entity should project to after patching.
    val expected = linkedMapOf<String, MutableMap<String, String?>>()
    for ((key, event) in current) {
        val row = rows[key]
        val values = event.values.toMutableMap()
        // Example: master title changes from "A" to "B"; a derived occurrence still titled "A" is
        // expected as "B", while one titled "C" keeps "C".
        if (event.derived) {
            for (field in masterFields.intersect(inheritedFields)) {
                if (event.values[field] == master.values[field]) {
                    values[field] = rows.getValue(master.entityKey)[field] ?: ""
                }
            }
        }
        for (field in fieldsByEntity.getValue(key) - setOf("reminders", "attendees")) {
            // Text fields expect "" for a missing row value; other fields keep null.
            val value = when (field) {
                "title", "description", "eventLocation" -> checkNotNull(row)[field] ?: ""
                else -> checkNotNull(row)[field]
            }
            values[field] = value
        }
        expected[key] = values
    }
    var updated = before.text
    val original = before.reference.interpretationTimeZone
    val materialized = linkedMapOf<String, CalendarOriginalComponent>()
    // Re-parses the current text after each edit, because every edit can change the component list
    // that later lookups zip against.
    fun document(): CalendarOriginalDocument {
        originalUtf8(updated)
        return CalendarOriginalDocument(before.reference, updated, inspectCalendarOriginal(updated, original))
    }
    // Cached per entity. The override is a copy of the master component with the occurrence's
    // recurrence id, and the new component is found as the one absent before the edit.
    fun materialize(event: DavDeviceProjectedCalendarEvent): CalendarOriginalComponent =
        materialized.getOrPut(event.entityKey) {
            val activeMaster = document()
            val masterComponent = activeMaster.components.zip(activeMaster.readEvents())
                .single { it.first == event.originalComponent }.second
            updated = materializeCalendarOriginalOccurrence(updated, event.originalComponent,
                masterComponent.copy(recurrenceId = davCalendarOriginalOccurrenceId(event)), original)
            inspectCalendarOriginal(updated, original).single { it !in activeMaster.components }
        }
    // Status is written before and after the component edit so the edit cannot overwrite it; a
    // status change also reapplies availability. Each edit raises the sequence by one and is
    // rejected at Int.MAX_VALUE so the increment cannot overflow.
    fun editFields(component: CalendarOriginalComponent, fields: Set<String>, row: Map<String, String?>) {
        val nativeStatus = fields - davCalendarEditableParticipationFields
        val status = if ("eventStatus" in fields) row["eventStatus"] ?: unsupported("native_field") else null
        if (status != null) updated = editDavCalendarOriginalStatus(updated, component, status, original)
        val activeMaster = document()
        val masterComponent = activeMaster.components.zip(activeMaster.readEvents())
            .single { it.first == component }.second
        if (masterComponent.sequence == Int.MAX_VALUE) unsupported("sequence")
        val nativeFields = nativeStatus - "eventStatus" + if (status == null) emptySet() else setOf("availability")
        val edited = applyDavCalendarNativeValues(masterComponent, row, nativeFields, original)
            .copy(sequence = masterComponent.sequence + 1)
        updated = editCalendarOriginalComponent(updated, component, edited, original, null)
        if (status != null) updated = editDavCalendarOriginalStatus(updated, component, status, original)
    }
    // Changed master reminders force every derived occurrence into its own overridden component.
    val shouldRebind = reminderEdits[master.entityKey]?.changes?.isNotEmpty() == true
    val reminderOverridden = linkedSetOf<String>()
    if (shouldRebind) for (event in current.values.filter { it.derived }) {
        val component = materialize(event)
        // Timing fields are always included so the materialized override keeps the occurrence's
        // own times rather than the master's.
        val changed = (fieldsByEntity.getValue(event.entityKey) - davCalendarEditableReminderFields) +
            masterFields.intersect(inheritedFields) + setOf("dtstart", "dtend", "duration", "allDay")
        val row = (rows[event.entityKey]?.values ?: emptyMap()) + expected.getValue(event.entityKey)
        // If the only edits are participation changes on this occurrence or the master, the
        // override is left unedited and participation is applied in the next loop.
        val participationOnly = ((participationEdits.containsKey(event.entityKey) ||
                participationEdits.containsKey(master.entityKey)) && fieldsByEntity.getValue(event.entityKey)
            .minus(davCalendarEditableReminderFields).minus(davCalendarEditableParticipationFields).isEmpty() &&
            masterFields.minus(davCalendarEditableReminderFields)
                .minus(davCalendarEditableParticipationFields).isEmpty())
        if (!participationOnly) editFields(component, changed, row)
        reminderOverridden += event.entityKey
    }
    // Non-derived entries sort first, so the master is patched before any occurrence is
    // materialized from it.
    for ((key, event) in current.entries.sortedBy { it.value.derived }) {
        val changed = fieldsByEntity.getValue(key)
        val explicitParticipation = participationEdits[key]
        // Occurrences rebound for master reminders also receive the master's participation edit.
        val participation = explicitParticipation ?: if (event.derived && key in reminderOverridden)
            participationEdits[master.entityKey] else null
        if (changed.isEmpty() && key !in revisionEntities && participation == null) continue
        val component = if (event.derived) materialize(event) else event.originalComponent
        val local = changed - davCalendarEditableReminderFields
        val timing = if (event.derived) setOf("dtstart", "dtend", "duration", "allDay") else emptySet()
        val localFields = local + timing
        val revisionOnly = key in revisionEntities || (changed - davCalendarEditableReminderFields -
                davCalendarEditableParticipationFields).isNotEmpty()
        // Reminder-overridden entities were already edited above. A participation edit skips field
        // edits unless a revision or a non-participation field change is also needed.
        if ((localFields.isNotEmpty() || key in revisionEntities) && key !in reminderOverridden &&
            (participation == null || revisionOnly)) editFields(component, localFields, rows[key]?.values ?: expected.getValue(key))
        if (participation != null) {
            val activeMaster = document()
            val projected = activeMaster.components.zip(activeMaster.readEvents())
                .single { it.first == component }.second
            // Attendees are matched case-insensitively; more than one match is ambiguous and
            // rejected, while one match keeps the stored spelling of the address.
            val matches = projected.attendeeStatuses.keys.filter { it.equals(participation.participant, ignoreCase = true) }
            if (matches.size > 1) unsupported("participation")
            val participant = matches.singleOrNull() ?: participation.participant
            updated = editCalendarOriginalParticipation(updated, component,
                projected.copy(attendeeStatuses = projected.attendeeStatuses + (participant to participation.answer)),
                participation.participant, original)
        }
        val reminder = reminderEdits[key]
        if (reminder != null) {
            updated = editDavCalendarOriginalReminders(updated, component, reminder.changes, original)
        }
    }
    // The patched text must project back to exactly the expected native state.
    val roundTripDocument = document()
    val roundTrip = projectDavDeviceCalendarDocument(roundTripDocument, participantAddresses)
        .associateBy { it.entityKey }
    // Patching must neither add nor drop entities.
    if (roundTrip.keys != current.keys) unsupported("membership")
    for ((key, event) in roundTrip) {
        val previous = current.getValue(key)
        val changedFields = (event.values.keys + expected.getValue(key).keys).filterTo(linkedSetOf()) {
            !davCalendarNativeValueEquivalent(it, event.values[it], expected.getValue(key)[it])
        }
        val participation = participationEdits[key]
            ?: if (previous.derived) participationEdits[master.entityKey] else null
        // Expected attendees are the previous ones with only the edited participant's status
        // replaced.
        val attendees = if (participation == null) previous.attendees else previous.attendees.map {
            if (it["attendeeEmail"].equals(participation.participant, ignoreCase = true))
                it + ("attendeeStatus" to participation.nativeStatus) else it
        }
        if (event.attendees != attendees) changedFields += "attendees"
        // With a reminder edit, the projected reminder minutes must equal the edit's minutes;
        // without one, reminders must be unchanged.
        val reminderChanged = reminderEdits[key]?.let {
            davCalendarProjectedReminderMinutes(event.reminders) != it.minutes
        } ?: (event.reminders != previous.reminders)
        if (reminderChanged) changedFields += "reminders"
        if (changedFields.isNotEmpty()) unsupported("roundtrip", changedFields)
    }
    return updated
}
