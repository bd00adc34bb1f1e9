/*
 * Prepares the push of a confirmed kept calendar request. It restores a checkpoint from the
 * request snapshot, plans the change, and rewrites the stored calendar text through
 * prepareDavCalendarKeptDocumentRecipe. That rewrite runs in passes: it excludes removed
 * occurrences, materializes derived occurrences when date sets change, patches fields, and adds
 * occurrences. It then checks that every outbound unit survives a reprojection of the final text.
 * overlayKeptUnit and overlayKeptChildren copy one unit's fields and child rows from one frame
 * onto another, and the recipe uses them to build the native targets.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Carries the prepared push. outgoing is null when the text is unchanged, and the three maps hold
 * encoded frames keyed by entity key.
 */
class DavDeviceCalendarKeptTransfer(
    val requestId: String,
    val requestVersion: String,
    val plan: DavDeviceCalendarKeptPlan,
    val outgoing: DavDeviceCalendarOriginalUpdate?,
    val nativeTargets: Map<String, String>,
    val nativeBefore: Map<String, String>,
    val nativeCreates: Map<String, String> = emptyMap(),
)

/**
 * Runs on Dispatchers.Default. Any missing request, unconfirmed request or conflicting plan ends
 * in an exception instead of a transfer.
 */
suspend fun prepareDavDeviceCalendarKeptTransfer(
    binding: DavDeviceBinding,
    requestId: String,
    inventory: DavDeviceCalendarInventory,
    resource: CalDavResource,
    reference: CalendarOriginalReference,
    originals: CalendarOriginalDocuments,
    revisionEpochMillis: Long? = null,
    schemaVersion: Int = 2,
): DavDeviceCalendarKeptTransfer = withContext(Dispatchers.Default) {
    /**
     * single throws unless exactly one kept request has this id.
     */
    val request = binding.calendarKeeps.single { it.id == requestId }
    /**
     * A checkpoint is restored only when the request is CONFIRMED and its snapshot points at this
     * resource's href. Every other case throws confirmation_pending.
     */
    val checkpoint = request.takeIf {
        it.state == DavDeviceOperationState.CONFIRMED &&
            it.snapshot.resourceId == resource.href
    }?.let {
        DavDeviceCalendarKeptCheckpoint.restore(
            it.snapshot,
            binding,
            inventory,
            originals,
            schemaVersion,
        )
    } ?: throw DavDeviceCalendarKeptChangesUnavailable("confirmation_pending")
    val plan = checkpoint.plan(
        binding,
        inventory,
        resource,
        reference,
        originals,
        binding.direction,
        schemaVersion,
    )
    /**
     * A conflicting plan is never turned into text.
     */
    if (plan.action == DavDeviceCalendarKeptAction.CONFLICT) {
        throw DavDeviceCalendarKeptChangesUnavailable("conflict")
    }
    /**
     * The stored document is both the base text to rewrite and the baseline that decides whether
     * anything must be sent.
     */
    val before = originals.load(reference)
    val projected = prepareDavDeviceCalendarProjection(
        resource,
        originals,
        reference,
        request.snapshot.participants,
        schemaVersion,
    )
    /**
     * The review covers only this resource's slice of the inventory and is later handed to the
     * occurrence additions.
     */
    val review = reviewDavDeviceCalendarLocalResource(
        binding,
        resource.href,
        davCalendarKeepReviewInventory(binding, resource.href, inventory),
        originals,
    )
    val recipe = prepareDavCalendarKeptDocumentRecipe(
        binding, request, inventory, before, projected.events,
        plan.nativeProviderIds, plan.nativeUnits, plan.remoteUnits, review,
        revisionEpochMillis = revisionEpochMillis, schemaVersion = schemaVersion,
    )
    /**
     * When the recipe reproduces the stored text exactly, outgoing stays null and nothing is sent.
     * Membership frames are captured only when occurrences were added or removed.
     */
    val outgoing = recipe.text.takeUnless { it == before.text }?.let { text ->
        DavDeviceCalendarOriginalUpdate(
            binding.source, binding.id,
            binding.generation, resource.href,
            reference, resource.etag,
            inventory.revision, text, recipe.fields,
            if (recipe.membershipChanged) {
                captureDavCalendarKeptOperationFrames(recipe.nativeBefore, inventory)
            } else {
                emptyMap()
            },
            participationEdits = recipe.participationEdits,
        )
    }
    /**
     * The push version comes from the request, so the transfer carries the version it was prepared
     * against.
     */
    DavDeviceCalendarKeptTransfer(
        request.id,
        davCalendarKeepPushVersion(request),
        plan,
        outgoing,
        recipe.nativeTargets,
        recipe.nativeBefore,
        recipe.nativeCreates,
    )
}

