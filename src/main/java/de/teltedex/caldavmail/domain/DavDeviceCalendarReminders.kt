package de.teltedex.caldavmail.domain

/**
 * Holds the two field names "reminders" and "hasAlarm" as a set.
 */
val davCalendarEditableReminderFields = setOf("reminders", "hasAlarm")

/**
 * Turns two reminder row lists for one event into minute-level changes. Rows are paired by id
 * first, then a deleted row is paired with a new row that has the same minute, then one leftover
 * on each side is paired. Returns the changes and the set of minutes in `after`. When
 * `copiedParents` is given, the rows move from the first event id to the second, so `event_id` is
 * left out of the opaque comparison.
 */
fun prepareDavCalendarReminderEdit(
    before: List<DavDeviceCalendarRow>,
    after: List<DavDeviceCalendarRow>,
    copiedParents: Pair<String, String>? = null
): DavCalendarReminderEdit {
    fun unsupported(): Nothing = throw DavDeviceCalendarOriginalUpdateUnsupported("reminder_identity")
    // Accepts only a non-negative integer `minutes` with `method` equal to 1. For example, minutes
    // "15" with method "1" gives 15, while method "2" or minutes "-5" throws "reminder_identity".
    fun minute(value: DavDeviceCalendarRow) = value["minutes"]?.toIntOrNull()
        ?.takeIf { it >= 0 && value["method"]?.toIntOrNull() == 1 } ?: unsupported()
    // Fields that must match when one row replaces another under a new id. `_id`, `minutes` and
    // `method` are removed because they may differ, and `event_id` is also removed when the parent
    // changes.
    fun opaque(value: DavDeviceCalendarRow) = value.values - setOf("_id", "minutes", "method") -
        if (copiedParents == null) emptySet() else setOf("event_id")
    // Ids and minutes must each be unique within a list, so the maps keyed by id or by minute
    // below lose no rows. Calling `minute` here also rejects any row with a bad method or bad
    // minutes.
    if (before.distinctBy { it.id }.size != before.size ||
        after.distinctBy { it.id }.size != after.size ||
        before.map(::minute).toSet().size != before.size ||
        after.map(::minute).toSet().size != after.size
    ) unsupported()
    if (copiedParents != null) {
        // For a parent copy, the two event ids must differ, every row must sit under its side's
        // event, and no id may appear in both lists. This check throws IllegalArgumentException
        // rather than the unsupported error.
        require(copiedParents.first != copiedParents.second && before.all { it["event_id"] == copiedParents.first } && after.all { it["event_id"] == copiedParents.second } && before.none { old -> after.any { it.id == old.id } })
    }
    val old = before.associateBy { it.id }
    // New rows are the `after` rows whose id did not exist before, keyed by minute.
    val fresh = after.filterNot { it.id in old }.associateBy { minute(it) }.toMutableMap()
    // Maps each old id to the `after` row with the same id, or to null when that row is gone.
    val pairs = before.associate { it.id to after.singleOrNull { row -> row.id == it.id } }.toMutableMap()
    before.forEach { row ->
        val next = pairs[row.id]
        // A row that keeps its id may change only `minutes` and `method`. Any other differing
        // column is rejected.
        if (next != null && row.values - setOf("minutes", "method") != next.values - setOf("minutes", "method")) unsupported()
        if (next == null) {
            // A deleted row whose minute reappears on a new row counts as a re-creation of the
            // same reminder. It is paired only when the opaque fields match, and that new row is
            // then no longer counted as an addition.
            fresh.remove(minute(row))?.let { replacement ->
                if (opaque(row) != opaque(replacement)) unsupported()
                pairs[row.id] = replacement
            }
        }
    }
    val missing = before.filter { pairs[it.id] == null }
    // Old rows still unpaired are paired with new rows only as one old row against one new row.
    // For example, deleting 10 and adding 15 becomes a change from 10 to 15. Two deletions with
    // one addition throw "reminder_ambiguous". Leftovers on only one side stay plain deletions or
    // plain additions.
    if (missing.isNotEmpty() && fresh.isNotEmpty()) {
        if (missing.size != 1 || fresh.size != 1) throw DavDeviceCalendarOriginalUpdateUnsupported("reminder_ambiguous")
        val row = missing.single()
        val replacement = fresh.values.single()
        if (opaque(row) != opaque(replacement)) unsupported()
        pairs[row.id] = replacement
        fresh.clear()
    }
    // Emits a change for each old row, in id order, that was deleted or whose minute changed. An
    // unchanged minute emits nothing. Unpaired new rows follow as additions with a null previous
    // value.
    val changes = before.sortedBy { it.id }.mapNotNull { row ->
        val previous = minute(row)
        val current = pairs[row.id]?.let(::minute)
        if (current == null || previous != current) DavCalendarReminderChange(previous, current) else null
    } + fresh.values.sortedBy { it.id }.map { DavCalendarReminderChange(null, minute(it)) }
    return DavCalendarReminderEdit(changes, after.map(::minute).toSet())
}

