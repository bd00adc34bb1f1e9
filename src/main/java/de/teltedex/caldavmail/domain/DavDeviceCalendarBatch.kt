/*
 * Turns one pull-upsert of a CalDAV resource into an ordered list of calendar-provider changes.
 * The projection is rebuilt from the stored payload and original document, and
 * validateDavCalendarWriteIdentity checks it against the binding and operation.
 * prepareDavDeviceCalendarBatch then hands off to the create-claim, echo or tracking builders, or
 * builds the list itself. That list holds ASSERT changes pinning the inventory rows, then deletes
 * of rows no longer projected, then writes of the master before its exceptions, each followed by
 * its attendee and reminder inserts. Later changes refer to earlier ones by list index, so this
 * order must be kept.
 */
package de.teltedex.caldavmail.domain



/**
 * Result of preparation: the inventory the changes were built against, plus the sync id computed
 * for each projected entity key.
 */
data class DavDeviceCalendarBatch(
    val binding: DavDeviceBinding,
    val operation: DavDeviceOperation,
    val projection: DavDeviceCalendarProjection,
    val before: DavDeviceCalendarInventory,
    val changes: List<DavCalendarChange>,
    val syncIds: Map<String, String>,
)

/**
 * Provider-set event fields; davCalendarProviderDerivedEventFields also drops them from written
 * values.
 */
val davCalendarProviderReadOnlyEventFields = setOf("selfAttendeeStatus")

suspend fun loadDavDeviceCalendarWriteProjection(
    operation: DavDeviceOperation, originals: CalendarOriginalDocuments,
): DavDeviceCalendarProjection {
    val payload = DavDeviceCalendarWritePayload.decode(operation.payloadReference)
    davDeviceCalendarMemberIdentity(payload.source.collectionId, payload.resourceId)
    val document = originals.load(payload.original)
    /**
     * The resource is rebuilt from the stored document text and the version the operation expects,
     * not from a fresh fetch.
     */
    val resource = CalDavResource(
        payload.resourceId, operation.expectedRemoteVersion, document.text,
    )
    return prepareDavDeviceCalendarProjection(
        resource,
        originals,
        payload.original,
        payload.participantAddresses,
        payload.schemaVersion,
    )
}

fun validateDavCalendarWriteIdentity(
    binding: DavDeviceBinding,
    operation: DavDeviceOperation,
    projection: DavDeviceCalendarProjection,
) {
    binding.validate()
    // Only calendar bindings that already have a provider calendar qualify.
    require(binding.source.kind == DavDeviceKind.CALENDAR && binding.provider != null)
    // The operation must belong to this binding and be a pull-upsert that is currently
    // dispatching.
    require(
        operation in binding.operations &&
            operation.state == DavDeviceOperationState.DISPATCHING &&
            operation.kind == DavDeviceOperationKind.PULL_UPSERT
    )
    // The operation is keyed by the digest of the projection's resource id, so a projection for
    // another resource fails here.
    require(operation.entityKey == davCalendarResourceKey(projection.resourceId))
    val payload = DavDeviceCalendarWritePayload.decode(operation.payloadReference)
    if (payload.source != binding.source) {
        throw DavDeviceCalendarProjectionUnsupported("resource_source")
    }
    // Re-encodes a payload from the binding source and this projection, carrying over only the
    // operation-linked fields, and requires it to equal the stored payload. The projection's
    // resource, original and participants must therefore be exactly what was enqueued.
    require(
        operation.payloadReference ==
            DavDeviceCalendarWritePayload.of(binding.source, projection).copy(
                pushOperationId = payload.pushOperationId,
                trackingOnly = payload.trackingOnly,
                createOperationId = payload.createOperationId,
                reviewParentId = payload.reviewParentId,
                pendingRestore = payload.pendingRestore,
            ).encode()
    )
    // Each linked parent id that is set must resolve against the binding's operations.
    if (payload.reviewParentId.isNotEmpty()) {
        require(davCalendarReconnectImportOperation(binding, operation))
    }
    if (payload.pushOperationId.isNotEmpty()) {
        require(davCalendarEchoParent(binding, operation) != null)
    }
    if (payload.createOperationId.isNotEmpty()) {
        require(davCalendarCreateClaimParent(binding, operation) != null)
    }
    davDeviceCalendarMemberIdentity(binding.source.collectionId, projection.resourceId)
    // A mapping of another resource that already claims one of this projection's entity keys would
    // let two resources share an event.
    if (
        binding.mappings.any { mapping ->
            mapping.resourceId != projection.resourceId &&
                projection.events.any { it.entityKey == mapping.entityKey }
        }
    ) {
        throw DavDeviceCalendarProjectionUnsupported("resource_identity")
    }
    // Both versions must yield the same non-null etag identity; a projection whose version has no
    // etag identity is rejected.
    val etag = calendarMailEtagIdentity(projection.remoteVersion)
    require(etag != null && etag == calendarMailEtagIdentity(operation.expectedRemoteVersion))
    require(projection.schemaVersion in 1..2 && projection.events.isNotEmpty())
    projection.original.validate()
    require(projection.original.interpretationTimeZone.isNotBlank())
    // Requires exactly one master with no originalStart and no duplicate entity keys. For example,
    // keys m, x1, x2 with starts null, t1, t2 pass, while two null starts fail.
    require(
        projection.events.count { it.originalStart == null } == 1 &&
            projection.events.map { it.entityKey }.toSet().size == projection.events.size
    )
    // All components must share one UID.
    require(projection.events.map { it.originalComponent.uid }.toSet().size == 1)
}