/**
 * Turns the planned unit groups into new calendar text plus native frames. nativeUnits lists local
 * changes to push and remoteUnits lists remote changes to pull, both keyed by entity key. Removals
 * become exclusions, date changes are retargeted, and fields are patched. Additions are generated
 * next, and the result is verified by reprojection.
 */
internal suspend fun prepareDavCalendarKeptDocumentRecipe(
    binding: DavDeviceBinding,
    request: DavDeviceCalendarKeptRequest,
    inventory: DavDeviceCalendarInventory,
    before: CalendarOriginalDocument,
    events: List<DavDeviceProjectedCalendarEvent>,
    nativeProviderIds: Map<String, String>,
    nativeUnits: Map<String, Set<String>>,
    remoteUnits: Map<String, Set<String>>,
    review: DavDeviceCalendarLocalReview,
    revisionEpochMillis: Long? = null,
    schemaVersion: Int = 2,
    explicitSourceParticipation: Boolean = false,
): DavCalendarKeptDocumentRecipe {
    val reference = before.reference
    // Remote frames come from the projected events, keyed by entity key.
    val remote = davCalendarKeptRemoteFrames(binding, inventory, events)
    // Inventory rows are looked up by their id as text, matching the string ids in
    // nativeProviderIds.
    val rowsById = inventory.events.associateBy { it.id.toString() }
    // getValue throws when a planned native id is missing from the inventory.
    val localFrames = nativeProviderIds.mapValues { (_, id) ->
        davCalendarKeptFrame(inventory, rowsById.getValue(id))
    }
    // Keeps only the groups whose local and remote members actually differ.
    fun transfers(units: Map<String, Set<String>>) = units.mapValues { (key, groups) ->
        groups.filterTo(linkedSetOf()) {
            !davCalendarKeptMembersEquivalent(it, localFrames[key], remote[key])
        }
    }
    // Outbound groups are pushed into the text, and inbound groups are pulled into the native
    // targets further down.
    val outbound = transfers(nativeUnits)
    val inbound = transfers(remoteUnits)
    // Inbound membership with a remote member present is a create on the device. Without a remote
    // member, the key is later marked deleted=1.
    val incomingMembership = inbound.filterValues { "membership" in it }.keys
    val incomingCreates = incomingMembership.filterTo(linkedSetOf()) {
        davCalendarKeptMemberPresent(remote[it])
    }
    // An outbound membership change is a removal when the local member is gone and an addition
    // otherwise.
    val membership = outbound.filterValues { "membership" in it }.keys
    val removed = membership.filterTo(linkedSetOf()) {
        !davCalendarKeptMemberPresent(localFrames[it])
    }
    val added = membership - removed
    // The master is the one projected event without an originalStart. A membership change on it
    // would remove the whole series, so it is rejected.
    val master = events.single { it.originalStart == null }
    if (master.entityKey in membership) {
        throw DavDeviceCalendarOriginalUpdateUnsupported("deletion")
    }
    // Each removed occurrence id is normalized in UTC and split at commas, so one id can
    // contribute several exclusion values.
    val removalExclusions = removed.flatMap { key ->
        val event = events.single { it.entityKey == key }
        normalizeDavCalendarCreationDates(
            davCalendarOriginalOccurrenceId(event),
            event.values["originalAllDay"] == "1",
            "UTC",
        ).split(',')
    }.toSet()
    // Merges the removed occurrences into the sorted exdate list.
    fun withRemovalExclusions(values: Map<String, String?>): Map<String, String?> {
        // Example: a normalized exdate "b,a" with the removal "a" becomes "a,b", because
        // duplicates collapse and the list is sorted as strings.
        if (removalExclusions.isEmpty()) return values
        val previous = values["exdate"].orEmpty().takeIf { it.isNotEmpty() }?.let {
            normalizeDavCalendarCreationDates(
                it,
                values["allDay"] == "1",
                values["eventTimezone"].orEmpty(),
            ).split(',')
        }.orEmpty()
        return values + ("exdate" to (previous + removalExclusions).toSet().sorted().joinToString(","))
    }
    // The text is re-inspected on every call, so components always reflect the latest rewrite.
    fun document(text: String) = CalendarOriginalDocument(
        reference,
        text,
        inspectCalendarOriginal(text, reference.interpretationTimeZone),
    )
    // allDay follows the local side only when the local time unit is pushed. Otherwise it follows
    // the remote.
    val local = localFrames.getValue(master.entityKey)
    val desiredAllDay = if ("time" in outbound.getValue(master.entityKey)) {
        local.values["allDay"]
    } else {
        remote.getValue(master.entityKey).values["allDay"]
    }
    // If the pushed local rule will meet a different allDay, a local UNTIL must already have the
    // matching form: eight digits for all-day, or digits with a T and a trailing Z otherwise. Any
    // other form is a conflict.
    if ("recurrence" in outbound.getValue(master.entityKey) &&
        desiredAllDay != local.values["allDay"]
    ) {
        val until = local.values["rrule"].orEmpty().split(';')
            .singleOrNull { it.substringBefore('=').equals("UNTIL", ignoreCase = true) }
            ?.substringAfter('=')
        if (until != null &&
            (if (desiredAllDay == "1") !until.matches(Regex("[0-9]{8}")) else
                !until.matches(Regex("[0-9]{8}T[0-9]{6}Z")))
        ) {
            throw DavDeviceCalendarKeptChangesUnavailable("conflict")
        }
    }
    // The model of the master component is found by pairing components with their read events;
    // single throws unless exactly one component matches.
    val masterModel = before.components.zip(before.readEvents()).single { (component, _) ->
        component == master.originalComponent
    }.second
    var text = before.text
    // Removals are applied one after another, each to the text produced by the previous exclusion.
    for (key in removed) {
        val event = events.single { it.entityKey == key }
        text = excludeCalendarOriginalOccurrence(
            text,
            master.originalComponent,
            masterModel.copy(recurrenceId = davCalendarOriginalOccurrenceId(event)),
            reference.interpretationTimeZone,
        )
    }
    // Writes one derived occurrence as an explicit override into the current text, using the given
    // master model.
    fun materialize(model: CalendarEvent, event: DavDeviceProjectedCalendarEvent): String =
        materializeCalendarOriginalOccurrence(
            text,
            master.originalComponent,
            model.copy(recurrenceId = davCalendarOriginalOccurrenceId(event)),
            reference.interpretationTimeZone,
        )
    // This is true only when the recurrence unit is pushed and some native date field differs
    // between the local and remote frames.
    val nativeDatesChanged = "recurrence" in outbound.getValue(master.entityKey) &&
        davCalendarNativeDateFields.any {
            !davCalendarKeptFieldEquivalent(it, local, remote.getValue(master.entityKey))
        }
    // This is true when the time unit is pushed and either side has any non-empty date field.
    val timeHasDates = "time" in outbound.getValue(master.entityKey) &&
        davCalendarNativeDateFields.any {
            !remote.getValue(master.entityKey).values[it].isNullOrEmpty() ||
                !local.values[it].isNullOrEmpty()
        }
    // Before the date sets are retargeted, every derived occurrence is materialized into its own
    // component.
    if (nativeDatesChanged || timeHasDates) {
        val derivedEvents = projectDavDeviceCalendarDocument(
            document(text),
            request.snapshot.participants,
            schemaVersion,
        ).filter { it.derived }
        for (event in derivedEvents) {
            // The document and master model are re-read on each pass because every materialization
            // changes the text.
            val current = document(text)
            val model = current.components.zip(current.readEvents()).single { (component, _) ->
                component == master.originalComponent
            }.second
            // The edit time is pinned only when a revision time was supplied.
            text = if (revisionEpochMillis == null) {
                materialize(model, event)
            } else {
                withDavCalendarOriginalEditTime(revisionEpochMillis) { materialize(model, event) }
            }
        }
        val datedDocument = document(text)
        val datedMaster = projectDavDeviceCalendarDocument(
            datedDocument,
            request.snapshot.participants,
            schemaVersion,
        ).single { it.originalStart == null }
        // Desired values start from the projected master. Each field of a pushed unit is then
        // replaced by the local value, but only if the projection already has that field.
        val desired = datedMaster.values.toMutableMap()
        // A pushed exrule change is not supported.
        if ("recurrence" in outbound.getValue(master.entityKey) &&
            !davCalendarNativeValueEquivalent(
                "exrule", local.values["exrule"], remote.getValue(master.entityKey).values["exrule"],
            )
        ) {
            throw DavDeviceCalendarOriginalUpdateUnsupported("unit_field", setOf("exrule"))
        }
        for (unit in outbound.getValue(master.entityKey) - "membership") {
            for (field in davCalendarKeptUnitFields(unit)) {
                if (field in desired) desired[field] = local.values[field]
            }
        }
        // The removal exclusions are merged into exdate before normalization.
        desired += withRemovalExclusions(desired)
        // Each non-empty date field is normalized with the desired allDay and timezone. Any
        // failure names that field as unsupported.
        for (field in davCalendarNativeDateFields) {
            val value = desired[field]
            if (!value.isNullOrEmpty()) {
                desired[field] = try {
                    normalizeDavCalendarCreationDates(
                        value,
                        desired["allDay"] == "1",
                        desired["eventTimezone"].orEmpty(),
                    )
                } catch (e: Exception) {
                    throw DavDeviceCalendarOriginalUpdateUnsupported(
                        "unit_field",
                        setOf(field),
                    )
                }
            }
        }
        // The native row is merged with the desired values and marked dirty=0, then turned into a
        // baseline with three empty lists.
        val nativeRow = rowsById.getValue(nativeProviderIds.getValue(master.entityKey))
        val descriptor = DavDeviceCalendarNativeBaseline.of(
            DavDeviceCalendarRow.of(
                nativeRow.values + desired + ("dirty" to "0"),
            ),
            emptyList(),
            emptyList(),
            emptyList(),
        )
        val known = composeDavCalendarNativeOriginal(
            listOf(descriptor),
            master.originalComponent.uid,
            reference.interpretationTimeZone,
        )
        // Every projected event with an originalStart counts as an existing override for
        // retargeting.
        val overrideIds = projectDavDeviceCalendarDocument(
            datedDocument,
            request.snapshot.participants,
            schemaVersion,
        ).mapNotNullTo(HashSet()) { it.originalStart }
        text = retargetDavCalendarOriginalDateSets(
            datedDocument,
            descriptor.event,
            known,
            overrideIds,
            revisionEpochMillis,
        )
    }
    // Later steps work on the events projected from the text after removals and date handling.
    val parentDocument = document(text)
    val parentEvents = projectDavDeviceCalendarDocument(
        parentDocument,
        request.snapshot.participants,
        schemaVersion,
    )
    // Reminder edits are prepared only for keys whose reminders are pushed. A reminder_ambiguous
    // failure becomes a conflict, and any other unsupported failure is rethrown unchanged.
    val reminderRequests = linkedMapOf<String, DavCalendarReminderEdit>()
    for (key in outbound.filterValues { "reminders" in it }.keys) {
        reminderRequests[key] = try {
            prepareDavCalendarKeptReminderEdit(
                binding, request, key, inventory, remote.getValue(key),
                nativeProviderIds[key],
            )
        } catch (unsupported: DavDeviceCalendarOriginalUpdateUnsupported) {
            if (unsupported.code == "reminder_ambiguous") {
                throw DavDeviceCalendarKeptChangesUnavailable("conflict")
            }
            throw unsupported
        }
    }
    // Only reminder edits with actual changes go into the patch.
    val wireReminders = reminderRequests.filterValues { it.changes.isNotEmpty() }
    val participationRequests = linkedMapOf<String, DavCalendarParticipationEdit>()
    for (key in outbound.filterValues { "participants" in it }.keys) {
        // With explicit source participation, the edit is built from the native row, its attendees
        // matched by event_id, and the configured owner.
        participationRequests[key] = if (explicitSourceParticipation) {
            val row = rowsById.getValue(nativeProviderIds.getValue(key))
            prepareDavCalendarSourceParticipationEdit(
                remote.getValue(key),
                row,
                inventory.attendees.filter { it["event_id"] == row.id.toString() },
                davCalendarConfiguredSetup(binding, inventory.calendar).owner(binding),
                request.snapshot.participants,
            )
        } else {
            prepareDavCalendarKeptParticipationEdit(
                binding, request, key, inventory, nativeProviderIds[key],
            )
        }
    }
    // Each target is the remote frame with the edit applied. An edit goes on the wire only if it
    // changes the participants unit.
    val targetsAfterParticipation = participationRequests.mapValues { (key, edit) ->
        davCalendarParticipationTarget(remote.getValue(key), edit)
    }
    val wireParticipation = participationRequests.filter { (key, _) ->
        !davCalendarKeptUnitEquivalent(
            "participants", remote.getValue(key),
            targetsAfterParticipation.getValue(key),
        )
    }
    // Row values are copied from local frames for pushed units. && binds tighter than ||, so a
    // field is skipped when it is missing from the remote values. It is also skipped when a
    // participation edit exists for the key and the field is anything but selfAttendeeStatus.
    val rows = parentEvents.mapNotNull { event ->
        localFrames[event.entityKey]?.let { source ->
            val values = event.values.toMutableMap()
            for (group in outbound.getValue(event.entityKey) - "membership") {
                for (field in davCalendarKeptUnitFields(group)) {
                    if (group == "participants" &&
                        event.entityKey in participationRequests &&
                        field != "selfAttendeeStatus" ||
                        field !in remote.getValue(event.entityKey).values
                    ) {
                        continue
                    }
                    values[field] = source.values[field]
                }
            }
            reminderRequests[event.entityKey]?.let {
                // hasAlarm is 1 when the reminder edit keeps any minutes and 0 when it keeps none.
                values["hasAlarm"] = if (it.minutes.isEmpty()) "0" else "1"
            }
            event.entityKey to DavDeviceCalendarRow.of(source.values + values)
        }
    }.toMap()
    // Each event's explicit fields are the fields of its pushed units. Participation fields count
    // only with a wire participation edit, reminder fields only with a wire reminder edit, and
    // every other field only if local and remote differ.
    val fields = parentEvents.associate { parent ->
        val key = parent.entityKey
        val editable = outbound.getValue(key) - "membership"
        key to editable.flatMap { group ->
            if (group == "participants" && key in participationRequests) {
                davCalendarEditableParticipationFields
            } else {
                davCalendarKeptUnitFields(group)
            }
        }.filterTo(linkedSetOf()) { field ->
            if (field in davCalendarEditableParticipationFields) {
                key in wireParticipation
            } else if (field in davCalendarEditableReminderFields) {
                key in wireReminders
            } else {
                !davCalendarKeptFieldEquivalent(
                    field, localFrames.getValue(key), remote.getValue(key),
                )
            }
        }
    }
    // Fields outside the editable native, reminder and participation sets are rejected. Master
    // date fields are the exception when native dates changed, because retargeting has already
    // handled them.
    val unsupported = fields.flatMap { (key, explicitFields) ->
        explicitFields.filterNot {
            it in davCalendarEditableNativeFields ||
                it in davCalendarEditableReminderFields ||
                it in davCalendarEditableParticipationFields ||
                (nativeDatesChanged && key == master.entityKey &&
                    it in davCalendarNativeDateFields)
        }
    }.toSet()
    if (unsupported.isNotEmpty()) {
        throw DavDeviceCalendarOriginalUpdateUnsupported("unit_field", unsupported)
    }
    // Date fields are removed from the patched fields because retargeting already wrote them. The
    // master is passed as a key only when occurrences were removed.
    text = patchDavCalendarOriginal(
        document(text),
        request.snapshot.participants,
        rows,
        fields.mapValues { it.value - davCalendarNativeDateFields },
        revisionEpochMillis,
        wireReminders,
        if (removed.isEmpty()) emptySet() else setOf(master.entityKey),
        wireParticipation,
    )
    // The master row merges the native master row with the master projected from the patched text,
    // and the additions use it.
    val preparedDocument = document(text)
    val preparedMaster = projectDavDeviceCalendarDocument(
        preparedDocument, request.snapshot.participants, schemaVersion,
    ).single { it.originalStart == null }
    val masterRow = DavDeviceCalendarRow.of(
        rowsById.getValue(nativeProviderIds.getValue(master.entityKey)).values +
            preparedMaster.values,
    )
    // Added occurrences are re-created without their sync identity.
    val correctionRows = added.map { key ->
        DavDeviceCalendarRow.of(
            rowsById.getValue(nativeProviderIds.getValue(key)).values +
                mapOf("_sync_id" to null) +
                (1..10).associate { "sync_data$it" to null },
        )
    }
    // Comparing the patched sequence with the original master sequence tells the additions whether
    // the sequence has already moved.
    val baseSequence = preparedDocument.components.zip(preparedDocument.readEvents()).single { (component, _) ->
        component == master.originalComponent
    }.second.sequence
    fun prepareAdditions() = prepareDavCalendarOccurrenceAdditions(
        binding, review, inventory, preparedDocument, request.snapshot.participants,
        true,
        baseSequence != masterModel.sequence,
        correctionRows, masterRow,
    )
    val additions = if (revisionEpochMillis == null) {
        prepareAdditions()
    } else {
        withDavCalendarOriginalEditTime(revisionEpochMillis) { prepareAdditions() }
    }
    // Fields for the second patch come only from the additions, and events without any get an
    // empty set.
    val preparedFields = projectDavDeviceCalendarDocument(
        additions.document, request.snapshot.participants, schemaVersion,
    ).associate { parent ->
        parent.entityKey to (additions.fields[parent.entityKey] ?: emptySet())
    }
    // The final text patches the additions document. Additions rows replace earlier rows with the
    // same key.
    val membershipText = patchDavCalendarOriginal(
        additions.document, request.snapshot.participants,
        rows + additions.rows, preparedFields,
        revisionEpochMillis,
        additions.reminders,
        participationEdits = additions.participationEdits,
    )
    // Local frames are encoded unchanged as the state before the push.
    val nativeBefore = localFrames.mapValues { (_, frame) ->
        encodeDavCalendarKeptFrame(frame)
    }
    // Each patched key reports its explicit fields, its addition fields, and also exdate for the
    // master when occurrences were removed.
    val patchFields = localFrames.keys.associateWith { key ->
        (fields[key] ?: emptySet()) + (additions.fields[key] ?: emptySet()) +
            if (key == master.entityKey && removalExclusions.isNotEmpty()) {
                setOf("exdate")
            } else {
                emptySet()
            }
    }
    // The final text is reprojected into frames so that each pushed unit can be compared against
    // what the text now says.
    val after = davCalendarKeptRemoteFrames(
        binding, inventory,
        projectDavDeviceCalendarDocument(
            document(membershipText), request.snapshot.participants, schemaVersion,
        ),
    )
    // Every outbound unit has to survive the round trip through the generated text.
    for ((key, groups) in outbound) {
        // A removed key must be gone after the rewrite. An added key must be present and also have
        // an additions row.
        for (group in groups) {
            if (group == "membership") {
                if (if (key in removed) {
                        key in after
                    } else {
                        key !in after || key !in additions.rows
                    }
                ) {
                    throw DavDeviceCalendarOriginalUpdateUnsupported("membership")
                }
                continue
            }
            // For participants the expected frame is the edited target. For reminders it is the
            // local frame with hasAlarm derived from its reminders, and for any other unit it is
            // the local frame.
            val expectedSource = localFrames.getValue(key)
            var expected = when (group) {
                "participants" -> targetsAfterParticipation.getValue(key)
                "reminders" -> DavDeviceCalendarKeptFrame(
                    expectedSource.values + ("hasAlarm" to if (expectedSource.reminders.isEmpty()) "0" else "1"),
                    expectedSource.attendees,
                    expectedSource.reminders,
                    expectedSource.properties,
                )
                else -> expectedSource
            }
            // The master's recurrence unit is expected to carry the merged exdate.
            if (key == master.entityKey && group == "recurrence" && removalExclusions.isNotEmpty()) {
                expected = DavDeviceCalendarKeptFrame(
                    withRemovalExclusions(expected.values),
                    expected.attendees,
                    expected.reminders,
                    expected.properties,
                )
            }
            // Any mismatch rejects all fields of that unit as unsupported.
            if (!davCalendarKeptUnitEquivalent(group, expected, after.getValue(key))) {
                throw DavDeviceCalendarOriginalUpdateUnsupported(
                    "unit_roundtrip",
                    davCalendarKeptUnitFields(group),
                )
            }
        }
    }
    val derivedKeys = parentEvents.filter { it.derived }.mapTo(HashSet()) { it.entityKey }
    // Builds the native frame to write for each local key, then encodes it.
    val targets = localFrames.mapValues { (key, source) ->
        var target = source
        // An incoming create takes the reprojected values without identity fields, its attendees
        // and reminders, and deleted=0, while keeping the local properties.
        if (key in incomingCreates) {
            val fresh = after.getValue(key)
            target = DavDeviceCalendarKeptFrame(
                source.values +
                    fresh.values.filterKeys { it !in davCalendarNativeIdentityFields } +
                    mapOf("deleted" to "0"),
                fresh.attendees,
                fresh.reminders,
                source.properties,
            )
        } else if (key in incomingMembership) {
            target = DavDeviceCalendarKeptFrame(
                source.values + ("deleted" to "1"),
                source.attendees,
                source.reminders,
                source.properties,
            )
        }
        // Additions rows decide hasAlarm for keys they cover, and a reminder edit then recomputes
        // it from the target's reminders.
        additions.rows[key]?.let { style ->
            target = DavDeviceCalendarKeptFrame(
                target.values + ("hasAlarm" to style["hasAlarm"]),
                target.attendees,
                target.reminders,
                target.properties,
            )
        }
        if (key in reminderRequests) {
            target = DavDeviceCalendarKeptFrame(
                target.values + ("hasAlarm" to if (target.reminders.isEmpty()) "0" else "1"),
                target.attendees,
                target.reminders,
                target.properties,
            )
        }
        // Pulled units overwrite the target with the remote values.
        for (group in inbound.getValue(key) - "membership") {
            target = overlayKeptUnit(target, remote.getValue(key), group)
        }
        // Units changed by the rewrite are found by comparing the remote frame with the
        // reprojected frame, and only when both exist.
        val derivedChanges = if (remote[key] != null && after[key] != null) {
            davCalendarKeptChangedFields(remote.getValue(key), after.getValue(key))
                .map { davCalendarKeptUnit(it) }
                .toSet()
        } else {
            emptySet()
        }
        // Units changed only by the generated text follow it when the local side did not move.
        for (group in derivedChanges - outbound.getValue(key)) {
            // The master's participation reply is copied onto a derived occurrence only when its
            // self status and own attendee status match the old remote. Otherwise a unit follows
            // the rewritten text only if the local side still equals the old remote.
            val reply = wireParticipation[master.entityKey]
            val oldRemote = remote.getValue(key)
            fun ownStatus(frame: DavDeviceCalendarKeptFrame): String? =
                frame.attendees.singleOrNull {
                    it["attendeeEmail"].equals(reply?.participant, true)
                }?.get("attendeeStatus")
            if (group == "participants" && reply != null && key in derivedKeys &&
                source.values["selfAttendeeStatus"] == oldRemote.values["selfAttendeeStatus"] &&
                ownStatus(source) != null &&
                ownStatus(source) == ownStatus(oldRemote)
            ) {
                target = davCalendarParticipationTarget(target, reply)
                continue
            }
            if (davCalendarKeptUnitEquivalent(group, source, oldRemote)) {
                target = overlayKeptUnit(target, after.getValue(key), group)
            }
        }
        // The master target also carries the merged exdate.
        if (key == master.entityKey && removalExclusions.isNotEmpty()) {
            target = DavDeviceCalendarKeptFrame(
                withRemovalExclusions(target.values),
                target.attendees,
                target.reminders,
                target.properties,
            )
        }
        // Upgrading a snapshot from schema 1 to 2 adjusts the target's rdate start before
        // encoding.
        if (request.snapshot.schemaVersion == 1 && schemaVersion == 2) {
            target = davCalendarRdateStartFrame(target)
        }
        encodeDavCalendarKeptFrame(target)
    }
    // Incoming creates without a local frame are encoded straight from the reprojected text.
    val nativeCreates = (incomingCreates - localFrames.keys).associateWith {
        encodeDavCalendarKeptFrame(after.getValue(it))
    }
    return DavCalendarKeptDocumentRecipe(
        text = membershipText,
        fields = patchFields,
        membershipChanged = membership.isNotEmpty(),
        nativeTargets = targets,
        nativeBefore = nativeBefore,
        nativeCreates = nativeCreates,
        participationEdits = wireParticipation + additions.participationEdits,
    )
}

