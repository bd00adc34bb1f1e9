/*
 * Records one native step of a kept-calendar request: the frames seen before, the frames applied,
 * a checkpoint snapshot, and optional groups of inserted, removed, absent and retired frames plus
 * review flags. encode() writes a core v1 or v2 record and wraps it in one outer layer per extra
 * field group (v3 up to v8), and decode() peels those layers in reverse order, rejecting any input
 * that does not re-encode to the same text. validate() checks a step against its request and
 * binding. Review steps take one path; recreation, remote-only and push-backed steps take another,
 * and both paths run validateInsertions(). acceptedSnapshot() derives the snapshot a confirmed
 * step leaves behind, and review validation compares it with the request snapshot.
 */
package de.teltedex.caldavmail.domain

/**
 * Every map field holds encoded frames keyed by entity key, read back with
 * decodeDavCalendarKeptFrame. The creates map holds rows to insert, and created holds the same
 * rows as they were inserted.
 */
data class DavDeviceCalendarKeptNativeStep(
    val stepId: String,
    val requestVersion: String,
    val state: DavDeviceOperationState,
    val nativeVersion: String,
    val before: Map<String, String>,
    val applied: Map<String, String>,
    val checkpoint: DavDeviceCalendarKeptSnapshot,
    val remoteOnly: Boolean = false,
    val creates: Map<String, String> = emptyMap(),
    val created: Map<String, String> = emptyMap(),
    val removes: Map<String, String> = emptyMap(),
    val absent: Map<String, String> = emptyMap(),
    val retired: Map<String, String> = emptyMap(),
    val metadataAcceptance: Boolean = false,
    val restoreRemote: Boolean = false,
    val recreationOperationId: String = "",
    val reparented: Set<String> = emptySet(),
) {
    /**
     * True when either review flag is set. validate forbids setting both, and encode requires
     * exactly one of the two flags or a recreation id before it writes a v7 layer.
     */
    val reviewStep get() = metadataAcceptance || restoreRemote
    /**
     * True only when the step changes nothing (before, applied, creates, removes and retired are
     * all empty), at least one absent frame has an empty original_id, and the step is either not
     * remote-only or carries a recreation id. For example, remoteOnly=false, all of those maps
     * empty and absent={k: frame with original_id ""} gives true. validate uses this to admit
     * absent frames that have no original_id.
     */
    val sourceAbsenceAcknowledgement get() = (!remoteOnly || recreationOperationId.isNotEmpty()) &&
        before.isEmpty() && applied.isEmpty() && creates.isEmpty() && removes.isEmpty() &&
        retired.isEmpty() && absent.values.any { decodeDavCalendarKeptFrame(it).values["original_id"].isNullOrEmpty() }

    /**
     * Returns a constant, so frame maps and identifiers never appear when the step is rendered as
     * a string.
     */
    override fun toString() = "DavDeviceCalendarKeptNativeStep"

    // Each newer format wraps the encoding of this step without the fields it adds itself.
    fun encode(): String {
        // v8 is checked first, so it is always the outermost layer. It is only allowed for a
        // remote restore whose reparented keys all appear in both before and applied. The keys are
        // sorted so the output is deterministic, which the re-encode check in decode relies on.
        if (reparented.isNotEmpty()) {
            require(restoreRemote && reparented.all { it in before && it in applied })
            return CollectionFields.encode(*arrayOf("dav-calendar-kept-native-v8", copy(reparented = emptySet()).encode(),
                CollectionFields.encode(*reparented.sorted().toTypedArray()))).also { require(it.length <= 32_000_000) }
        }
        // The v7 suffix is "created:<id>" for a recreation, "remote" for restoreRemote and "1" for
        // metadataAcceptance. For example, restoreRemote=true yields suffix "remote" around the
        // encoding with all three fields cleared.
        if (reviewStep || recreationOperationId.isNotEmpty()) {
            return CollectionFields.encode(*arrayOf("dav-calendar-kept-native-v7",
                copy(metadataAcceptance = false, restoreRemote = false, recreationOperationId = "").encode(),
                if (recreationOperationId.isNotEmpty()) "created:$recreationOperationId" else if (restoreRemote) "remote" else "1")).also { encoded ->
                require(listOf(metadataAcceptance, restoreRemote, recreationOperationId.isNotEmpty()).count { it } == 1)
                // A recreation id may only name this step itself.
                require(recreationOperationId.isEmpty() || recreationOperationId == stepId)
                require(encoded.length <= 32_000_000)
            }
        }
        // Because each branch recurses on a copy with only its own group cleared, a step with both
        // retired and removes encodes as v6 around v4 around v1/v2.
        if (retired.isNotEmpty())
            return CollectionFields.encode(*arrayOf("dav-calendar-kept-native-v6",
                copy(retired = emptyMap()).encode(), encodeDavCalendarKeptFrames(retired))).also { require(it.length <= 32_000_000) }
        if (absent.isNotEmpty())
            return CollectionFields.encode(*arrayOf("dav-calendar-kept-native-v5",
                copy(absent = emptyMap()).encode(), encodeDavCalendarKeptFrames(absent))).also { require(it.length <= 32_000_000) }
        if (removes.isNotEmpty())
            return CollectionFields.encode(*arrayOf("dav-calendar-kept-native-v4",
                copy(removes = emptyMap()).encode(), encodeDavCalendarKeptFrames(removes))).also { require(it.length <= 32_000_000) }
        if (creates.isNotEmpty() || created.isNotEmpty())
            return CollectionFields.encode(*arrayOf("dav-calendar-kept-native-v3",
                copy(creates = emptyMap(), created = emptyMap()).encode(),
                encodeDavCalendarKeptFrames(creates), encodeDavCalendarKeptFrames(created))).also { require(it.length <= 32_000_000) }
        // v2 differs from v1 only by a trailing "1", so v1 has eight fields and v2 has nine.
        // decode checks these counts. listOfNotNull drops the null for v1.
        return CollectionFields.encode(*listOfNotNull(
            if (remoteOnly) "dav-calendar-kept-native-v2" else "dav-calendar-kept-native-v1", stepId, requestVersion,
            state.name, nativeVersion, encodeDavCalendarKeptFrames(before), encodeDavCalendarKeptFrames(applied),
            checkpoint.encode(), if (remoteOnly) "1" else null,
        ).toTypedArray()).also { require(it.length <= 32_000_000) }
    }

    /**
     * Starts from the checkpoint. If the inserted master key has a row in created, the master
     * counts as locally present and historicalMaster is cleared. Reparented frames then get
     * original_id set to that row's _id. For example, created["m"] with _id "42" and
     * reparented={"o"} gives localFrames["o"] an original_id of "42". Attendees are passed through
     * davCalendarKeptProviderAttendees on a remote restore, and the created rows are added last.
     */
    fun acceptedSnapshot(): DavDeviceCalendarKeptSnapshot {
        val masterKey = davCalendarKeptInsertedMasterKey(creates)
        val master = masterKey?.let(created::get)?.let(::decodeDavCalendarKeptFrame)
        return checkpoint.copy(
            localPresent = checkpoint.localPresent || master != null,
            historicalMaster = if (master == null) checkpoint.historicalMaster else "",
            localFrames = checkpoint.localFrames.mapValues { (key, raw) ->
                val frame = decodeDavCalendarKeptFrame(raw)
                DavDeviceCalendarKeptFrame(
                    if (key in reparented && master != null)
                        frame.values + ("original_id" to master.values.getValue("_id")) else frame.values,
                    if (restoreRemote) davCalendarKeptProviderAttendees(frame.attendees) else frame.attendees,
                    frame.reminders, frame.properties,
                ).let(::encodeDavCalendarKeptFrame)
            } + created,
        )
    }

    /**
     * Throws IllegalArgumentException (from require) on the first rule that fails. The request
     * must be CONFIRMED, while the step may be DISPATCHING, CONFIRMED or NOT_APPLIED.
     */
    fun validate(request: DavDeviceCalendarKeptRequest, binding: DavDeviceBinding) {
        require(request.state == DavDeviceOperationState.CONFIRMED &&
            state in setOf(DavDeviceOperationState.DISPATCHING, DavDeviceOperationState.CONFIRMED,
                DavDeviceOperationState.NOT_APPLIED))
        // Both versions must be 64 lowercase hex characters, and stepId must have the lowercase
        // hyphenated UUID layout.
        require(Regex("[a-f0-9]{64}").matches(requestVersion) && Regex("[a-f0-9]{64}").matches(nativeVersion) &&
            Regex("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}").matches(stepId))
        if (reviewStep) {
            require(!metadataAcceptance || !restoreRemote)
            // Review steps are always remote-only and never carry absent or retired frames. A
            // metadata acceptance also inserts, removes and reparents nothing.
            require(remoteOnly && absent.isEmpty() && retired.isEmpty())
            require(!metadataAcceptance || (creates.isEmpty() && created.isEmpty() && removes.isEmpty() && reparented.isEmpty()))
            // A review step must not match any operation already recorded on the binding.
            require(binding.operations.none { it.id == stepId })
            checkpoint.validate()
            // The checkpoint must belong to this binding and resource, not be ahead of the
            // binding's generation, record nativeVersion as its local revision, and share the
            // request's remote event id and interpretation time zone.
            require(checkpoint.source == binding.source && checkpoint.bindingId == binding.id &&
                checkpoint.generation <= binding.generation && checkpoint.resourceId == request.snapshot.resourceId &&
                checkpoint.localRevision == nativeVersion && checkpoint.commonSignature ==
                davCalendarKeptMappingSignature(binding, checkpoint.resourceId) &&
                checkpoint.remoteOriginal.id == request.snapshot.remoteOriginal.id &&
                checkpoint.remoteOriginal.interpretationTimeZone == request.snapshot.remoteOriginal.interpretationTimeZone)
            // The before map must cover exactly the checkpoint frames plus removed frames. The
            // applied map must equal the metadata targets built with this step's marker, taken
            // from the checkpoint frames on a restore and from before otherwise.
            require(before.keys == checkpoint.localFrames.keys + removes.keys && applied ==
                metadataAcceptanceTargets(if (restoreRemote) checkpoint.localFrames else before, nativeStepMarker(request, stepId)))
            // Removed frames must be gone from the checkpoint and identical to their before
            // entries, and each must carry an original_id. Created keys must be new relative to
            // before.
            require(removes.keys.none(checkpoint.localFrames::containsKey) &&
                creates.keys.none(before::containsKey) &&
                removes.all { (key, value) -> before[key] == value && decodeDavCalendarKeptFrame(value).values["original_id"].orEmpty().isNotEmpty() })
            val surviving = before.filterKeys { it !in removes }
            surviving.forEach { (key, raw) ->
                val physical = decodeDavCalendarKeptFrame(raw)
                val accepted = decodeDavCalendarKeptFrame(checkpoint.localFrames.getValue(key))
                // A remote restore only has to keep the native identity; otherwise everything but the marker must match.
                if (restoreRemote) require((davCalendarNativeIdentityFields - "sync_data3").all { physical.values[it] == accepted.values[it] })
                else require(encodeDavCalendarKeptFrame(DavDeviceCalendarKeptFrame(physical.values - "sync_data3", physical.attendees, physical.reminders, physical.properties)) ==
                    encodeDavCalendarKeptFrame(DavDeviceCalendarKeptFrame(accepted.values - "sync_data3", accepted.attendees, accepted.reminders, accepted.properties)))
            }
            // A restore needs the remote event present. Then either the local event is present
            // with before frames, or it is absent, an inserted master exists, and the checkpoint
            // frames are exactly the reparented set.
            require(!restoreRemote || (checkpoint.remotePresent && (checkpoint.localPresent && before.isNotEmpty() ||
                !checkpoint.localPresent && davCalendarKeptInsertedMasterKey(creates) != null &&
                    checkpoint.localFrames.keys == reparented)))
            davCalendarKeptMembers(binding, checkpoint)
            validateInsertions(request, binding)
            // The state is CONFIRMED exactly when the request lists this step among its completed
            // transfers.
            require(state == DavDeviceOperationState.CONFIRMED == (stepId in request.completedTransfers))
            // A confirmed review step must already be reflected in the request snapshot.
            if (state == DavDeviceOperationState.CONFIRMED) require(request.snapshot == acceptedSnapshot())
            // Returns early so review steps skip the push and recreation checks below.
            return
        }
        // A set recreation id that names no known recreation on the binding fails here.
        val recreation = recreationOperationId.takeIf { it.isNotEmpty() }
            ?.let { requireNotNull(davCalendarKnownRecreation(binding, it)) }
        // The == true maps a missing or unmatched operation to false. This is only ever true for
        // non-remote-only steps.
        val reviewUpdate = !remoteOnly && binding.operations.singleOrNull { it.id == stepId }
            ?.let { davCalendarReconnectUpdateOperation(binding, it) } == true
        if (recreation != null) {
            val intent = requireNotNull(recreation.recreation)
            // A recreation step must be remote-only and insert nothing. Its checkpoint must carry
            // the recreation's result, version and calendar signature, and its before and absent
            // keys together must be exactly the intent's native targets.
            require(remoteOnly && recreationOperationId == stepId &&
                intent.requestId == request.id && intent.requestVersion == requestVersion &&
                checkpoint.remoteOriginal == recreation.result && checkpoint.remoteVersion == recreation.resultVersion &&
                checkpoint.remotePresent && checkpoint.calendarSignature == recreation.calendarSignature &&
                checkpoint.generation <= binding.generation &&
                before.keys + absent.keys == intent.nativeTargets.keys && creates.isEmpty())
        } else if (remoteOnly) require(binding.operations.none { it.id == stepId } && absent.isEmpty())
        else {
            // single throws unless exactly one binding operation has this step id. That operation
            // must be a confirmed PUSH_UPSERT whose payload belongs to this request and version
            // and whose result matches the checkpoint.
            val push = binding.operations.single { it.id == stepId }
            val p = DavDeviceCalendarPushPayload.decode(push.payloadReference)
            require(push.state == DavDeviceOperationState.CONFIRMED &&
                push.kind == DavDeviceOperationKind.PUSH_UPSERT && p.source == binding.source &&
                p.keepRequestId == request.id && p.keepRequestVersion == requestVersion &&
                p.result != null && checkpoint.remoteOriginal == p.result &&
                checkpoint.remoteVersion == p.resultVersion && before.keys + absent.keys == p.keptBefore.keys &&
                checkpoint.schemaVersion == p.schemaVersion && creates.keys == p.keptCreates.keys)
            require(absent.all { (key, value) -> p.keptBefore[key] == value })
            // An absent key stays in the checkpoint exactly when its kept target is not deleted
            // (deleted == "0").
            absent.keys.forEach { key ->
                require(key in checkpoint.localFrames ==
                    (decodeDavCalendarKeptFrame(p.keptTargets.getValue(key)).values["deleted"] == "0"))
            }
        }
        checkpoint.validate()
        require(checkpoint.remoteOriginal.id == request.snapshot.remoteOriginal.id &&
            checkpoint.remoteOriginal.interpretationTimeZone == request.snapshot.remoteOriginal.interpretationTimeZone)
        // The checkpoint must equal the request snapshot with the local frames, remote fields,
        // schema version and nativeVersion replaced. For a recreation, the generation, calendar
        // signature and remote presence may also differ.
        val expected = request.snapshot.copy(
            localFrames = checkpoint.localFrames, remoteOriginal = checkpoint.remoteOriginal,
            remoteVersion = checkpoint.remoteVersion, localRevision = nativeVersion,
            schemaVersion = checkpoint.schemaVersion,
        )
        require(checkpoint == if (recreation == null) expected else expected.copy(
            generation = checkpoint.generation, calendarSignature = recreation.calendarSignature,
            remotePresent = true))
        // Removed frames must match their before entries exactly, and retired keys must come from
        // before or absent.
        require(removes.keys.all(before::containsKey) && removes.all { (key, frame) -> before[key] == frame })
        require(retired.keys.all { it in before || it in absent })
        // Collects the _id of every before and absent frame. Each retired frame must be a deleted
        // occurrence (deleted "1", non-empty original_id) whose _id is not in this set.
        val used = (before.values + absent.values).map { decodeDavCalendarKeptFrame(it).values["_id"] }.toSet()
        require(retired.values.all { raw -> decodeDavCalendarKeptFrame(raw)
            .let { it.values["deleted"] == "1" && it.values["original_id"].orEmpty().isNotEmpty() && it.values["_id"] !in used } })
        // Rebuilds sync_data3 for each retired frame. It takes the value from the single matching
        // mapping's baseline event, or else from the frame's own sync_data3 when its sync_data1 is
        // non-empty. The checkpoint with these frames added is then checked with
        // davCalendarKeptMembers.
        if (retired.isNotEmpty()) {
            val identities = retired.mapValues { (key, raw) ->
                val frame = decodeDavCalendarKeptFrame(raw)
                val common = binding.mappings.singleOrNull {
                    it.resourceId == checkpoint.resourceId && it.entityKey == key && it.providerId == frame.values["_id"]
                }
                val marker = common?.let { DavDeviceCalendarNativeBaseline.decode(it.baselineProjection).event["sync_data3"] }
                    ?: frame.values["sync_data1"].orEmpty().takeIf(String::isNotEmpty)?.let { frame.values["sync_data3"] }
                DavDeviceCalendarKeptFrame(frame.values + ("sync_data3" to marker), frame.attendees, frame.reminders, frame.properties).let(::encodeDavCalendarKeptFrame)
            }
            davCalendarKeptMembers(binding, checkpoint.copy(localFrames = checkpoint.localFrames + identities))
        }
        // Applied keys must be the before keys minus the removed ones, and must all be in the
        // checkpoint. Every other checkpoint frame must be absent. For example, before={a,b} and
        // removes={b} require applied keys {a}.
        require(absent.keys.none(before::containsKey) &&
            (checkpoint.localFrames.keys - applied.keys).all(absent::containsKey) &&
            applied.keys == before.keys - removes.keys && checkpoint.localFrames.keys.containsAll(applied.keys))
        for (raw in absent.values) {
            val sequence = decodeDavCalendarKeptFrame(raw).values["original_id"].orEmpty()
            // Since && binds tighter than ||, a frame without original_id passes only when there
            // is a recreation or a review update and sourceAbsenceAcknowledgement also holds.
            require(sequence.isNotEmpty() || (recreation != null || reviewUpdate) && sourceAbsenceAcknowledgement)
        }
        removes.values.forEach { require(decodeDavCalendarKeptFrame(it).values["original_id"].orEmpty().isNotEmpty()) }
        validateInsertions(request, binding)
        (before.values + applied.values).forEach { decodeDavCalendarKeptFrame(it) }
        // Same state and completed-transfer rule as in the review path.
        require(state == DavDeviceOperationState.CONFIRMED == (stepId in request.completedTransfers))
    }

    /**
     * Checks the rows in creates and created against the checkpoint's master frame or a newly
     * inserted master.
     */
    private fun validateInsertions(request: DavDeviceCalendarKeptRequest, binding: DavDeviceBinding) {
        require(creates.keys.none(checkpoint.localFrames::containsKey) && created.keys.all(creates::containsKey))
        // Once confirmed, every planned insertion must have its created row; before confirmation
        // none may exist.
        require(if (state == DavDeviceOperationState.CONFIRMED) creates.keys == created.keys else created.isEmpty())
        val checkpointFrames = checkpoint.localFrames.values.map { decodeDavCalendarKeptFrame(it) }
        // Null when the checkpoint has no frame without original_id or has more than one.
        val historicalMaster = checkpointFrames.singleOrNull { it.values["original_id"].orEmpty().isEmpty() }
        val masterKey = davCalendarKeptInsertedMasterKey(creates)
        val generatedMaster = masterKey?.let { decodeDavCalendarKeptFrame(creates.getValue(it)) }
        // A generated master is only allowed on a remote restore where the checkpoint has no
        // master and no local event. In that case the checkpoint frames must be exactly the
        // reparented keys, and every before frame must be an occurrence.
        if (generatedMaster != null) require(restoreRemote && historicalMaster == null &&
            !checkpoint.localPresent && checkpoint.localFrames.keys == reparented &&
            before.keys == reparented + removes.keys && before.values.all { decodeDavCalendarKeptFrame(it).values["original_id"].orEmpty().isNotEmpty() })
        if (generatedMaster != null) {
            // Exactly one mapping for this resource may have a baseline with an empty original_id,
            // and its key must be the generated master's key.
            require(binding.mappings.single {
                it.resourceId == checkpoint.resourceId &&
                    DavDeviceCalendarNativeBaseline.decode(it.baselineProjection).event["original_id"].orEmpty().isEmpty()
            }.entityKey == masterKey)
        }
        // Reparenting needs a generated master, and the reparented set must equal the applied
        // keys.
        require(!(reparented.isNotEmpty() && (generatedMaster == null || reparented != applied.keys)))
        creates.forEach { (key, raw) ->
            val values = decodeDavCalendarKeptFrame(raw).values
            // Any insertion fails when there is neither a historical nor a generated master.
            val master = requireNotNull(historicalMaster ?: generatedMaster).values
            require(values["uid2445"] == master["uid2445"] &&
                values["calendar_id"] == binding.provider?.calendarId.toString() &&
                values["lastSynced"] == "0")
            // The master row carries no original_* fields.
            if (key == masterKey)
                require(values["original_id"].orEmpty().isEmpty() && values["original_sync_id"].orEmpty().isEmpty() &&
                    values["originalInstanceTime"].orEmpty().isEmpty())
            else {
                // An occurrence must point at the master's _id and allDay, and its key must equal
                // the key derived from its uid, all-day flag and instance time.
                require(values["original_id"] == master["_id"] && values["originalAllDay"] == master["allDay"])
                require(key == davCalendarOccurrenceEntityKey(requireNotNull(values["uid2445"]),
                    values["originalAllDay"] == "1", requireNotNull(values["originalInstanceTime"]?.toLongOrNull())))
                if (generatedMaster != null)
                    require(values["original_sync_id"] == davCalendarSyncId(binding.id, checkpoint.resourceId, requireNotNull(masterKey)))
            }
            // A planned row has no _id yet. It is tied to this binding, resource and key and
            // carries this step's marker, and it starts neither dirty nor deleted.
            require(values.containsKey("_id").not() && values["sync_data1"] == binding.id &&
                values["sync_data2"] == davCalendarResourceKey(checkpoint.resourceId) &&
                values["sync_data4"] == key && values["_sync_id"] == davCalendarSyncId(binding.id, checkpoint.resourceId, key) &&
                values["sync_data3"] == nativeStepMarker(request, stepId) && values["dirty"] == "0" && values["deleted"] == "0")
        }
        // Each created row must parse as a DavDeviceCalendarRow and agree on every field of the
        // resolved insertion values. Those values are resolved using the _id that the created
        // master row received, if any.
        created.forEach { (key, raw) ->
            DavDeviceCalendarRow.of(decodeDavCalendarKeptFrame(raw).values)
            val masterId = masterKey?.let(created::get)?.let { decodeDavCalendarKeptFrame(it).values["_id"] }
            require(resolvedDavCalendarKeptInsertionValues(decodeDavCalendarKeptFrame(creates.getValue(key)), masterId)
                .all { (field, value) -> decodeDavCalendarKeptFrame(raw).values[field] == value })
        }
        // Checks that the snapshot implied by the inserted rows is itself valid.
        if (created.isNotEmpty()) acceptedSnapshot().validate()
    }

    companion object {
        // Every format must re-encode to exactly the input it was read from.
        fun decode(raw: String): DavDeviceCalendarKeptNativeStep {
            // Same length cap that encode enforces.
            require(raw.length <= 32_000_000)
            val f = CollectionFields.decode(raw)
            // The inner step must not itself carry reparented keys, so at most one v8 layer is
            // accepted.
            if (f.size == 3 && f[0] == "dav-calendar-kept-native-v8") {
                var value = decode(f[1]); require(value.reparented.isEmpty())
                value = value.copy(reparented = CollectionFields.decode(f[2]).toSet())
                require(value.encode() == raw); return value
            }
            // The inner tag must be v2 to v6, so v7 never nests in itself or wraps v8. Its suffix
            // sets exactly one of the three review/recreation fields.
            if (f.size == 3 && f[0] == "dav-calendar-kept-native-v7") {
                val suffix = f[2].takeIf { it.startsWith("created:") }?.removePrefix("created:").orEmpty()
                require((f[2] in setOf("1", "remote") || suffix.isNotEmpty()) &&
                    CollectionFields.decode(f[1]).firstOrNull() in (2..6).map { "dav-calendar-kept-native-v$it" })
                var value = decode(f[1])
                value = value.copy(metadataAcceptance = f[2] == "1", restoreRemote = f[2] == "remote",
                    recreationOperationId = suffix)
                require(value.encode() == raw); return value
            }
            // Each layer accepts only lower-numbered inner tags, which enforces the nesting order
            // encode produces.
            if (f.size == 3 && f[0] == "dav-calendar-kept-native-v6") {
                require(CollectionFields.decode(f[1]).firstOrNull() in (1..5).map { "dav-calendar-kept-native-v$it" })
                var value = decode(f[1])
                value = value.copy(retired = decodeDavCalendarKeptFrames(f[2]))
                require(value.encode() == raw); return value
            }
            if (f.size == 3 && f[0] == "dav-calendar-kept-native-v5") {
                require(CollectionFields.decode(f[1]).firstOrNull() in listOf("dav-calendar-kept-native-v1",
                    "dav-calendar-kept-native-v2", "dav-calendar-kept-native-v3", "dav-calendar-kept-native-v4"))
                var value = decode(f[1])
                value = value.copy(absent = decodeDavCalendarKeptFrames(f[2]))
                require(value.encode() == raw); return value
            }
            if (f.size == 3 && f[0] == "dav-calendar-kept-native-v4") {
                require(CollectionFields.decode(f[1]).firstOrNull() in listOf("dav-calendar-kept-native-v1",
                    "dav-calendar-kept-native-v2", "dav-calendar-kept-native-v3"))
                var value = decode(f[1])
                value = value.copy(removes = decodeDavCalendarKeptFrames(f[2]))
                require(value.encode() == raw); return value
            }
            // v3 has four fields because it carries both creates and created.
            if (f.size == 4 && f[0] == "dav-calendar-kept-native-v3") {
                require(CollectionFields.decode(f[1]).firstOrNull() in listOf("dav-calendar-kept-native-v1", "dav-calendar-kept-native-v2"))
                var value = decode(f[1])
                value = value.copy(creates = decodeDavCalendarKeptFrames(f[2]), created = decodeDavCalendarKeptFrames(f[3]))
                require(value.encode() == raw)
                return value
            }
            val remote = f.firstOrNull() == "dav-calendar-kept-native-v2"
            // Because && binds tighter than ||, this accepts either a v2 record with nine fields
            // ending in "1" or a v1 record with eight fields.
            require(remote && f.size == 9 && f[8] == "1" || !remote && f.size == 8 && f[0] == "dav-calendar-kept-native-v1")
            // The re-encode comparison rejects input whose nested parts are valid but not written
            // in the canonical form.
            return DavDeviceCalendarKeptNativeStep(f[1], f[2], DavDeviceOperationState.valueOf(f[3]), f[4],
                decodeDavCalendarKeptFrames(f[5]), decodeDavCalendarKeptFrames(f[6]),
                DavDeviceCalendarKeptSnapshot.decode(f[7]), remote).also { value -> require(value.encode() == raw) }
        }
    }
}