/**
 * Validates projected reminder rows: method must be 1, minutes must be a non-negative integer, and
 * minutes must not repeat. Returns the minutes as a set. Failures throw IllegalArgumentException.
 */
fun davCalendarProjectedReminderMinutes(rows: List<Map<String, String?>>) =
    rows.map { require(it["method"]?.toIntOrNull() == 1); requireNotNull(it["minutes"]?.toIntOrNull()).also { minutes -> require(minutes >= 0) } }
        .also { require(it.toSet().size == it.size) }.toSet()

/**
 * Maps each entity key of `resource` to a captured create frame. Removed keys are dropped and
 * additions are keyed by their row id. Additions must not reuse a persisted key, and no two keys
 * may share a provider id. `getValue` throws if no frame was captured for an id.
 */
fun captureDavCalendarMappedFrames(
    binding: DavDeviceBinding,
    resource: String,
    inventory: DavDeviceCalendarInventory,
    additions: Map<String, DavDeviceCalendarRow> = emptyMap(),
    removals: Set<String> = emptySet()
): Map<String, String> {
    val persisted = binding.mappings.filter { it.resourceId == resource && it.entityKey !in removals }
    require(additions.keys.none { key -> persisted.any { it.entityKey == key } })
    val ids = persisted.associate { it.entityKey to it.providerId } + additions.mapValues { it.value.id.toString() }
    require(ids.values.toSet().size == ids.size)
    val frames = captureDavCalendarCreateFrames(inventory, ids.values.toSet())
    return ids.mapValues { frames.getValue(it.value) }
}

fun confirmedDavCalendarReminderRows(sent: List<DavDeviceCalendarRow>, projected: List<Map<String, String?>>): List<DavDeviceCalendarRow> {
    val expected = davCalendarProjectedReminderMinutes(projected)
    // The sent minutes must equal the projected minutes exactly, with no extra rows.
    require(sent.map { it["minutes"]?.toIntOrNull() }.toSet() == expected && sent.size == expected.size)
    return sent.map { row ->
        require(row["method"]?.toIntOrNull() == 1)
        val values = projected.single { it["minutes"]?.toIntOrNull() == row["minutes"]?.toIntOrNull() }
        // Each sent row is merged with the projected row for its minute. On shared keys the
        // projected values win.
        DavDeviceCalendarRow.of(row.values + values)
    }
}

/**
 * Caps input size and entry count. Each row must re-encode to exactly its input, so non-canonical
 * encodings are rejected.
 */
fun decodeDavCalendarReminderIdentities(raw: String) = raw.let { require(it.length <= 32_000_000); CollectionFields.decode(it) }.also { require(it.size < 100_000) }
    .map { encoded -> DavDeviceCalendarRow.of(decodeDavCalendarValues(encoded)).also { require(it.encode() == encoded) } }

/**
 * Replaces the frame's reminders with the given rows minus `_id` and `event_id`, so equivalence
 * checks ignore identity columns.
 */
