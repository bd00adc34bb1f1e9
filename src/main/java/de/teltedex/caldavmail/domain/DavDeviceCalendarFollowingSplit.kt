/*
 * Detects when a device calendar has split a recurring series into a shortened old master and a
 * new head, and builds the two iCalendar texts that send that split back to the server.
 * observeDavCalendarFollowingSplit builds the split graph from accepted rows and the live
 * inventory. The kept variant first rebuilds those accepted rows from a confirmed keep snapshot.
 * Both prepare functions remove the new subtree from the inventory with
 * withoutDavCalendarFollowingSubtree, plan the old resource's update against that smaller
 * inventory, and call prepareDavCalendarFollowingFork to derive the new resource from the old
 * original. A missing new head yields null, while each rejected shape throws
 * DavDeviceCalendarOriginalUpdateUnsupported with a code starting with split_.
 */
package de.teltedex.caldavmail.domain

/**
 * Builds the split for a resource under a confirmed keep, where the accepted state comes from the
 * keep snapshot rather than from a local review. Returns null when no new head row exists. When
 * server is given, its original and resource replace the snapshot's, but only if they name the
 * same document, time zone and href.
 */
suspend fun prepareDavCalendarKeptFollowingOriginals(
    binding: DavDeviceBinding,
    requestId: String,
    inventory: DavDeviceCalendarInventory,
    originals: CalendarOriginalDocuments,
    newUid: String,
    revisionEpochMillis: Long? = null,
    server: DavCalendarFollowingServerOriginal? = null,
): DavCalendarFollowingOriginals? {
    // single throws unless exactly one keep has this id.
    val request = binding.calendarKeeps.single { it.id == requestId }
    val graph = observeDavCalendarKeptFollowingSplit(binding, request, inventory) ?: return null
    // The phase and direction check runs after the graph is observed, so an absent split still
    // returns null in an inactive, unseeded or server-to-device-only binding.
    if (
        binding.phase != DavDevicePhase.ACTIVE ||
        !binding.initialSeedComplete ||
        binding.direction == DavDeviceDirection.DAV_TO_DEVICE
    ) throw DavDeviceCalendarOriginalUpdateUnsupported("split_direction")
    val snapshot = request.snapshot
    // A server-supplied original may replace the snapshot's, but the require below demands the
    // same document id read in the same time zone.
    val reference = server?.original ?: snapshot.remoteOriginal
    require(
        reference.id == snapshot.remoteOriginal.id &&
            reference.interpretationTimeZone == snapshot.remoteOriginal.interpretationTimeZone
    )
    val remote = originals.load(reference)
    val resource = server?.resource
        ?: CalDavResource(snapshot.resourceId, snapshot.remoteVersion, remote.text)
    // Ensures the resource text is exactly the loaded original text, so the planned transfer and
    // the fallback oldText describe one document.
    require(resource.href == snapshot.resourceId && resource.icalendar == remote.text)
    // The keep transfer is planned as if the new head and its children did not exist, so the old
    // resource receives only the shortened series.
    val inventory1 = withoutDavCalendarFollowingSubtree(binding, graph, inventory, request)
    val planned = prepareDavDeviceCalendarKeptTransfer(
        binding,
        requestId,
        inventory1,
        resource,
        reference,
        originals,
        revisionEpochMillis,
    )
    // nativeBefore is rebuilt by looking up each planned frame's _id in the full inventory and
    // re-encoding that row. The stored before-images therefore reflect the rows as they are, not
    // the reduced inventory, where a clean old master is marked dirty. A missing or duplicated _id
    // throws.
    val transfer = DavDeviceCalendarKeptTransfer(
        planned.requestId,
        planned.requestVersion,
        planned.plan,
        planned.outgoing,
        planned.nativeTargets,
        planned.nativeBefore.mapValues { (_, encoded) ->
            val id = decodeDavCalendarKeptFrame(encoded).values.getValue("_id")
            val row = inventory.events.single { it.id.toString() == id }
            encodeDavCalendarKeptFrame(davCalendarKeptFrame(inventory, row))
        },
        planned.nativeCreates,
    )
    // The old master's common member supplies the source original and the baseline projection that
    // the fork compares against.
    val common = davCalendarKeptMembers(binding, snapshot).getValue(graph.oldMasterKey).common
        ?: throw DavDeviceCalendarBaselineUnavailable("source_reference")
    val original = checkNotNull(common.original)
    val before = originals.load(original)
    // The master is the component with an empty recurrence id; single throws if there is none or
    // more than one.
    val master = before.components.single { it.recurrenceId.isEmpty() }
    // The cut is taken from the series as last accepted in the keep snapshot.
    val acceptedEvents = snapshot.localFrames.values
        .map(::decodeDavCalendarKeptFrame)
        .filter { it.values["deleted"] != "1" }
        .map {
            // Each accepted frame is forced clean with dirty 0 and given empty attendees,
            // reminders and properties, so only the event columns feed the composed series.
            DavDeviceCalendarNativeBaseline.of(
                DavDeviceCalendarRow.of(it.values + ("dirty" to "0")),
                emptyList(),
                emptyList(),
                emptyList(),
            )
        }
    // The accepted series is composed in the source's time zone under the source master's uid.
    val recurrenceText = composeDavCalendarNativeOriginal(
        acceptedEvents,
        master.uid,
        before.reference.interpretationTimeZone,
    )
    val recurrence = CalendarOriginalDocument(
        before.reference,
        recurrenceText,
        inspectCalendarOriginal(recurrenceText, before.reference.interpretationTimeZone),
    )
    val component = recurrence.components.single { it.recurrenceId.isEmpty() }
    // The cut is measured against the accepted series, using the old master's current, shortened
    // rrule, which observeDavCalendarFollowingSplit already required to be non-empty.
    val cut = davCalendarFollowingCut(recurrence, component, graph.oldRows.getValue(graph.oldMasterKey)["rrule"]!!)
    // The fork starts from the source original and its master, with the old master's baseline
    // projection as the reference for inherited values.
    val newText = prepareDavCalendarFollowingFork(
        binding,
        before,
        master,
        newUid,
        graph,
        DavDeviceCalendarNativeBaseline.decode(common.baselineProjection),
        inventory,
        snapshot.participants,
        revisionEpochMillis,
    )
    // oldText falls back to the server text when the keep transfer produces no outgoing text.
    return DavCalendarFollowingOriginals(
        bindingId = binding.id,
        generation = binding.generation,
        previous = reference,
        expectedRemoteVersion = resource.etag,
        resourceId = snapshot.resourceId,
        oldText = transfer.outgoing?.text ?: remote.text,
        newText = newText,
        newUid = newUid,
        participants = snapshot.participants,
        cut = cut,
        graph = graph,
        keptTransfer = transfer,
        revisionEpochMillis = revisionEpochMillis,
    )
}

