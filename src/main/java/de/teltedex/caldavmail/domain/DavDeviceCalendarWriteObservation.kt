/*
 * Decides whether a device calendar write is already reflected in the device inventory. The entry
 * function validates the write identity, then checks decoded payload fields in a fixed order and
 * hands off to the create-claim, echo, tracking or canonical observer. The canonical observer
 * validates again and calls the baseline check with the operation id as marker. The baseline check
 * matches each projected event to exactly one synced row and returns mappings only when every row
 * matches.
 */
@file:JvmName("DavDeviceCalendarWriterKt")

package de.teltedex.caldavmail.domain

fun observeDavDeviceCalendarWrite(binding: DavDeviceBinding, operation: DavDeviceOperation, projection: DavDeviceCalendarProjection, inventory: DavDeviceCalendarInventory): DavDeviceCalendarWrittenResource? {
    validateDavCalendarWriteIdentity(binding, operation, projection)
    return when {
        // Branch order sets precedence: a payload with both a create and a push operation id is
        // treated as a create claim, and the payload is decoded again for each branch tested.
        DavDeviceCalendarWritePayload.Companion.decode(operation.payloadReference).createOperationId.length > 0 -> observeDavDeviceCalendarCreateClaim(binding, operation, projection, inventory)
        DavDeviceCalendarWritePayload.Companion.decode(operation.payloadReference).pushOperationId.length > 0 -> observeDavDeviceCalendarEcho(binding, operation, projection, inventory)
        DavDeviceCalendarWritePayload.Companion.decode(operation.payloadReference).trackingOnly -> observeDavDeviceCalendarTracking(binding, operation, projection, inventory)
        // With a review parent, a null canonical observation falls back to the reconnect import
        // observer.
        DavDeviceCalendarWritePayload.Companion.decode(operation.payloadReference).reviewParentId.length > 0 -> observeDavDeviceCalendarCanonicalWrite(binding, operation, projection, inventory) ?: observeDavCalendarReconnectImport(binding, operation, projection, inventory)
        else -> observeDavDeviceCalendarCanonicalWrite(binding, operation, projection, inventory)
    }
}

internal fun observeDavDeviceCalendarCanonicalWrite(binding: DavDeviceBinding, operation: DavDeviceOperation, projection: DavDeviceCalendarProjection, inventory: DavDeviceCalendarInventory): DavDeviceCalendarWrittenResource? {
    validateDavCalendarWriteIdentity(binding, operation, projection)
    return observeDavCalendarCanonicalBaseline(binding, operation.id, projection, inventory)
}

// Returns the written resource only if the device rows match the projection exactly; any divergence yields null.
internal fun observeDavCalendarCanonicalBaseline(binding: DavDeviceBinding, marker: String, projection: DavDeviceCalendarProjection, inventory: DavDeviceCalendarInventory): DavDeviceCalendarWrittenResource? {
    val provider = binding.provider
    // A binding, provider or calendar mismatch returns null before capabilities are validated.
    if (inventory.bindingId != binding.id || provider == null || inventory.calendar.id != provider.calendarId) return null
    val setup = validateDavCalendarCapabilities(binding, inventory.calendar, projection)
    val owner = setup.owner(binding)
    val resourceKey = davCalendarResourceKey(projection.resourceId)
    // Rows count only when sync_data1 holds the binding id and sync_data2 the resource key; for
    // example, three projected events against four such rows give null.
    val rows = inventory.events.filter { it.get("sync_data1") == binding.id && it.get("sync_data2") == resourceKey }
    if (rows.size != projection.events.size) return null
    val mappings = ArrayList<DavDeviceMapping>()
    // single throws unless exactly one projected event has no original start.
    val master = projection.events.single { it.originalStart == null }
    val masterId = rows.singleOrNull({ it.get("_sync_id") == davCalendarSyncId(binding.id, projection.resourceId, master.entityKey) })?.id ?: return null
    for (event in projection.events) {
        val row = rows.singleOrNull({ it.get("_sync_id") == davCalendarSyncId(binding.id, projection.resourceId, event.entityKey) }) ?: return null
        // The master expects a null original_id, and each exception expects the master row id as a
        // string.
        val expectedValues = davCalendarWriteValues(binding, marker, projection, event, owner) + Pair("original_id", if (event.originalStart == null) null else masterId.toString())
        // Only rows whose dirty, deleted and lastSynced values are all "0" can match.
        if (row.get("dirty") != "0" || row.get("deleted") != "0" || row.get("lastSynced") != "0") return null
        if (expectedValues.entries.any({ row.get(it.key) != it.value })) return null
        if (row.get("hasAlarm") != event.values.get("hasAlarm") || row.get("selfAttendeeStatus") != event.values.get("selfAttendeeStatus")) return null
        val nativeAttendees = davCalendarNativeAttendees(event, owner)
        // Encodes the child rows of this event, reduced to the given fields.
        fun children(childRows: List<DavDeviceCalendarRow>, fields: Set<String>): String {
            return encodeDavCalendarChildren(childRows.filter({ it.get("event_id") == row.id.toString() }).map({ child -> fields.associateWith({ child.get(it).orEmpty() }) }))
        }
        // Attendees and reminders linked by event_id are reduced to the listed fields and compared
        // as encoded strings.
        if (children(inventory.attendees, setOf("attendeeName", "attendeeEmail", "attendeeRelationship", "attendeeType", "attendeeStatus")) != encodeDavCalendarChildren(nativeAttendees) || children(inventory.reminders, setOf("minutes", "method")) != encodeDavCalendarChildren(event.reminders)) return null
        // Each mapping stores the row revision and an encoded native baseline captured from the
        // inventory.
        mappings.add(DavDeviceMapping(event.entityKey, projection.resourceId, row.id.toString(), projection.remoteVersion, davCalendarEventRevision(inventory, row), DavDeviceCalendarNativeBaseline.Companion.capture(inventory, row).encode(), projection.original))
    }
    return DavDeviceCalendarWrittenResource(projection.resourceId, mappings, inventory)
}