/**
 * Copies one unit from remote onto local. A field changes only when the remote frame has that key,
 * attendees and reminders are overlaid only for their own unit, and properties always stay local.
 */
fun overlayKeptUnit(
    local: DavDeviceCalendarKeptFrame,
    remote: DavDeviceCalendarKeptFrame,
    group: String,
): DavDeviceCalendarKeptFrame {
    val native = local.values.toMutableMap()
    davCalendarKeptUnitFields(group).forEach { field ->
        if (field in remote.values) native[field] = remote.values[field]
    }
    // Attendees are matched by trimmed, lowercased email together with relationship.
    val attendees = if (group != "participants") local.attendees else
        overlayKeptChildren(
            local.attendees,
            remote.attendees,
            setOf(
                "attendeeEmail", "attendeeName", "attendeeRelationship", "attendeeType",
                "attendeeStatus",
            ),
        ) { row ->
            CollectionFields.encode(
                *arrayOf(
                    row["attendeeEmail"]
                        .orEmpty()
                        .trim()
                        .lowercase(),
                    row["attendeeRelationship"].orEmpty(),
                ),
            )
        }
    // Reminders are matched by minutes and method.
    val reminders = if (group != "reminders") local.reminders else
        overlayKeptChildren(
            local.reminders,
            remote.reminders,
            setOf("minutes", "method"),
        ) { row -> CollectionFields.encode(*arrayOf(row["minutes"].orEmpty(), row["method"].orEmpty())) }
    return DavDeviceCalendarKeptFrame(native, attendees, reminders, local.properties)
}

// Takes the fresh children and keeps unknown columns of the matching old child.
private fun overlayKeptChildren(
    old: List<Map<String, String?>>,
    fresh: List<Map<String, String?>>,
    known: Set<String>,
    identity: (Map<String, String?>) -> String,
): List<Map<String, String?>> {
    // Duplicate identities among the fresh children make the match ambiguous.
    val freshIds = fresh.map(identity)
    if (freshIds.toSet().size != fresh.size) {
        throw DavDeviceCalendarKeptChangesUnavailable("child_identity")
    }
    // For each fresh child, the matching old child's columns outside the known set are kept and
    // the fresh columns win. Example: old {minutes=10, method=1, x=y} with fresh {minutes=10,
    // method=1} gives {x=y, minutes=10, method=1}.
    val bySource = old.groupBy(identity)
    return fresh.map { row ->
        val source = bySource[identity(row)].orEmpty()
        if (source.size > 1) throw DavDeviceCalendarKeptChangesUnavailable("child_identity")
        (source.singleOrNull().orEmpty() - known) + row
    }
}