/**
 * Builds the split for a resource with no keep, using a local review as the accepted state. The
 * require sends resources that have a keep to the kept variant.
 */
suspend fun prepareDavCalendarFollowingOriginals(
    binding: DavDeviceBinding,
    resourceId: String,
    inventory: DavDeviceCalendarInventory,
    originals: CalendarOriginalDocuments,
    newUid: String,
    revisionEpochMillis: Long? = null,
): DavCalendarFollowingOriginals? {
    require(binding.calendarKeeps.none { it.snapshot.resourceId == resourceId })
    val review = reviewDavDeviceCalendarLocalResource(binding, resourceId, inventory, originals)
    // The accepted rows are the review's baseline events, keyed by entity key.
    val graph = observeDavCalendarFollowingSplit(
        binding,
        resourceId,
        review.events.associate { it.mapping.entityKey to it.baseline.event },
        inventory,
    ) ?: return null
    // As in the kept variant, direction is checked only after a split has been found.
    if (!review.directionAllowsPush) {
        throw DavDeviceCalendarOriginalUpdateUnsupported("split_direction")
    }
    val original = review.original
    val before = originals.load(original)
    val component = before.components.single { it.recurrenceId.isEmpty() }
    // Unlike the kept variant, the cut is taken from the source original itself, against the old
    // master's current shortened rrule.
    val cut = davCalendarFollowingCut(before, component, graph.oldRows.getValue(graph.oldMasterKey)["rrule"]!!)
    val inventory1 = withoutDavCalendarFollowingSubtree(binding, graph, inventory)
    // The old resource's update is planned on the reduced inventory. A null result means the
    // shortening produced nothing to send, which is reported as split_unchanged.
    val update = prepareDavDeviceCalendarOriginalUpdate(
        binding,
        resourceId,
        inventory1,
        originals,
        revisionEpochMillis,
    )
        ?: throw DavDeviceCalendarOriginalUpdateUnsupported("split_unchanged")
    // Participants come from the confirmed source matching this original and remote version;
    // requireNotNull throws when there is none.
    val participants = requireNotNull(
        davCalendarConfirmedSource(binding, resourceId, review.original, review.expectedRemoteVersion)
    ).participantAddresses
    // The old master's review baseline serves as originalMaster, the reference for values the new
    // series inherits.
    val newText = prepareDavCalendarFollowingFork(
        binding,
        before,
        component,
        newUid,
        graph,
        review.events.single { it.mapping.entityKey == graph.oldMasterKey }.baseline,
        inventory,
        participants,
        revisionEpochMillis,
    )
    return DavCalendarFollowingOriginals(
        bindingId = binding.id,
        generation = binding.generation,
        previous = review.original,
        expectedRemoteVersion = review.expectedRemoteVersion,
        resourceId = resourceId,
        oldText = update.text,
        newText = newText,
        newUid = newUid,
        participants = participants,
        cut = cut,
        graph = graph,
        revisionEpochMillis = revisionEpochMillis,
    )
}