/**
 * Deterministic key for a resource: the same id always yields the same key, and this is the value
 * written to sync_data2.
 */
fun davCalendarResourceKey(resourceId: String): String =
    "dav-resource:${calendarOriginalDigest(resourceId.encodeToByteArray())}"

/**
 * The digest covers binding, resource and entity key together, so the same entity key under
 * another binding or resource gets a different sync id.
 */
fun davCalendarSyncId(bindingId: String, resourceId: String, entityKey: String): String =
    "morga-dav:${calendarOriginalDigest(CollectionFields.encode(bindingId, resourceId, entityKey).encodeToByteArray())}"

fun davCalendarEventRevision(
    inventory: DavDeviceCalendarInventory,
    event: DavDeviceCalendarRow,
): String = davCalendarNativeEventRevision(
    event, inventory.attendees, inventory.reminders, inventory.extendedProperties,
)

/**
 * Digest over the event row and its attendee, reminder and extended-property rows. Each child list
 * is filtered by event_id and sorted by id, so inventory order does not matter, while any change
 * to the event or a single child row changes the revision.
 */
internal fun davCalendarNativeEventRevision(
    event: DavDeviceCalendarRow,
    attendees: List<DavDeviceCalendarRow>,
    reminders: List<DavDeviceCalendarRow>,
    properties: List<DavDeviceCalendarRow>,
): String = calendarOriginalDigest(
    CollectionFields.encode(
        event.encode(),
        CollectionFields.encode(
            *attendees.filter { it["event_id"] == event.id.toString() }
                .sortedBy { it.id }.map { it.encode() }.toTypedArray(),
        ),
        CollectionFields.encode(
            *reminders.filter { it["event_id"] == event.id.toString() }
                .sortedBy { it.id }.map { it.encode() }.toTypedArray(),
        ),
        CollectionFields.encode(
            *properties.filter { it["event_id"] == event.id.toString() }
                .sortedBy { it.id }.map { it.encode() }.toTypedArray(),
        ),
    ).encodeToByteArray(),
)

