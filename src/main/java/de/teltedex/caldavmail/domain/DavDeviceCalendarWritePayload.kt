/*
 * Serializes a calendar write payload to a tagged, versioned string and parses it back. encode
 * picks one of three wrapper layers based on the fields set: a pending restore wraps everything in
 * v9, a review parent in v8, a retained request id in v7. Below the wrappers it writes a flat v6
 * record for schema version 2, or a v2–v5 record for schema version 1, depending on the operation
 * ids and tracking flag. decode peels the same layers by recursing into the inner field. Every
 * decode branch re-encodes its result and rejects the input unless it matches exactly, so only
 * canonical strings are accepted.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceCalendarWritePayload(
    val source: DavDeviceSource,
    val resourceId: String,
    val original: CalendarOriginalReference,
    val participantAddresses: Set<String>,
    val pushOperationId: String = "",
    val trackingOnly: Boolean = false,
    val createOperationId: String = "",
    val schemaVersion: Int = 2,
    val retainedByRequestId: String = "",
    val reviewParentId: String = "",
    val pendingRestore: DavCalendarPendingImportRestore? = null
) {
    // Newer formats (v7..v9) wrap the encoding of the payload without their extra field.
    fun encode(): String {
        // Checked first so v9 is always the outermost layer. The inner encode runs with
        // pendingRestore cleared and, since a review parent is required, always yields a v8
        // string.
        if (pendingRestore != null) {
            require(reviewParentId.isNotEmpty() && schemaVersion == 2)
            return CollectionFields.encode(
                *arrayOf(
                    "dav-calendar-write-v9",
                    copy(pendingRestore = null).encode(),
                    pendingRestore.encode()
                )
            ).also { require(it.length <= 32_000_000) }
        }
        if (reviewParentId.isNotEmpty()) {
            // The v8 layer admits only a bare payload: no operation ids, no tracking and no
            // retained request. So v7 never appears inside v8. The review parent must be a
            // lowercase hex UUID.
            require(Regex("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}").matches(reviewParentId) &&
                schemaVersion == 2 && pushOperationId.isEmpty() && createOperationId.isEmpty() &&
                !trackingOnly && retainedByRequestId.isEmpty()
            )
            return CollectionFields.encode(
                *arrayOf("dav-calendar-write-v8", copy(reviewParentId = "").encode(), reviewParentId)
            ).also { require(it.length <= 32_000_000) }
        }
        if (retainedByRequestId.isNotEmpty()) {
            // A push operation id is required, so the inner record is always v3 (schema 1) or v6
            // (schema 2), which decode checks before unwrapping.
            require(pushOperationId.isNotEmpty() && !trackingOnly && createOperationId.isEmpty() &&
                Regex("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}").matches(retainedByRequestId))
            return CollectionFields.encode(
                *arrayOf("dav-calendar-write-v7", copy(retainedByRequestId = "").encode(), retainedByRequestId)
            )
        }
        // Base validation runs only here; wrapper layers reach it through their recursive encode
        // call.
        source.validate(); require(source.kind == DavDeviceKind.CALENDAR)
        require(!(trackingOnly && (pushOperationId.isNotEmpty() || createOperationId.isNotEmpty())))
        require(!(createOperationId.isNotEmpty() && pushOperationId.isNotEmpty()))
        require(schemaVersion in 1..2)
        return CollectionFields.encode(
            *if (schemaVersion == 2) arrayOf(
                "dav-calendar-write-v6", source.encode(), resourceId, original.encode(),
                CollectionFields.encode(*participantAddresses.sorted().toTypedArray()),
                pushOperationId, if (trackingOnly) "1" else "0", createOperationId
            ) else arrayOf(
                when {
                    // For schema 1 the tag records which single extra field follows, if any. For
                    // example, push "p1" with no create id gives v3 with six fields, while
                    // tracking alone gives v4 with five.
                    createOperationId.isNotEmpty() -> "dav-calendar-write-v5"
                    trackingOnly -> "dav-calendar-write-v4"
                    pushOperationId.isEmpty() -> "dav-calendar-write-v2"
                    else -> "dav-calendar-write-v3"
                },
                source.encode(),
                resourceId,
                original.encode(),
                CollectionFields.encode(*participantAddresses.sorted().toTypedArray()),
            ) + when {
                // The create id wins here; the require above already excludes having both ids.
                createOperationId.isNotEmpty() -> listOf(createOperationId)
                pushOperationId.isEmpty() -> emptyList()
                else -> listOf(pushOperationId)
            }.toTypedArray()
        )
    }

    companion object {
        /**
         * Only the projection's schema version is carried over, with ids and flags left at their
         * defaults, so the result encodes as v6 or v2.
         */
        fun of(source: DavDeviceSource, projection: DavDeviceCalendarProjection) =
            DavDeviceCalendarWritePayload(
                source, projection.resourceId, projection.original,
                projection.participantAddresses, schemaVersion = projection.schemaVersion
            )

        // Every decoded payload must re-encode to exactly the input.
        fun decode(value: String): DavDeviceCalendarWritePayload {
            val fields = CollectionFields.decode(value)
            // Wrappers are matched by tag and exact field count; fields[1] holds the inner
            // encoding, which is decoded recursively.
            if (fields.size == 3 && fields[0] == "dav-calendar-write-v9") {
                return decode(fields[1]).let {
                    // An inner pending restore would mean nested v9 layers, which encode never
                    // produces.
                    require(it.pendingRestore == null)
                    it.copy(pendingRestore = DavCalendarPendingImportRestore.decode(fields[2]))
                }.also { require(it.encode() == value) }
            }
            if (fields.size == 3 && fields[0] == "dav-calendar-write-v8") {
                return decode(fields[1]).let {
                    require(it.reviewParentId.isEmpty())
                    it.copy(reviewParentId = fields[2])
                }.also { require(it.encode() == value) }
            }
            if (fields.size == 3 && fields[0] == "dav-calendar-write-v7") {
                // The inner tag is checked before decoding, so v7 can only wrap v3 or v6.
                require(CollectionFields.decode(fields[1]).firstOrNull() in
                    setOf("dav-calendar-write-v3", "dav-calendar-write-v6"))
                return decode(fields[1]).copy(retainedByRequestId = fields[2])
                    .also { require(it.encode() == value) }
            }
            if (fields.size == 8 && fields[0] == "dav-calendar-write-v6") {
                // The tracking field must be exactly "0" or "1".
                require(fields[6] in setOf("0", "1"))
                return DavDeviceCalendarWritePayload(
                    DavDeviceSource.decode(fields[1]), fields[2], CalendarOriginalReference.decode(fields[3]),
                    CollectionFields.decode(fields[4]).toSet(), fields[5], fields[6] == "1", fields[7], 2
                ).also { require(it.encode() == value) }
            }
            // Schema-1 legacy layouts: v2 and v4 have five fields, v3 and v5 have six; any other
            // shape fails with payload_version.
            val tracking = fields.size == 5 && fields[0] == "dav-calendar-write-v4"
            val create = fields.size == 6 && fields[0] == "dav-calendar-write-v5"
            if (!tracking && !create && (fields.size != 5 || fields[0] != "dav-calendar-write-v2") &&
                (fields.size != 6 || fields[0] != "dav-calendar-write-v3")
            ) throw DavDeviceCalendarProjectionUnsupported("payload_version")
            return DavDeviceCalendarWritePayload(
                DavDeviceSource.decode(fields[1]), fields[2],
                CalendarOriginalReference.decode(fields[3]),
                CollectionFields.decode(fields[4]).toSet(),
                if (create) "" else fields.getOrElse(5) { "" }, tracking,
                if (create) fields[5] else "", 1
            ).also { require(it.encode() == value) }
        }
    }
}