/**
 * Derives the new resource's text from the source original in several steps. It forks the master
 * under newUid, moves its date sets onto the new head, and patches the head's differing fields and
 * reminders. It then materializes each missing child occurrence, patches the children, and matches
 * the components against the new rows. Throws split_properties or split_target_membership when the
 * new rows carry data this path cannot express.
 */
private fun prepareDavCalendarFollowingFork(
    binding: DavDeviceBinding,
    before: CalendarOriginalDocument,
    master: CalendarOriginalComponent,
    newUid: String,
    graph: DavCalendarFollowingSplitGraph,
    originalMaster: DavDeviceCalendarNativeBaseline,
    inventory: DavDeviceCalendarInventory,
    participants: Set<String>,
    revisionEpochMillis: Long?,
): String {
    val context = before.reference.interpretationTimeZone
    var text = forkDavCalendarFollowingMaster(before, master, newUid)
    // actual holds the decoded new head and its exception rows, as captured in the graph.
    val actual = graph.newFrames.values.map { DavDeviceCalendarNativeBaseline.decode(it) }
    val actualMaster = actual.single { it.event.id == graph.newMaster.id }
    // The new head must carry exactly the same extended properties as the original master,
    // compared as sorted encodings without ids.
    if (
        prepareDavCalendarFollowingForkOpaqueChildren(originalMaster.properties) !=
        prepareDavCalendarFollowingForkOpaqueChildren(actualMaster.properties)
    ) prepareDavCalendarFollowingForkUnsupported("properties")
    // Children of the new head may carry no extended properties at all; the identity check !==
    // excludes the head itself.
    if (actual.any { it !== actualMaster && it.properties.isNotEmpty() }) {
        prepareDavCalendarFollowingForkUnsupported("properties")
    }
    fun document(xml: String): CalendarOriginalDocument {
        // Each intermediate text is checked as UTF-8 and re-inspected, so every step works on a
        // parsed document of the latest text.
        originalUtf8(xml)
        return CalendarOriginalDocument(before.reference, xml, inspectCalendarOriginal(xml, context))
    }
    val target = actualMaster.event
    // Date sets are retargeted to the new head. The helper receives a document composed from the
    // head alone and the originalInstanceTime values of the new rows; non-numeric values are
    // skipped.
    text = retargetDavCalendarOriginalDateSets(
        document(text),
        target,
        composeDavCalendarNativeOriginal(listOf(actualMaster), newUid, context),
        graph.newRows.values.mapNotNullTo(HashSet()) { it["originalInstanceTime"]?.toLongOrNull() },
        revisionEpochMillis,
    )
    var projected = projectDavDeviceCalendarDocument(document(text), participants)
        .associateBy { it.entityKey }
    // Keys of derived entries are recorded before any materialization; in the child loop, their
    // reminders are compared with originalMaster instead of actualMaster.
    val inheritedPeriods = projected.values.filter { it.derived }.mapTo(HashSet()) { it.entityKey }
    // single throws unless exactly one projected entry lacks an originalStart, and that entry is
    // the head.
    val head = projected.values.single { it.originalStart == null }
    val headReminders = prepareDavCalendarFollowingForkReminders(originalMaster, actualMaster)
    val headFields = prepareDavCalendarFollowingForkFields(head, actualMaster)
    // Any reminder change between the original master and the new head adds all editable reminder
    // fields to the head's field set.
    if (headReminders.changes.isNotEmpty()) headFields += davCalendarEditableReminderFields
    // Only the head is patched here, so every other entity key gets an empty field set.
    text = patchDavCalendarOriginal(
        document(text),
        participants,
        mapOf(head.entityKey to target),
        projected.mapValues { (key, _) -> if (key == head.entityKey) headFields else emptySet() },
        revisionEpochMillis,
        if (headReminders.changes.isEmpty()) emptyMap() else mapOf(head.entityKey to headReminders),
    )
    // The fully composed new series lists every child occurrence that the new rows require.
    val generated = composeDavCalendarNativeOriginal(actual, newUid, context)
    val generatedDocument = CalendarOriginalDocument(
        before.reference,
        generated,
        inspectCalendarOriginal(generated, context),
    )
    val wanted = projectDavDeviceCalendarDocument(generatedDocument, participants).filter { it.originalStart != null }
    // The text is reprojected on each pass because every materialization changes it; children
    // already present are skipped.
    for (child in wanted) {
        projected = projectDavDeviceCalendarDocument(document(text), participants)
            .associateBy { it.entityKey }
        if (projected.containsKey(child.entityKey)) continue
        text = materializeDavCalendarFollowingOccurrence(
            text,
            document(text).components.single { it.recurrenceId.isEmpty() },
            davCalendarOriginalOccurrenceId(child),
            context,
            revisionEpochMillis,
        )
    }
    projected = projectDavDeviceCalendarDocument(document(text), participants)
        .associateBy { it.entityKey }
    val rows = linkedMapOf<String, DavDeviceCalendarRow>()
    val fields = projected.mapValuesTo(mutableMapOf<String, Set<String>>()) { emptySet<String>() }
    val reminders = linkedMapOf<String, DavCalendarReminderEdit>()
    for ((key, event) in projected) {
        val start = event.originalStart ?: continue
        // Each child entry must match exactly one new row by start. For example, an entry starting
        // at 1700000000000 needs exactly one row whose originalInstanceTime is 1700000000000; none
        // or several throws split_target_membership.
        val baseline = actual.singleOrNull { it.event["originalInstanceTime"]?.toLongOrNull() == start }
            ?: prepareDavCalendarFollowingForkUnsupported("target_membership")
        rows[key] = baseline.event
        // Reminders of inherited children are compared with the original master; those of all
        // other children are compared with the new head.
        val source = if (key in inheritedPeriods) originalMaster else actualMaster
        val edit = prepareDavCalendarFollowingForkReminders(source, baseline)
        fields[key] = prepareDavCalendarFollowingForkFields(event, baseline) +
            if (edit.changes.isEmpty()) emptySet() else davCalendarEditableReminderFields
        if (edit.changes.isNotEmpty()) reminders[key] = edit
    }
    // This second patch covers only the children; the head keeps the empty field set from
    // initialization and has no row here.
    text = patchDavCalendarOriginal(
        document(text),
        participants,
        rows,
        fields,
        revisionEpochMillis,
        reminders,
    )
    // Checks the final projected components against the new rows in this calendar under the source
    // master's uid; the result is discarded.
    davCalendarMatchComponentRows(
        binding,
        actual,
        projectDavDeviceCalendarDocument(document(text), participants),
        inventory.calendar,
        master.uid,
    )
    return text
}