internal fun prepareDavDeviceCalendarBatch(
    binding: DavDeviceBinding,
    operation: DavDeviceOperation,
    projection: DavDeviceCalendarProjection,
    before: DavDeviceCalendarInventory,
): DavDeviceCalendarBatch {
    validateDavCalendarWriteIdentity(binding, operation, projection)
    // Dispatchability is checked on a PREPARED copy, because the validated operation is already
    // DISPATCHING.
    require(operation.copy(state = DavDeviceOperationState.PREPARED).canDispatch(binding))
    // The inventory must be the provider revision the operation expected and must belong to this
    // binding; otherwise the changes would be built on stale rows.
    require(
        operation.expectedProviderVersion == before.revision &&
            before.bindingId == binding.id
    )
    require(binding.provider?.calendarId == before.calendar.id)
    // The provider calendar must carry this binding's id in cal_sync1.
    require(before.calendar["cal_sync1"] == binding.id)
    // Special payloads are routed first, in this order: a create claim wins over an echo, which
    // wins over tracking-only.
    if (DavDeviceCalendarWritePayload.decode(operation.payloadReference).createOperationId.isNotEmpty()) {
        return prepareDavDeviceCalendarCreateClaimBatch(
            binding, operation, projection, before,
        )
    }
    if (DavDeviceCalendarWritePayload.decode(operation.payloadReference).pushOperationId.isNotEmpty()) {
        return prepareDavDeviceCalendarEchoBatch(binding, operation, projection, before)
    }
    if (DavDeviceCalendarWritePayload.decode(operation.payloadReference).trackingOnly) {
        return prepareDavDeviceCalendarTrackingBatch(
            binding, operation, projection, before,
        )
    }
    // From here the full upsert is built. The capability check also returns the owner address used
    // to normalize organizer and attendee spellings.
    val setup = validateDavCalendarCapabilities(binding, before.calendar, projection)
    val owner = setup.owner(binding)
    // Sorting on a boolean puts false first, so the master precedes its exceptions. Exceptions
    // rely on the master's change index already being recorded.
    val events = projection.events.sortedBy { it.originalStart != null }
    require(
        events.count { it.originalStart == null } == 1 &&
            events.map { it.entityKey }.toSet().size == events.size
    )
    require(events.map { it.originalComponent.uid }.toSet().size == 1)

    val resourceKey = davCalendarResourceKey(projection.resourceId)
    val pendingRestore = DavDeviceCalendarWritePayload.decode(
        operation.payloadReference,
    ).pendingRestore
    // With a pending restore, rows come from the restore helper. Otherwise they are the rows
    // tagged with this binding in sync_data1 and the resource key in sync_data2.
    val existing = if (pendingRestore != null) {
        davCalendarImportRestoreRows(binding, operation, projection, before)
    } else {
        before.events.filter {
            it["sync_data1"] == binding.id && it["sync_data2"] == resourceKey
        }
    }
    val mappings = binding.mappings.filter { it.resourceId == projection.resourceId }
    if (pendingRestore != null) {
        // On restore, the calendar row and each kept frame, keyed by row id, must match what the
        // restore recorded.
        require(before.calendar.encode() == pendingRestore.calendarSignature)
        require(
            existing.associate {
                it.id.toString() to encodeDavCalendarKeptFrame(
                    davCalendarKeptFrame(before, it),
                )
            } == pendingRestore.before,
        )
    } else {
        // Without a restore, the tagged rows and the resource's mappings must name the same
        // provider ids in both directions.
        require(
            existing.map { it.id.toString() }.toSet() ==
                mappings.map { it.providerId }.toSet()
        ) { "Vorhandene Kalenderzeilen sind nicht vollständig bestätigt zugeordnet." }
        existing.forEach { row ->
            val mapping = mappings.single { it.providerId == row.id.toString() }
            // A dirty or deleted flag, or a revision differing from the one confirmed in the
            // mapping, means the row was edited locally since the last confirmation, so the write
            // is refused.
            require(
                row["dirty"] == "0" && row["deleted"] == "0" &&
                    mapping.providerVersion == davCalendarEventRevision(before, row)
            ) { "Die lokale Kalenderfassung wurde seit der letzten Bestätigung geändert." }
            require(
                row["_sync_id"] ==
                    davCalendarSyncId(binding.id, projection.resourceId, mapping.entityKey)
            )
        }
    }
    // Sync ids are computed for every projected entity, including entities that have no row yet.
    val syncIds = events.associate {
        it.entityKey to davCalendarSyncId(binding.id, projection.resourceId, it.entityKey)
    }
    // No row outside this resource's set may already hold one of those sync ids.
    require(
        before.events.none {
            it["_sync_id"] in syncIds.values && it !in existing
        }
    )
    val identifiedRows = existing.count {
        it["sync_data1"] == binding.id && it["sync_data2"] == resourceKey ||
            it["_sync_id"] in syncIds.values
    }
    // Order in this list matters, because event changes are later referenced by their position.
    val changes = mutableListOf<DavCalendarChange>()
    changes += davCalendarBatchAssertions(
        binding, projection.resourceId, before,
        existing, syncIds, identifiedRows,
    )
    if (pendingRestore != null) {
        // Collects the master row ids (frames without original_id) recorded by earlier restore
        // operations in the ancestor chain.
        val historicalRoots = davCalendarImportRestoreAncestors(binding, operation)
            .flatMap { ancestor ->
                (DavDeviceCalendarWritePayload.decode(ancestor.payloadReference)
                    .pendingRestore?.before ?: emptyMap()).values
            }
            .map(::decodeDavCalendarKeptFrame)
            .filter { it.values["original_id"].isNullOrEmpty() }
            .map { requireNotNull(it.values["_id"]) }
        // Combines parents referenced by current rows with those historical masters. The presence
        // of each parent and its number of exceptions are both asserted.
        val forks = existing.mapNotNull { it["original_id"] }.toSet() + historicalRoots
        changes += davCalendarNativeRowPresenceAssertions(
            before.calendar.id,
            forks,
            before.events.filter { it.id.toString() in forks },
        )
        changes += davCalendarParentClosureAssertions(before, forks)
    }
    // For a reconnect import, a foreign row with the same UID stops the write. Otherwise, the
    // count of unsynced rows with that UID is pinned to the ones in this resource.
    if (DavDeviceCalendarWritePayload.decode(operation.payloadReference).reviewParentId.isNotEmpty()) {
        val uid = events.first().originalComponent.uid
        if (davCalendarNativeUidConflict(before, uid, existing.mapTo(HashSet()) { it.id.toString() })) {
            throw DavDeviceCalendarProjectionUnsupported("resource_identity")
        }
        changes += DavCalendarChange(
            DavCalendarTable.EVENTS,
            DavCalendarChangeKind.ASSERT,
            "calendar_id=? AND lastSynced=0 AND uid2445=?",
            listOf(before.calendar.id.toString(), uid),
            expectedCount = existing.count { it["uid2445"] == uid },
        )
    }
    // Rows with an original_id (exceptions) are deleted before their masters.
    for (row in existing.filter { it["_sync_id"] !in syncIds.values }
        .sortedBy { it["original_id"] == null }) {
        // Each delete must hit exactly one row of this calendar.
        changes += DavCalendarChange(
            DavCalendarTable.EVENTS,
            DavCalendarChangeKind.DELETE,
            "_id=? AND calendar_id=?",
            listOf(row.id.toString(), before.calendar.id.toString()),
            expectedCount = 1,
        )
    }
    // Maps each entity key to the index of its event change, for use as a back reference.
    val eventOperations = mutableMapOf<String, Int>()
    val masterKey = events.single { it.originalStart == null }.entityKey
    val eventFields = setOf(
        "uid2445", "title", "description", "eventLocation", "dtstart", "dtend",
        "duration", "allDay", "eventTimezone", "eventEndTimezone", "rrule",
        "rdate", "exdate", "exrule", "organizer", "eventStatus", "availability",
        "accessLevel", "selfAttendeeStatus", "isOrganizer", "hasAlarm",
        "hasAttendeeData", "originalInstanceTime", "originalAllDay",
    )
    for (event in events) {
        // Projected values may only use these native event columns.
        require(event.values.keys.all { it in eventFields })
        // This is the row that currently bears the entity's sync id, or null when the entity must
        // be inserted.
        val current = existing.singleOrNull {
            it["_sync_id"] == syncIds.getValue(event.entityKey)
        }
        val values = davCalendarWriteValues(
            binding, operation, projection, event, owner,
        ).toMutableMap()
        val backrefs = mutableMapOf<String, Int>()
        // Exceptions point at the master by sync id; the master's own value is null.
        values["original_sync_id"] =
            if (event.originalStart == null) null else syncIds.getValue(masterKey)
        // original_id is cleared first. For an exception it is then set to the existing master's
        // row id, or, if the master is being inserted, to a back reference to that insert's index,
        // which the master-first order has already recorded.
        values["original_id"] = null
        if (event.originalStart != null) {
            val master = existing.singleOrNull {
                it["_sync_id"] == syncIds.getValue(masterKey)
            }
            if (master != null) values["original_id"] = master.id.toString()
            else backrefs["original_id"] = eventOperations.getValue(masterKey)
        }
        // Existing rows get the owner's attendee status reset and their attendees and reminders
        // deleted, so the children are rewritten from the projection below.
        if (current != null) {
            appendDavCalendarOwnStatusReset(
                changes, before, current.id.toString(), owner,
            )
            for (table in listOf(
                DavCalendarTable.ATTENDEES,
                DavCalendarTable.REMINDERS,
            )) {
                changes += DavCalendarChange(
                    table,
                    DavCalendarChangeKind.DELETE,
                    "event_id=?",
                    listOf(current.id.toString()),
                )
            }
        }
        // Taken before appending, so it is the index this event change will occupy. For example,
        // with 7 changes so far, the event lands at index 7 and its new children reference 7.
        val eventOperation = changes.size
        eventOperations[event.entityKey] = eventOperation
        val change = if (current == null) {
            DavCalendarChange(
                DavCalendarTable.EVENTS,
                DavCalendarChangeKind.INSERT,
                values = values,
                backReferences = backrefs,
            )
        } else {
            DavCalendarChange(
                DavCalendarTable.EVENTS,
                DavCalendarChangeKind.UPDATE,
                "_id=? AND calendar_id=?",
                listOf(current.id.toString(), before.calendar.id.toString()),
                values,
                backrefs,
                1,
            )
        }
        changes += change
        appendDavCalendarProjectedChildren(
            changes, eventOperation, current?.id?.toString(),
            davCalendarNativeAttendees(event, owner), event.reminders,
        )
    }
    // Rejects batches beyond the count or byte limits.
    checkDavCalendarBatchSize(changes)
    return DavDeviceCalendarBatch(
        binding, operation, projection, before, changes.toList(), syncIds,
    )
}

