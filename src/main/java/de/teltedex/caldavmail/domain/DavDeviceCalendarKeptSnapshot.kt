/*
 * Holds a kept snapshot of one calendar resource, covering its device-side frames and its remote
 * original, and turns it into a versioned string and back. `encode` validates first, then wraps
 * the twelve-field v1 payload in a v2, v3 or v4 envelope according to the schema version, the
 * presence flags and the historical master. `decode` peels the envelope, rebuilds through
 * `decodeLegacy`, validates, and insists that re-encoding reproduces the input exactly. `validate`
 * cross-checks the calendar row and every frame row against `bindingId`, `resourceId` and the live
 * or historical master row, and caps counts and sizes.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceCalendarKeptSnapshot(
    val source: DavDeviceSource,
    val bindingId: String,
    val generation: Long,
    val resourceId: String,
    val commonSignature: String,
    val calendarSignature: String,
    val localFrames: Map<String, String>,
    val remoteOriginal: CalendarOriginalReference,
    val remoteVersion: String,
    val localRevision: String,
    val participants: Set<String>,
    val schemaVersion: Int = 2,
    val localPresent: Boolean = true,
    val remotePresent: Boolean = true,
    val historicalMaster: String = ""
) {
    /**
     * True when either side is absent. `encode` uses this to choose the v3 envelope, unless a
     * historical master forces v4.
     */
    val hasPresenceMetadata: Boolean get() = !localPresent || !remotePresent

    /**
     * Returns only the class name, so frames, ids and participants never appear in this output.
     */
    override fun toString(): String = "DavDeviceCalendarKeptSnapshot"

    /**
     * Each `require` throws `IllegalArgumentException`, so the first broken rule aborts the check.
     */
    fun validate() {
        require(schemaVersion in 1..2)
        source.validate()
        require(source.kind == DavDeviceKind.CALENDAR)
        require(keptUuid.matches(bindingId) && generation > 0L)
        // The result is unused; this line matters only if the call throws.
        davDeviceCalendarMemberIdentity(source.collectionId, resourceId)
        require(keptHash.matches(commonSignature) && keptHash.matches(localRevision))
        remoteOriginal.validate()
        require(remoteOriginal.interpretationTimeZone.isNotBlank())
        require(calendarMailEtagIdentity(remoteVersion) != null)
        require(participants.size <= 256)
        participants.forEach { require(it.isNotBlank()); DavDeviceCalendarSetup(it).validate() }
        // A present local side needs at least one frame, while an absent one may have none.
        require((!localPresent || localFrames.isNotEmpty()) && localFrames.size <= 100_000)
        // The character total of the calendar signature, historical master and every frame key and
        // value is summed as a `Long`, so a large sum cannot overflow before being compared with
        // the 32,000,000 cap.
        require(calendarSignature.length.toLong() + historicalMaster.length + localFrames.entries.sumOf {
            it.key.length.toLong() + it.value.length
        } <= 32_000_000L)

        // The calendar row must carry this binding in `cal_sync1` and the expected account type.
        val calendar = DavDeviceCalendarRow.of(decodeDavCalendarValues(calendarSignature))
        require(calendar["cal_sync1"] == bindingId &&
            calendar["account_type"] == DAV_DEVICE_CALENDAR_ACCOUNT_TYPE)
        val frames = localFrames.mapValues { decodeDavCalendarKeptFrame(it.value) }
        // The master is the only frame without an original_id; none or several give null.
        val master = frames.values.singleOrNull { it.values["original_id"].isNullOrEmpty() }
            ?.let { DavDeviceCalendarRow.of(it.values) }
        // An empty string means there is no historical master.
        val history = historicalMaster.takeUnless { it.isEmpty() }?.let {
            DavDeviceCalendarRow.of(decodeDavCalendarKeptFrame(it).values)
        }
        // A historical master is accepted only when the local copy is absent and no live master
        // remains. It must itself be a master, with no `original_id`, in the same calendar with
        // the same binding and resource key.
        require(history == null || (!localPresent && master == null &&
            history["original_id"].isNullOrEmpty() &&
            history["calendar_id"] == calendar.id.toString() &&
            history["sync_data1"] == bindingId &&
            history["sync_data2"] == davCalendarResourceKey(resourceId)))
        // Non-empty frames with no live master are allowed only when the local side is absent and
        // a history row stands in for the master.
        require(frames.isEmpty() || master != null || (!localPresent && history != null))
        // The master's `deleted` flag mirrors `localPresent`: "0" when present, "1" when absent.
        require(master == null || (master["sync_data1"] == bindingId &&
            master["deleted"] == if (localPresent) "0" else "1"))
        // Rejects two frames that share a native row id.
        var nativeIds = HashSet<Long>()
        // Starts at 1, and each frame adds 1 plus its attendees, reminders and properties. For
        // example, two frames with 3 attendees, 1 reminder and no properties each give 1+5+5=11.
        var total = 1L
        frames.forEach { (key, frame) ->
            require(key.isNotBlank())
            val row = DavDeviceCalendarRow.of(frame.values)
            require(nativeIds.add(row.id))
            require(row["calendar_id"] == calendar.id.toString() &&
                row["dirty"] in setOf("0", "1") && row["deleted"] in setOf("0", "1") &&
                row["lastSynced"] == "0")
            // Without a live master, every frame must be an exception pointing at the history row
            // and must not be that row itself.
            if (master == null) {
                require(row["original_id"] == requireNotNull(history).id.toString() && row.id != history.id)
            }
            // Unsynced rows are keyed by their native occurrence key against the master or
            // history. `deleted` is forced to "0" so that a deleted row yields the same key as a
            // live one.
            if (row["sync_data1"].isNullOrEmpty()) {
                require(davCalendarNativeOccurrenceKey(
                    requireNotNull(master ?: history),
                    DavDeviceCalendarRow.of(row.values + ("deleted" to "0"))
                ) == key)
            } else {
                // Synced rows store their frame key in `sync_data4` and a `_sync_id` derived from
                // the binding, the resource and that key.
                require(row["sync_data1"] == bindingId &&
                    row["sync_data2"] == davCalendarResourceKey(resourceId) &&
                    row["sync_data4"] == key &&
                    row["_sync_id"] == davCalendarSyncId(bindingId, resourceId, key))
            }
            total += 1L + frame.attendees.size + frame.reminders.size + frame.properties.size
            require(total <= 100_000L)
        }
    }

    /**
     * Validating first means an invalid snapshot is never serialized.
     */
    fun encode(): String {
        validate()
        // Frames are sorted by key and participants are sorted, so the output does not depend on
        // map or set iteration order; `decode`'s exact round-trip check relies on this.
        val fields = arrayOf("dav-calendar-kept-snapshot-v1", source.encode(),
            bindingId, generation.toString(), resourceId, commonSignature,
            calendarSignature, CollectionFields.encode(*localFrames.entries.sortedBy { it.key }
                .map { CollectionFields.encode(*arrayOf(it.key, it.value)) }.toTypedArray()),
            remoteOriginal.encode(), remoteVersion, localRevision,
            CollectionFields.encode(*participants.sorted().toTypedArray()))
        val inner = CollectionFields.encode(*fields)
        require(inner.length <= 32_000_000)
        // Wrap the v1 payload in the newest envelope needed for the extra state.
        val outer = when {
            // The order of the branches matters: a historical master wins over the presence flags.
            historicalMaster.isNotEmpty() -> CollectionFields.encode(*arrayOf(
                "dav-calendar-kept-snapshot-v4", schemaVersion.toString(),
                if (localPresent) "1" else "0", if (remotePresent) "1" else "0",
                historicalMaster, inner
            ))
            hasPresenceMetadata -> CollectionFields.encode(*arrayOf(
                "dav-calendar-kept-snapshot-v3", schemaVersion.toString(),
                if (localPresent) "1" else "0", if (remotePresent) "1" else "0", inner
            ))
            // Schema 1 with both sides present is written as the bare v1 payload, and schema 2 as
            // a v2 wrapper.
            schemaVersion == 1 -> inner
            else -> CollectionFields.encode(*arrayOf("dav-calendar-kept-snapshot-v2", inner))
        }
        require(outer.length <= 32_000_000)
        return outer
    }

    companion object {
        // Every decoded snapshot must re-encode to exactly the input.
        fun decode(raw: String): DavDeviceCalendarKeptSnapshot {
            // The length is checked before any parsing.
            require(raw.length <= 32_000_000)
            val fields = CollectionFields.decode(raw)
            // The local flag must be "0", because `validate` accepts history only for an absent
            // local side. The history must be non-empty, since an empty one encodes as v3 or
            // lower.
            if (fields.size == 6 && fields[0] == "dav-calendar-kept-snapshot-v4") {
                require(fields[1] in setOf("1", "2") && fields[2] == "0" &&
                    fields[3] in setOf("0", "1") && fields[4].isNotEmpty())
                return decodeLegacy(
                    fields[5],
                    fields[1].toInt(),
                    false,
                    fields[3] == "1",
                    fields[4]
                ).also { require(it.encode() == raw) }
            }
            // A v3 envelope with both flags "1" would re-encode as v2 or v1, so the round-trip
            // check rejects it.
            if (fields.size == 5 && fields[0] == "dav-calendar-kept-snapshot-v3") {
                require(fields[1] in setOf("1", "2") && fields[2] in setOf("0", "1") &&
                    fields[3] in setOf("0", "1"))
                return decodeLegacy(
                    fields[4],
                    fields[1].toInt(),
                    fields[2] == "1",
                    fields[3] == "1"
                ).also { require(it.encode() == raw) }
            }
            // The v2 wrapper must enclose a payload tagged v1.
            if (fields.size == 2 && fields[0] == "dav-calendar-kept-snapshot-v2") {
                require(CollectionFields.decode(fields[1]).firstOrNull() ==
                    "dav-calendar-kept-snapshot-v1")
                return decodeLegacy(fields[1], 2, true, true).also { require(it.encode() == raw) }
            }
            // Anything else is read as a bare schema-1 payload; `decodeLegacy` rejects it unless
            // it has twelve fields and the v1 tag.
            return decodeLegacy(raw, 1, true, true).also { require(it.encode() == raw) }
        }

        /**
         * Parses the twelve v1 fields. The envelope supplies the schema version, the presence
         * flags and the history.
         */
        private fun decodeLegacy(
            raw: String,
            schemaVersion: Int,
            localPresent: Boolean,
            remotePresent: Boolean,
            historicalMaster: String = ""
        ): DavDeviceCalendarKeptSnapshot {
            val fields = CollectionFields.decode(raw)
            require(fields.size == 12 && fields[0] == "dav-calendar-kept-snapshot-v1")
            // Each frame entry must decode to exactly a key and a value.
            val frames = CollectionFields.decode(fields[7]).map { frame ->
                CollectionFields.decode(frame).also { require(it.size == 2) }
            }
            // Duplicate frame keys are rejected here, since `associate` would otherwise silently
            // keep only the last one.
            require(frames.map { it[0] }.toSet().size == frames.size)
            // The result is validated before being returned, and `decode`'s round-trip `encode`
            // validates it once more.
            return DavDeviceCalendarKeptSnapshot(
                source = DavDeviceSource.decode(fields[1]),
                bindingId = fields[2],
                generation = fields[3].toLong(),
                resourceId = fields[4],
                commonSignature = fields[5],
                calendarSignature = fields[6],
                localFrames = frames.associate { it[0] to it[1] },
                remoteOriginal = CalendarOriginalReference.decode(fields[8]),
                remoteVersion = fields[9],
                localRevision = fields[10],
                participants = CollectionFields.decode(fields[11]).toSet(),
                schemaVersion = schemaVersion,
                localPresent = localPresent,
                remotePresent = remotePresent,
                historicalMaster = historicalMaster
            ).also { it.validate() }
        }
    }
}