/**
 * Observes a split for a confirmed keep. It rebuilds accepted rows from the snapshot's local
 * frames and finds the graph. It then checks that every accepted provider row still carries the
 * keep marker and that the keep is still accepted once the new subtree is removed.
 */
fun observeDavCalendarKeptFollowingSplit(
    binding: DavDeviceBinding,
    request: DavDeviceCalendarKeptRequest,
    inventory: DavDeviceCalendarInventory,
): DavCalendarFollowingSplitGraph? {
    binding.validate(); request.validate(binding)
    // The keep must be confirmed, its native step must not be dispatching, and the calendar must
    // encode exactly as it did when the snapshot was taken.
    require(
        request in binding.calendarKeeps &&
            request.state == DavDeviceOperationState.CONFIRMED &&
            request.nativeStep?.state != DavDeviceOperationState.DISPATCHING &&
            inventory.calendar.encode() == request.snapshot.calendarSignature
    )
    val members = davCalendarKeptMembers(binding, request.snapshot)
    // Each snapshot frame takes sync_data3 from the current provider row when one exists, so
    // accepted and current rows agree on that column.
    val rows = request.snapshot.localFrames.mapValues { (key, encoded) ->
        val frame = decodeDavCalendarKeptFrame(encoded)
        val current = inventory.events.singleOrNull { it.id.toString() == members.getValue(key).providerId }
        DavDeviceCalendarRow.of(
            frame.values + if (current == null) emptyMap() else mapOf("sync_data3" to current["sync_data3"])
        )
    }
    val graph = observeDavCalendarFollowingSplit(
        binding,
        request.snapshot.resourceId,
        rows,
        inventory,
    ) ?: return null
    // Unlike the rebuild above, single here throws if a member's provider row is gone or
    // duplicated.
    rows.keys.forEach { key ->
        val current = inventory.events.single { it.id.toString() == members.getValue(key).providerId }
        if (!davCalendarKeptNativeMarkerMatches(request, key, current)) {
            throw DavDeviceCalendarOriginalUpdateUnsupported("split_keep_marker")
        }
    }
    // Keep acceptance is rechecked on the inventory without the new subtree, with a clean old
    // master marked dirty, so the new rows do not count against the keep.
    val prior = withoutDavCalendarFollowingSubtree(binding, graph, inventory, request)
    if (!observeDavDeviceCalendarKeep(binding, request, prior)) {
        throw DavDeviceCalendarOriginalUpdateUnsupported("split_keep_acceptance")
    }
    return graph
}