/**
 * Canonical form: keys sorted, each stored as key, marker, value. For example, {b=null, a=x}
 * becomes the fields a, 1, x, b, 0 and an empty value.
 */
fun encodeDavCalendarValues(values: Map<String, String?>): String =
    CollectionFields.encode(
        *values.toSortedMap().flatMap { (key, value) ->
            listOf(key, if (value == null) "0" else "1", value.orEmpty())
        }.toTypedArray(),
    )

fun decodeDavCalendarValues(raw: String): Map<String, String?> {
    // Input is capped at 32,000,000 characters before decoding.
    require(raw.length <= 32_000_000)
    val fields = CollectionFields.decode(raw)
    require(fields.size % 3 == 0)
    val values = mutableMapOf<String, String?>()
    var index = 0
    while (index < fields.size) {
        // Keys must be non-blank and unique.
        require(fields[index].isNotBlank() && fields[index] !in values)
        // Marker "0" stands for a null value, "1" for a present one.
        values[fields[index]] = when (fields[index + 1]) {
            "0" -> {
                require(fields[index + 2].isEmpty())
                null
            }
            "1" -> fields[index + 2]
            else -> throw IllegalArgumentException("device.calendar.native.value_marker")
        }
        index += 3
    }
    // Re-encoding must reproduce the input exactly, so only the canonical sorted form is accepted.
    require(encodeDavCalendarValues(values) == raw)
    return values
}