private fun reminderIdentityFrame(frame: DavDeviceCalendarKeptFrame, rows: List<DavDeviceCalendarRow>) =
    DavDeviceCalendarKeptFrame(frame.values, frame.attendees, rows.map { it.values - setOf("_id", "event_id") }, frame.properties)

/**
 * The `ids` set is shared across all keys, so a reminder id may appear only once in the whole map.
 * Every row must belong to its frame's event, and the rows must be equivalent to the frame's
 * reminders.
 */
fun validateDavCalendarReminderIdentities(snapshot: DavDeviceCalendarKeptSnapshot, identities: Map<String, String>) {
    require(identities.keys.all { it in snapshot.localFrames })
    require(identities.values.sumOf { it.length.toLong() } <= 32_000_000)
    val ids = HashSet<Long>()
    identities.forEach { (key, encoded) ->
        val frame = decodeDavCalendarKeptFrame(snapshot.localFrames.getValue(key)); val rows = decodeDavCalendarReminderIdentities(encoded)
        require(rows.all { ids.add(it.id) && it["event_id"] == frame.values["_id"] })
        require(davCalendarKeptUnitEquivalent("reminders", frame, reminderIdentityFrame(frame, rows)))
    }
}

/**
 * For each local frame, takes the inventory reminders of that event. The key is kept only when
 * those reminders are equivalent to the frame's reminders, and kept rows are stored encoded in id
 * order. Frames whose device reminders diverge are omitted.
 */
fun captureDavCalendarReminderIdentities(snapshot: DavDeviceCalendarKeptSnapshot, inventory: DavDeviceCalendarInventory): Map<String, String> {
    require(snapshot.bindingId == inventory.bindingId)
    return snapshot.localFrames.mapNotNull { (key, encoded) ->
        val frame = decodeDavCalendarKeptFrame(encoded)
        val rows = inventory.reminders.filter { it["event_id"] == frame.values["_id"] }
        if (!davCalendarKeptUnitEquivalent("reminders", frame, reminderIdentityFrame(frame, rows))) null else key to
            CollectionFields.encode(*rows.sortedBy(DavDeviceCalendarRow::id).map(DavDeviceCalendarRow::encode).toTypedArray())
    }.toMap().also { validateDavCalendarReminderIdentities(snapshot, it) }
}

fun confirmedDavCalendarKeptReminderIdentities(
    binding: DavDeviceBinding,
    step: DavDeviceCalendarKeptNativeStep,
    inventory: DavDeviceCalendarInventory
): Map<String, String> {
    val accepted = step.acceptedSnapshot()
    val result = captureDavCalendarReminderIdentities(accepted, inventory).toMutableMap()
    // For keys not captured from the inventory, falls back to the reminders recorded in the step's
    // operation payload. `single` throws unless exactly one operation has the step's id.
    if (!step.remoteOnly) {
        val operation = binding.operations.single { it.id == step.stepId }
        val frames = if (operation.kind == DavDeviceOperationKind.PUSH_FOLLOWING) {
            DavCalendarFollowingPayload.decode(operation.payloadReference).intent.oldFrames
        } else DavDeviceCalendarPushPayload.decode(operation.payloadReference).nativeFrames
        frames.forEach { (key, encoded) ->
            if (key !in result && key in accepted.localFrames) {
                val target = decodeDavCalendarKeptFrame(accepted.localFrames.getValue(key))
                val sent = DavDeviceCalendarNativeBaseline.decode(encoded)
                // Children count as unchanged when the key is in `absent`, or when its before and
                // applied frames have equal reminders. A missing before or applied frame makes
                // this false.
                val unchangedChildren = key in step.absent || step.before[key]?.let { old ->
                    step.applied[key]?.let { applied -> decodeDavCalendarKeptFrame(old).reminders == decodeDavCalendarKeptFrame(applied).reminders }
                } == true
                if (unchangedChildren && davCalendarKeptUnitEquivalent("reminders", target, reminderIdentityFrame(target, sent.reminders))) {
                    result[key] = CollectionFields.encode(*sent.reminders.sortedBy(DavDeviceCalendarRow::id).map(DavDeviceCalendarRow::encode).toTypedArray())
                }
            }
        }
    }
    validateDavCalendarReminderIdentities(accepted, result)
    return result
}