/**
 * Returns the inventory without the new head and its exceptions, including their attendees,
 * reminders and extended properties. graph.newFrames is keyed by provider id, so its keys compare
 * directly with event ids.
 */
private fun withoutDavCalendarFollowingSubtree(
    binding: DavDeviceBinding,
    graph: DavCalendarFollowingSplitGraph,
    inventory: DavDeviceCalendarInventory,
    cleanKeep: DavDeviceCalendarKeptRequest? = null,
): DavDeviceCalendarInventory {
    val newIds = graph.newFrames.keys
    val oldMaster = graph.oldRows.getValue(graph.oldMasterKey)
    // A clean old master must match the kept frame apart from its shortened rule; it is then marked dirty again.
    val cleanSplitDelta = if (cleanKeep != null && oldMaster["dirty"] == "0") {
        // restored puts back the accepted rule. Its re-encoded frame must equal the accepted frame
        // with dirty 0 and the keep's marker as sync_data3, or split_keep_acceptance is thrown.
        val accepted = decodeDavCalendarKeptFrame(cleanKeep.snapshot.localFrames.getValue(graph.oldMasterKey))
        val restored = DavDeviceCalendarRow.of(oldMaster.values + ("rrule" to accepted.values["rrule"]))
        val expected = DavDeviceCalendarKeptFrame(
            accepted.values + mapOf(
                "dirty" to "0",
                "sync_data3" to davCalendarKeepMarker(cleanKeep),
            ),
            accepted.attendees,
            accepted.reminders,
            accepted.properties,
        )
        if (
            encodeDavCalendarKeptFrame(davCalendarKeptFrame(inventory, restored)) !=
            encodeDavCalendarKeptFrame(expected)
        ) {
            throw DavDeviceCalendarOriginalUpdateUnsupported("split_keep_acceptance")
        }
        true
    } else false
    val calendar = inventory.calendar
    return DavDeviceCalendarInventory.create(
        binding,
        calendar,
        inventory.events.filterNot { it.id.toString() in newIds }.map {
            // Only the old master row is changed. When there is no keep, or the old master is
            // already dirty, every row passes through unchanged.
            if (cleanSplitDelta && it.id == oldMaster.id) {
                DavDeviceCalendarRow.of(it.values + ("dirty" to "1"))
            } else it
        },
        inventory.attendees.filterNot { it["event_id"] in newIds },
        inventory.reminders.filterNot { it["event_id"] in newIds },
        inventory.extendedProperties.filterNot { it["event_id"] in newIds },
    )
}

/**
 * Compares accepted rows with the live inventory to find a following split. Returns null when no
 * candidate new head exists; any other inconsistent shape throws with a split_ code.
 */