/**
 * Each child row is encoded and the encodings are sorted, so child order does not affect the
 * result.
 */
fun encodeDavCalendarChildren(rows: List<Map<String, String?>>): String =
    CollectionFields.encode(*rows.map(::encodeDavCalendarValues).sorted().toTypedArray())

/**
 * Event fields the provider derives itself; they are left out of written values.
 */
val davCalendarProviderDerivedEventFields =
    davCalendarProviderReadOnlyEventFields + "hasAlarm"

/**
 * Fails when the provider holds a non-zero self status but the owner has no attendee row.
 * Otherwise it resets every owner attendee row to status 0 and asserts how many rows it updates.
 */
internal fun appendDavCalendarOwnStatusReset(
    changes: MutableList<DavCalendarChange>,
    before: DavDeviceCalendarInventory,
    eventId: String,
    owner: String,
) {
    // Throws unless exactly one inventory row has this id.
    val event = before.events.single { it.id.toString() == eventId }
    val own = before.attendees.filter {
        it["event_id"] == eventId && it["attendeeEmail"] == owner
    }
    if (event["selfAttendeeStatus"] != "0" && own.isEmpty()) {
        throw DavDeviceCalendarProjectionUnsupported("provider_self_status")
    }
    if (own.isNotEmpty()) {
        changes += DavCalendarChange(
            DavCalendarTable.ATTENDEES,
            DavCalendarChangeKind.UPDATE,
            "event_id=? AND attendeeEmail=?",
            listOf(eventId, owner),
            mapOf("attendeeStatus" to "0"),
            expectedCount = own.size,
        )
    }
}