fun prepareDavCalendarKeptReminderEdit(
    binding: DavDeviceBinding,
    request: DavDeviceCalendarKeptRequest,
    key: String,
    inventory: DavDeviceCalendarInventory,
    remote: DavDeviceCalendarKeptFrame,
    nativeProviderId: String? = null
): DavCalendarReminderEdit {
    fun unavailable(): Nothing = throw DavDeviceCalendarOriginalUpdateUnsupported("reminder_identity")
    fun minute(values: Map<String, String?>) = values["minutes"]?.toIntOrNull()?.takeIf { it >= 0 && values["method"]?.toIntOrNull() == 1 } ?: unavailable()
    val member = davCalendarKeptMembers(binding, request.snapshot).getValue(key)
    // Builds the native reminder rows this kept event had before, maps the remote reminders onto
    // them, and diffs the result against the device rows currently in the inventory.
    val providerId = nativeProviderId ?: member.providerId
    val accepted = decodeDavCalendarKeptFrame(request.snapshot.localFrames.getValue(key))
    val current = inventory.reminders.filter { it["event_id"] == providerId }
    val commonReminders = member.common?.let { DavDeviceCalendarNativeBaseline.decode(it.baselineProjection).reminders }.orEmpty()
    // Ids already taken by baseline or device reminders, so that generated ids never collide with
    // them.
    val used = (commonReminders + current).map(DavDeviceCalendarRow::id).toHashSet()
    // Returns the first id from `next` on that is not yet used and reserves it.
    fun allocate(next: Long): Long {
        var result = next
        while (result in used) result += 1L
        used.add(result)
        return result
    }
    // Generated ids start at 1 and advance past each one handed out. For example, with {1, 2, 5}
    // used, the first two allocations give 3 and then 4.
    var nextGeneratedId = 1L
    // Prefers the stored identities for this key. Otherwise it uses the common baseline reminders
    // if they match the accepted frame. Otherwise it rebuilds rows from the accepted frame,
    // reusing the id of the only device row with the same minute or else a generated id.
    val nativeBefore = request.nativeReminderIds[key]?.let(::decodeDavCalendarReminderIdentities) ?: reminderIdentityFrame(accepted, commonReminders).let { withParent ->
        if (davCalendarKeptUnitEquivalent("reminders", accepted, withParent)) commonReminders
        else accepted.reminders.map { row ->
            DavDeviceCalendarRow.of(row + mapOf(
                "_id" to (current.singleOrNull { minute(it.values) == minute(row) }?.id ?: allocate(nextGeneratedId).also { nextGeneratedId = it + 1L }).toString(),
                "event_id" to providerId
            ))
        }
    }
    if (nativeBefore.map { minute(it.values) }.toSet().size != nativeBefore.size) unavailable()
    val nativeByMinutes = nativeBefore.associateBy { minute(it.values) }
    // Also validates the remote rows, so the `minute` calls on them below cannot reject a row.
    val remoteMinutes = davCalendarProjectedReminderMinutes(remote.reminders)
    val unmatchedNative = nativeBefore.filter { minute(it.values) !in remoteMinutes }
    val unmatchedRemote = remote.reminders.filter { minute(it) !in nativeByMinutes }
    val sourceRows = remote.reminders.map { values ->
        val existing = nativeByMinutes[minute(values)] ?: unmatchedNative.takeIf { unmatchedNative.size == 1 && unmatchedRemote.size == 1 }?.single()
        DavDeviceCalendarRow.of((existing?.values ?: mapOf("_id" to allocate(nextGeneratedId).also { nextGeneratedId = it + 1L }.toString())) + values + ("event_id" to providerId))
    }
    // Diffs against the current device rows rather than `nativeBefore`, so the resulting changes
    // apply to what is on the device now.
    return prepareDavCalendarReminderEdit(current, sourceRows)
}