fun observeDavCalendarFollowingSplit(
    binding: DavDeviceBinding,
    resourceId: String,
    accepted: Map<String, DavDeviceCalendarRow>,
    inventory: DavDeviceCalendarInventory,
): DavCalendarFollowingSplitGraph? {
    require(binding.source.kind == DavDeviceKind.CALENDAR && inventory.bindingId == binding.id && accepted.isNotEmpty())
    // Accepted rows need non-blank keys and distinct provider ids.
    require(accepted.keys.none(String::isBlank) && accepted.values.map(DavDeviceCalendarRow::id).toSet().size == accepted.size)
    val prefix = davCalendarResourceKey(resourceId)
    // The old master is the only accepted row without an original_id; zero or several such rows
    // throw split_master.
    val oldMasterEntry = accepted.entries.singleOrNull { it.value["original_id"].isNullOrEmpty() }
        ?: observeDavCalendarFollowingSplitUnsupported("master")
    val oldMaster = oldMasterEntry.value
    // The old master must belong to this binding and resource, sit in the inventory's calendar and
    // have a sync id.
    require(
        oldMaster["sync_data1"] == binding.id &&
            oldMaster["sync_data2"] == prefix &&
            oldMaster["calendar_id"] == inventory.calendar.id.toString() &&
            !oldMaster["_sync_id"].isNullOrEmpty()
    )
    val acceptedIds = accepted.values.mapTo(HashSet()) { it.id.toString() }
    // A candidate head is an unaccepted top-level row that is either tagged for this binding and
    // resource or shares the old master's _sync_id.
    val candidates = inventory.events.filter { event ->
        event.id.toString() !in acceptedIds &&
            event["original_id"].isNullOrEmpty() &&
            event["originalInstanceTime"].isNullOrEmpty() &&
            (
                event["sync_data1"] == binding.id && event["sync_data2"] == prefix ||
                    event["_sync_id"] == oldMaster["_sync_id"]
                )
    }
    if (candidates.isEmpty()) return null
    val newMaster = candidates.singleOrNull()
        ?: observeDavCalendarFollowingSplitUnsupported("ambiguous_heads")
    val previous = inventory.events.singleOrNull { it.id == oldMaster.id }
        ?: observeDavCalendarFollowingSplitUnsupported("old_head_missing")
    // A live row has deleted 0, lastSynced 0 and dirty 0 or 1; any other value, including a
    // missing one, fails.
    fun live(row: DavDeviceCalendarRow) =
        row["deleted"] == "0" && row["lastSynced"] == "0" && row["dirty"] in setOf("0", "1")
    if (!live(previous) || !live(newMaster)) {
        observeDavCalendarFollowingSplitUnsupported("not_shortened")
    }
    val oldRule = oldMaster["rrule"]
    val newRule = previous["rrule"]
    // Compares the accepted rule with the current rule on the old master; both must be present and
    // not equivalent, meaning the series really was shortened.
    if (oldRule.isNullOrEmpty() || newRule.isNullOrEmpty() || davCalendarNativeValueEquivalent("rrule", oldRule, newRule)) {
        observeDavCalendarFollowingSplitUnsupported("not_shortened")
    }
    if (binding.mappings.any { it.providerId == newMaster.id.toString() }) {
        observeDavCalendarFollowingSplitUnsupported("already_owned")
    }
    // The new head must carry the same identity fields as the old master apart from _id; any
    // difference throws copied_identity.
    if ((davCalendarNativeIdentityFields - "_id").any { newMaster[it] != oldMaster[it] }) {
        observeDavCalendarFollowingSplitUnsupported("copied_identity")
    }
    val oldRows = linkedMapOf<String, DavDeviceCalendarRow>()
    // Accepted members must still exist, be live and keep their identity fields, and every member
    // except the master must point at the old master. oldRows stores their current rows under the
    // accepted keys.
    for ((key, acceptedRow) in accepted) {
        val current = inventory.events.singleOrNull { it.id == acceptedRow.id }
            ?: observeDavCalendarFollowingSplitUnsupported("member_missing")
        if (!live(current) || davCalendarNativeIdentityFields.any { current[it] != acceptedRow[it] }) {
            observeDavCalendarFollowingSplitUnsupported("member_identity")
        }
        if (acceptedRow !== oldMaster && acceptedRow["original_id"] != oldMaster.id.toString()) {
            observeDavCalendarFollowingSplitUnsupported("previous_parent")
        }
        oldRows[key] = current
    }
    val newRows = linkedMapOf(newMaster.id.toString() to newMaster)
    val masterIds = setOf(oldMaster.id.toString(), newMaster.id.toString())
    val acceptedSyncIds = accepted.values.mapNotNullTo(HashSet()) { it["_sync_id"]?.ifEmpty { null } }
    // Remaining rows are related if they hang under either master, are tagged for this resource,
    // or share an accepted sync id. Related rows must be live and not yet mapped.
    for (event in inventory.events.filterNot { it.id.toString() in acceptedIds || it.id == newMaster.id }) {
        val related = event["original_id"] in masterIds ||
            event["sync_data1"] == binding.id && event["sync_data2"] == prefix ||
            event["_sync_id"] in acceptedSyncIds
        if (related) {
            if (!live(event) || binding.mappings.any { it.providerId == event.id.toString() }) {
                observeDavCalendarFollowingSplitUnsupported("extra_member")
            }
            when {
                event["original_id"] == oldMaster.id.toString() -> {
                    // New exceptions of the old master are keyed by occurrence relative to its
                    // current row; a key that collides with an existing one throws.
                    val occurrence = davCalendarNativeOccurrenceKey(previous, event)
                    if (oldRows.put(occurrence, event) != null) {
                        observeDavCalendarFollowingSplitUnsupported("duplicate_occurrence")
                    }
                }
                event["original_id"] == newMaster.id.toString() -> {
                    // For exceptions of the new head, the occurrence key is computed and
                    // discarded, and the row is stored under its provider id.
                    davCalendarNativeOccurrenceKey(newMaster, event)
                    newRows[event.id.toString()] = event
                }
                else -> observeDavCalendarFollowingSplitUnsupported("unowned_member")
            }
        }
    }
    val futureOccurrenceKeys = newRows.values
        .filterNot { it.id == newMaster.id }
        .map { davCalendarNativeOccurrenceKey(newMaster, it) }
    // Two exceptions of the new head for the same occurrence throw duplicate_occurrence.
    if (futureOccurrenceKeys.toSet().size != futureOccurrenceKeys.size) {
        observeDavCalendarFollowingSplitUnsupported("duplicate_occurrence")
    }
    // Old frames are captured once by provider id and then re-keyed to the oldRows keys. New
    // frames stay keyed by provider id, like newRows, and the graph records the inventory
    // revision.
    val oldCaptured = captureDavCalendarCreateFrames(inventory, oldRows.values.mapTo(HashSet()) { it.id.toString() })
    return DavCalendarFollowingSplitGraph(
        oldMasterEntry.key,
        oldRows,
        newMaster,
        newRows,
        oldRows.mapValues { oldCaptured.getValue(it.value.id.toString()) },
        captureDavCalendarCreateFrames(inventory, newRows.keys),
        inventory.revision,
    )
}