/**
 * Uses the operation id as the sync_data3 marker.
 */
fun davCalendarWriteValues(
    binding: DavDeviceBinding,
    operation: DavDeviceOperation,
    projection: DavDeviceCalendarProjection,
    event: DavDeviceProjectedCalendarEvent,
    owner: String = "",
): Map<String, String?> =
    davCalendarWriteValues(binding, operation.id, projection, event, owner)

internal fun davCalendarWriteValues(
    binding: DavDeviceBinding,
    marker: String,
    projection: DavDeviceCalendarProjection,
    event: DavDeviceProjectedCalendarEvent,
    owner: String = "",
): Map<String, String?> {
    // One fingerprint over the original, the remote version, the owner and every event with its
    // values and children, sorted by entity key. All rows of a resource therefore carry the same
    // sync_data5, and a change anywhere in the resource changes it.
    val fingerprint = calendarOriginalDigest(
        CollectionFields.encode(
            projection.original.encode(), projection.remoteVersion, owner,
            *projection.events.sortedBy { it.entityKey }.flatMap { item ->
                listOf(
                    item.entityKey,
                    encodeDavCalendarValues(item.values),
                    encodeDavCalendarChildren(item.attendees),
                    encodeDavCalendarChildren(item.reminders),
                )
            }.toTypedArray(),
        ).encodeToByteArray(),
    )
    val master = projection.events.single { it.originalStart == null }
    // Provider-derived fields are dropped, then bookkeeping columns are added. Because they sit on
    // the right of +, they override any projected value with the same key.
    return davCalendarNativeValues(event, owner)
        .filterKeys { it !in davCalendarProviderDerivedEventFields } + mapOf(
            "calendar_id" to checkNotNull(binding.provider?.calendarId).toString(),
            "_sync_id" to davCalendarSyncId(
                binding.id, projection.resourceId, event.entityKey,
            ),
            "dirty" to "0",
            "deleted" to "0",
            "sync_data1" to binding.id,
            "sync_data2" to davCalendarResourceKey(projection.resourceId),
            "sync_data3" to marker,
            "sync_data4" to event.entityKey,
            "sync_data5" to fingerprint,
            "original_sync_id" to if (event.originalStart == null) null
            else davCalendarSyncId(binding.id, projection.resourceId, master.entityKey),
        )
}

