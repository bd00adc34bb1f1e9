/*
 * Holds one device-calendar step for a following-series change: provider frames before and after
 * the change, absent provider ids, mappings from remote resources to provider entries, and an
 * optional kept-resource step with its reminder ids. encode checks the step's own consistency and
 * writes a ten-field record tagged with a version string through CollectionFields. decode reads
 * that record back and accepts it only if re-encoding gives the same text. validateParents
 * separately checks the step against a DavCalendarFollowingPayload, so it can run after decode
 * once the payload is known.
 */
package de.teltedex.caldavmail.domain

/** Native step for the non-kept instances plus an optional kept-resource step. */
data class DavCalendarFollowingNativeStep(
    val nativeVersion: String,
    val mappings: List<DavDeviceMapping>,
    val before: Map<String, String>,
    val applied: Map<String, String>,
    val absent: Set<String>,
    val keptStep: DavDeviceCalendarKeptNativeStep? = null,
    val confirmedVersion: String = "", // empty, or a confirmed native version hash
    /** Reminder ids for the kept step; only allowed when a kept step is present. */
    val keptReminderIds: Map<String, String> = emptyMap(),
    /** Empty, or one of the known rejection keys. */
    val rejectionKey: String = ""
) {
    /**
     * Returns only the type name, so no field values appear in string output.
     */
    override fun toString() = "DavCalendarFollowingNativeStep"
    fun validateParents(
        p: DavCalendarFollowingPayload
    ) {
        // The old resource is expected only when there is no keep request; with a keep request,
        // the kept step covers it instead.
        val old = if (p.intent.keepRequestId.isEmpty())
            mapOf(p.intent.resourceId to (p.oldResult to p.oldVersion)) else emptyMap()
        val refs = mapOf(p.intent.newResourceId to (p.newResult to p.newVersion)) + old
        // Mapped resource ids must equal the expected keys exactly, so getValue below always finds
        // a parent.
        require(mappings.map { it.resourceId }.toSet() == refs.keys)
        mappings.forEach { mapping ->
            val parent = refs.getValue(mapping.resourceId)
            val base = DavDeviceCalendarNativeBaseline.decode(mapping.baselineProjection)
            // Each mapping must match its parent's result and, by etag identity, its version. Its
            // baseline must decode to the same provider id and version, and its provider id must
            // appear in before or absent.
            require(mapping.original == parent.first &&
                calendarMailEtagIdentity(mapping.remoteVersion) ==
                    calendarMailEtagIdentity(parent.second) &&
                base.event.id.toString() == mapping.providerId &&
                base.providerVersion == mapping.providerVersion &&
                (mapping.providerId in before || mapping.providerId in absent))
        }
        // Provider ids mapped to the new resource must be exactly the keys of the new frames.
        require(mappings.filter { it.resourceId == p.intent.newResourceId }
            .map { it.providerId }.toSet() == p.intent.newFrames.keys)
        // A kept step exists exactly when the intent has a keep request id.
        require((keptStep == null) == p.intent.keepRequestId.isEmpty())
        keptStep?.let { kept ->
            require(kept.nativeVersion == nativeVersion &&
                kept.requestVersion == p.intent.keepVersion && !kept.remoteOnly &&
                (kept.before.keys + kept.absent.keys) == p.intent.keptBefore.keys &&
                kept.creates.keys == p.intent.keptCreates.keys &&
                kept.checkpoint.remoteOriginal == p.oldResult &&
                kept.checkpoint.remoteVersion == p.oldVersion)
        }
    }
    fun encode(): String {
        // Both versions must be exactly 64 lowercase hex characters.
        val hash = Regex("[a-f0-9]{64}")
        require(hash.matches(nativeVersion) &&
            (confirmedVersion.isEmpty() || hash.matches(confirmedVersion)))
        require(rejectionKey.isEmpty() ||
            rejectionKey in setOf(
                "device.calendar.version_changed",
                "device.calendar.native_rollback"
            ))
        // A confirmed version and a rejection key cannot both be set.
        require(confirmedVersion.isEmpty() || rejectionKey.isEmpty())
        // Entity keys and provider ids are unique across mappings. before and applied cover the
        // same provider ids, and none of those ids is also in absent.
        require(mappings.isNotEmpty() && mappings.distinctBy { it.entityKey }.size ==
            mappings.size && mappings.distinctBy { it.providerId }.size == mappings.size &&
            before.keys == applied.keys && before.keys.none { it in absent })
        (before.entries + applied.entries).forEach { (id, frame) ->
            require(decodeDavCalendarKeptFrame(frame).values["_id"] == id)
        }
        // Reminder ids for the kept step are allowed only when a kept step is present.
        require(keptStep != null || keptReminderIds.isEmpty())
        // Mappings are sorted by entity key and absent ids are sorted, so equal content gives
        // equal text, which decode relies on. A missing kept step becomes an empty field.
        return CollectionFields.encode(
            "dav-calendar-following-native-v1", nativeVersion,
            CollectionFields.encode(*mappings.sortedBy { it.entityKey }.map(DavDeviceMapping::encode).toTypedArray()),
            encodeDavCalendarKeptFrames(before), encodeDavCalendarKeptFrames(applied),
            CollectionFields.encode(*absent.sorted().toTypedArray()), keptStep?.encode().orEmpty(),
            confirmedVersion, encodeDavCalendarKeptFrames(keptReminderIds),
            rejectionKey
        ).also { require(it.length <= 32_000_000) }
    }

    companion object {
        fun decode(raw: String): DavCalendarFollowingNativeStep {
            require(raw.length <= 32_000_000)
            val f = CollectionFields.decode(raw)
            // Expects ten fields: the tag, then nine values in the same order as encode writes
            // them.
            require(f.size == 10 && f[0] == "dav-calendar-following-native-v1")
            val value = DavCalendarFollowingNativeStep(
                nativeVersion = f[1],
                mappings = CollectionFields.decode(f[2]).map(DavDeviceMapping::decode),
                before = decodeDavCalendarKeptFrames(f[3]),
                applied = decodeDavCalendarKeptFrames(f[4]),
                absent = CollectionFields.decode(f[5]).toSet(),
                keptStep = f[6].takeIf(String::isNotEmpty)
                    ?.let(DavDeviceCalendarKeptNativeStep::decode),
                confirmedVersion = f[7],
                keptReminderIds = decodeDavCalendarKeptFrames(f[8]),
                rejectionKey = f[9]
            )
            // Only canonical encodings are accepted.
            require(value.encode() == raw)
            // The value is returned only after the re-encode check, which also reruns every encode
            // rule; for example, unsorted absent ids fail there.
            return value
        }
    }
}