/**
 * Dropping _id and event_id and sorting makes the comparison independent of row order and owning
 * event; two property rows that differ only in event_id encode the same.
 */
private fun prepareDavCalendarFollowingForkOpaqueChildren(rows: List<DavDeviceCalendarRow>): List<String> =
    rows.map { row ->
        encodeDavCalendarValues(row.values - setOf("_id", "event_id"))
    }.sorted()

/**
 * Keeps the editable native fields whose projected value is not equivalent to the value the
 * baseline would be created with.
 */
private fun prepareDavCalendarFollowingForkFields(
    event: DavDeviceProjectedCalendarEvent,
    baseline: DavDeviceCalendarNativeBaseline,
): LinkedHashSet<String> = davCalendarEditableNativeFields.filterTo(LinkedHashSet()) {
    !davCalendarNativeValueEquivalent(it, event.values[it], davCalendarCreationNativeValue(it, baseline))
}

/**
 * Builds the reminder edit from old's reminders to fresh's, passing the pair of event ids as
 * strings.
 */
private fun prepareDavCalendarFollowingForkReminders(
    old: DavDeviceCalendarNativeBaseline,
    fresh: DavDeviceCalendarNativeBaseline,
): DavCalendarReminderEdit = prepareDavCalendarReminderEdit(
    old.reminders,
    fresh.reminders,
    old.event.id.toString() to fresh.event.id.toString(),
)

/**
 * Prefixes the code with split_ and always throws.
 */
private fun prepareDavCalendarFollowingForkUnsupported(code: String): Nothing =
    throw DavDeviceCalendarOriginalUpdateUnsupported("split_$code")

/**
 * Same split_ prefixing as the fork helper, used by the observation path.
 */
private fun observeDavCalendarFollowingSplitUnsupported(reason: String): Nothing =
    throw DavDeviceCalendarOriginalUpdateUnsupported("split_$reason")