internal fun appendDavCalendarProjectedChildren(
    changes: MutableList<DavCalendarChange>,
    eventOperation: Int,
    eventId: String?,
    attendees: List<Map<String, String?>>,
    reminders: List<Map<String, String?>>,
) {
    // Attendees and reminders are checked against their allowed columns. For an existing event,
    // event_id is set directly; for a new event, it is a back reference to the index of the event
    // insert.
    for ((table, children, allowed) in listOf(
        Triple(
            DavCalendarTable.ATTENDEES,
            attendees,
            setOf("attendeeName", "attendeeEmail", "attendeeRelationship",
                "attendeeType", "attendeeStatus"),
        ),
        Triple(
            DavCalendarTable.REMINDERS,
            reminders,
            setOf("minutes", "method"),
        ),
    )) {
        for (child in children) {
            require(child.keys.all { it in allowed })
            changes += DavCalendarChange(
                table,
                DavCalendarChangeKind.INSERT,
                values = child + if (eventId == null) emptyMap() else mapOf("event_id" to eventId),
                backReferences = if (eventId == null) mapOf("event_id" to eventOperation)
                else emptyMap(),
            )
        }
    }
}

/**
 * For each chunk of up to 400 sorted ids, asserts that the calendar holds as many of them as the
 * inventory does. For example, 900 ids give chunks of 400, 400 and 100.
 */
internal fun davCalendarNativeRowPresenceAssertions(
    calendarId: Long,
    ids: Set<String>,
    rows: List<DavDeviceCalendarRow>,
): List<DavCalendarChange> = ids.sorted().chunked(400).map { chunk ->
    DavCalendarChange(
        DavCalendarTable.EVENTS,
        DavCalendarChangeKind.ASSERT,
        "calendar_id=? AND _id IN (${chunk.joinToString(",") { "?" }})",
        listOf(calendarId.toString()) + chunk,
        expectedCount = rows.count { it.id.toString() in chunk },
    )
}

fun davCalendarBatchAssertions(
    binding: DavDeviceBinding,
    resourceId: String,
    before: DavDeviceCalendarInventory,
    existing: List<DavDeviceCalendarRow>,
    syncIds: Map<String, String>,
    identifiedRowCount: Int = existing.size,
): List<DavCalendarChange> {
    val resourceKey = davCalendarResourceKey(resourceId)
    val changes = mutableListOf<DavCalendarChange>()
    // More than 800 sync ids make the batch unsupported.
    if (syncIds.size > 800) {
        throw DavDeviceCalendarProjectionUnsupported("batch_limit")
    }
    fun assertRows(table: DavCalendarTable, rows: List<DavDeviceCalendarRow>) {
        changes += davCalendarRowAssertions(table, rows)
    }
    // Counts unsynced rows tagged with this resource or holding any of its sync ids. A row added
    // or retagged since the inventory changes this count and fails the assertion.
    changes += DavCalendarChange(
        DavCalendarTable.EVENTS,
        DavCalendarChangeKind.ASSERT,
        selection = "calendar_id=? AND lastSynced=0 AND " +
            "((sync_data1=? AND sync_data2=?) OR " +
            "_sync_id IN (${syncIds.values.joinToString(",") { "?" }}))",
        arguments = listOf(
            before.calendar.id.toString(), binding.id, resourceKey,
        ) + syncIds.values,
        expectedCount = identifiedRowCount,
    )
    // Every column of the calendar row and of each existing event row must still hold its
    // inventory value.
    assertRows(DavCalendarTable.CALENDARS, listOf(before.calendar))
    assertRows(DavCalendarTable.EVENTS, existing)
    // The number of exceptions pointing at existing rows must match the inventory.
    changes += davCalendarParentClosureAssertions(before, existing.map { it.id.toString() })
    val children = listOf<Pair<DavCalendarTable, List<DavDeviceCalendarRow>>>(
        DavCalendarTable.ATTENDEES to before.attendees,
        DavCalendarTable.REMINDERS to before.reminders,
        DavCalendarTable.PROPERTIES to before.extendedProperties,
    )
    for ((table, rows) in children) {
        // These are the child rows belonging to this resource's events.
        val resourceRows = existing.map { it.id }.toHashSet()
            .let { ids -> rows.filter { it["event_id"]?.toLongOrNull() in ids } }
        // The child count is asserted for each chunk of 400 event ids, then each such child row is
        // pinned column by column.
        existing.map { it.id }.chunked(400).forEach { ids ->
            changes += DavCalendarChange(
                table,
                DavCalendarChangeKind.ASSERT,
                "event_id IN (${ids.joinToString(",") { "?" }})",
                ids.map(Long::toString),
                expectedCount = rows.count { it["event_id"]?.toLongOrNull() in ids },
            )
        }
        assertRows(table, resourceRows)
    }
    return changes
}

