/*
 * Holds a request to keep one device calendar resource and serializes it to one of five tagged
 * field formats. validate checks the request against its binding: the id, the snapshot, the state
 * fields, the reminder identities, the transfer and echo lists, and finally the native step.
 * encode picks the smallest format that can carry the fields that are set. decode accepts any of
 * those formats and requires re-encoding to reproduce the input exactly, so only canonical strings
 * load. Retained echo ids travel only in a v5 wrapper around an inner v1 to v4 encoding.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceCalendarKeptRequest(
    val id: String,
    val snapshot: DavDeviceCalendarKeptSnapshot,
    val state: DavDeviceOperationState = DavDeviceOperationState.PREPARED,
    val nativeVersion: String = "",
    val confirmedVersion: String = "",
    val errorKey: String = "",
    val completedTransfers: List<String> = emptyList(),
    val nativeStep: DavDeviceCalendarKeptNativeStep? = null,
    val nativeReminderIds: Map<String, String> = emptyMap(),
    val retainedEchoIds: List<String> = emptyList(),
) {
    fun validate(binding: DavDeviceBinding) {
        require(id.matches(keptUuid))
        snapshot.validate()
        require(snapshot.bindingId == binding.id && snapshot.source == binding.source &&
            snapshot.generation <= binding.generation)
        validateState()
        validateDavCalendarReminderIdentities(snapshot, nativeReminderIds)
        require(completedTransfers.size <= 100_000 &&
            completedTransfers.distinct().size == completedTransfers.size &&
            completedTransfers.all { it.matches(keptUuid) })
        require(retainedEchoIds.size <= 100_000 &&
            retainedEchoIds.distinct().size == retainedEchoIds.size &&
            retainedEchoIds.all { it.matches(keptUuid) })
        // single throws unless exactly one binding operation has the echo id. That operation must
        // target this snapshot's resource and be known not to have executed. Once CONFIRMED, its
        // payload marker must name this request; before that, the marker must be empty and the
        // echo unsettled.
        retainedEchoIds.forEach {
            val op = binding.operations.single { op -> op.id == it }
            require(op.entityKey == davCalendarResourceKey(snapshot.resourceId) &&
                davCalendarEchoKnownNonexecution(binding, op))
            val marker = DavDeviceCalendarWritePayload.decode(op.payloadReference)
                .retainedByRequestId
            require(if (state == DavDeviceOperationState.CONFIRMED) marker == id else
                marker.isEmpty() && !davCalendarEchoSettled(binding, op))
        }
        // The native step is checked last, against this request and the binding.
        nativeStep?.validate(this, binding)
    }

    private fun validateState() {
        require(state in setOf(
            DavDeviceOperationState.PREPARED,
            DavDeviceOperationState.DISPATCHING,
            DavDeviceOperationState.CONFIRMED,
            DavDeviceOperationState.NOT_APPLIED,
        ))
        // PREPARED carries no versions or error, and every later state needs a nativeVersion hash.
        // Only CONFIRMED has a confirmedVersion, and only NOT_APPLIED has an errorKey.
        if (state == DavDeviceOperationState.PREPARED) {
            require(nativeVersion.isEmpty() && confirmedVersion.isEmpty() && errorKey.isEmpty())
        } else {
            require(nativeVersion.matches(keptHash))
        }
        if (state == DavDeviceOperationState.CONFIRMED) {
            require(confirmedVersion.matches(keptHash))
        } else {
            require(confirmedVersion.isEmpty())
        }
        if (state == DavDeviceOperationState.NOT_APPLIED) {
            // For example, "device.calendar.sync_failed" passes: the fixed prefix followed by 1 to
            // 160 characters from the allowed set.
            require(errorKey.matches(Regex("device\\.calendar\\.[a-z0-9_.]{1,160}")))
        } else {
            require(errorKey.isEmpty())
        }
    }

    fun encode(): String {
        // Retained echoes wrap the plain encoding of this request in a v5 envelope.
        if (retainedEchoIds.isNotEmpty()) {
            require(retainedEchoIds.size <= 100_000 &&
                retainedEchoIds.distinct().size == retainedEchoIds.size &&
                retainedEchoIds.all { it.matches(keptUuid) })
            // The inner copy clears the echo ids, so the recursive call takes a non-v5 branch. The
            // 32,000,000 length cap matches the one decode enforces.
            return CollectionFields.encode(
                "dav-calendar-kept-request-v5",
                copy(retainedEchoIds = emptyList()).encode(),
                CollectionFields.encode(*retainedEchoIds.toTypedArray()),
            ).also { require(it.length <= 32_000_000) }
        }
        // encode checks only the rules that need no binding, so an encoded request may still fail
        // validate.
        require(id.matches(keptUuid))
        validateState()
        validateDavCalendarReminderIdentities(snapshot, nativeReminderIds)
        val stable = arrayOf(id, snapshot.encode(), state.name, nativeVersion, confirmedVersion, errorKey)
        // Reminder ids force v4. With no transfers and no native step, PREPARED gives v1 with just
        // id and snapshot, and any other state gives v2. Otherwise v3 is used. For example,
        // DISPATCHING with nothing else set encodes as v2 with 7 fields.
        return if (nativeReminderIds.isNotEmpty()) CollectionFields.encode(
            "dav-calendar-kept-request-v4",
            *stable,
            CollectionFields.encode(*completedTransfers.toTypedArray()),
            nativeStep?.encode().orEmpty(),
            encodeDavCalendarKeptFrames(nativeReminderIds),
        ) else if (completedTransfers.isEmpty() && nativeStep == null)
            if (state == DavDeviceOperationState.PREPARED) CollectionFields.encode(
                "dav-calendar-kept-request-v1", id, snapshot.encode(),
            ) else CollectionFields.encode("dav-calendar-kept-request-v2", *stable)
        else CollectionFields.encode(
            "dav-calendar-kept-request-v3",
            *stable,
            CollectionFields.encode(*completedTransfers.toTypedArray()),
            nativeStep?.encode().orEmpty(),
        )
    }

    /**
     * Returns only the type name, so logging a request prints none of its fields.
     */
    override fun toString(): String = "DavDeviceCalendarKeptRequest"

    companion object {
        fun decode(raw: String): DavDeviceCalendarKeptRequest {
            require(raw.length <= 32_000_000)
            val f = CollectionFields.decode(raw)
            // v5 needs exactly 3 fields, and its inner tag must be v1 to v4, which rules out
            // nested v5. The echo ids come from the third field.
            if (f.size == 3 && f[0] == "dav-calendar-kept-request-v5") {
                val inner = (1..4).map { "dav-calendar-kept-request-v$it" }
                require(CollectionFields.decode(f[1]).firstOrNull() in inner)
                return decode(f[1]).copy(retainedEchoIds = CollectionFields.decode(f[2]))
                    .also { require(it.encode() == raw) }
            }
            val v3 = f.firstOrNull() == "dav-calendar-kept-request-v3"
            val v4 = f.firstOrNull() == "dav-calendar-kept-request-v4"
            val v2 = f.firstOrNull() == "dav-calendar-kept-request-v2"
            val current = v3 || v4 || v2
            // v4 needs 10 fields, v3 9, v2 7 and v1 3. Any other tag or count fails here.
            require(v4 && f.size == 10 || v3 && f.size == 9 || (!v3 && !v4 && v2 && f.size == 7) ||
                (f.firstOrNull() == "dav-calendar-kept-request-v1" && f.size == 3))
            // v1 decodes as PREPARED with empty versions and error, and an empty step field
            // becomes null. The round-trip check rejects non-canonical input. For example, a v3
            // string with no transfers and no step re-encodes as v2 or v1 and fails.
            return DavDeviceCalendarKeptRequest(
                id = f[1],
                snapshot = DavDeviceCalendarKeptSnapshot.decode(f[2]),
                state = if (current) DavDeviceOperationState.valueOf(f[3]) else DavDeviceOperationState.PREPARED,
                nativeVersion = if (current) f[4] else "",
                confirmedVersion = if (current) f[5] else "",
                errorKey = if (current) f[6] else "",
                completedTransfers = if (v3 || v4) CollectionFields.decode(f[7]) else emptyList(),
                nativeStep = if ((v3 || v4) && f[8].isNotEmpty())
                    DavDeviceCalendarKeptNativeStep.decode(f[8]) else null,
                nativeReminderIds = if (v4) decodeDavCalendarKeptFrames(f[9]) else emptyMap(),
            ).also { require(it.encode() == raw) }
        }
    }
}