/**
 * Takes distinct, sorted parent ids in chunks of 400. Each chunk asserts that the number of
 * unsynced rows in the calendar whose original_id is in the chunk equals the inventory's count.
 */
fun davCalendarParentClosureAssertions(
    before: DavDeviceCalendarInventory,
    ids: Collection<String>,
): List<DavCalendarChange> =
    ids.distinct().sorted().chunked(400).map { parents ->
        DavCalendarChange(
            DavCalendarTable.EVENTS,
            DavCalendarChangeKind.ASSERT,
            "calendar_id=? AND lastSynced=0 AND original_id IN " +
                "(${parents.joinToString(",") { "?" }})",
            listOf(before.calendar.id.toString()) + parents,
            expectedCount = before.events.count { it["original_id"] in parents },
        )
    }

fun checkDavCalendarBatchSize(changes: List<DavCalendarChange>) {
    var bytes = 0L
    // The estimated size of each change is its selection, argument and value bytes plus 256. For
    // example, a 20-byte selection with two 3-byte arguments and no values counts as 282.
    changes.forEach { change ->
        bytes += change.selection.encodeToByteArray().size.toLong() +
            change.arguments.sumOf { it.encodeToByteArray().size.toLong() } +
            change.values.entries.sumOf {
                it.key.encodeToByteArray().size.toLong() + (it.value?.encodeToByteArray()?.size ?: 0)
            } + 256
    }
    // More than 1,500 changes or 450,000 estimated bytes makes the batch unsupported.
    if (
        changes.size > 1500 ||
        bytes > 450_000L
    ) {
        throw DavDeviceCalendarProjectionUnsupported("batch_limit")
    }
}

internal fun davCalendarRowAssertions(
    table: DavCalendarTable,
    rows: List<DavDeviceCalendarRow>,
): List<DavCalendarChange> = rows.map { row ->
    val args = mutableListOf<String>()
    // Produces one ASSERT per row, matching all columns in key order: null becomes IS NULL, and
    // other values compare as text through a bound argument. For example, {_id=5, title=null}
    // gives CAST(_id AS TEXT)=? AND title IS NULL with argument 5.
    val selection = row.values.entries.sortedBy { it.key }.joinToString(" AND ") { (key, value) ->
        require(Regex("[A-Za-z_][A-Za-z_0-9]*").matches(key))
        // Child-table columns are prefixed with their table name.
        val column = when (table) {
            DavCalendarTable.ATTENDEES -> "Attendees.$key"
            DavCalendarTable.REMINDERS -> "Reminders.$key"
            DavCalendarTable.PROPERTIES -> "ExtendedProperties.$key"
            else -> key
        }
        if (value == null) "$column IS NULL"
        else "CAST($column AS TEXT)=?".also { args += value }
    }
    DavCalendarChange(table, DavCalendarChangeKind.ASSERT, selection, args, expectedCount = 1)
}
