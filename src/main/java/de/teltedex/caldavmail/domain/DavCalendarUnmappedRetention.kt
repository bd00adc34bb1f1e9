/*
 * Holds one retained calendar entry awaiting review, in one of two shapes: tied to a remote
 * resource (a resourceId plus an original reference and an etag), or native-only (a positive
 * masterId plus its native frame rows). `encode` checks every field and then writes a tagged
 * 12-field record through CollectionFields. `decode` parses that record, rebuilds the object and
 * requires the re-encoded text to match the input exactly, so it accepts only canonical `encode`
 * output.
 */
package de.teltedex.caldavmail.domain

data class DavCalendarUnmappedRetention(
    val source: DavDeviceSource,
    val reviewParentId: String,
    val accountKey: String,
    val principalUrl: String,
    val participants: Set<String>,
    val calendarSignature: String,
    val resourceId: String = "",
    val original: CalendarOriginalReference? = null,
    val remoteVersion: String = "",
    val masterId: String = "",
    val nativeFrames: Map<String, String> = emptyMap()
) {
    /**
     * Uses the resource key when resourceId is set; otherwise, for example, masterId "42" gives
     * "native:42".
     */
    val entityKey: String
        get() = if (resourceId.isNotEmpty()) davCalendarResourceKey(resourceId) else "native:$masterId"

    /**
     * Fixed text, so no field values appear in string output.
     */
    override fun toString(): String = "DavCalendarUnmappedRetention"

    /**
     * Every check runs before serializing, and any failed `require` throws
     * IllegalArgumentException.
     */
    fun encode(): String {
        source.validate()
        require(source.kind == DavDeviceKind.CALENDAR)
        // The source must also be valid when bound to this retention's account key.
        source.copy(source.component1(), source.component2(), accountKey).validate()
        // Accepts only the lowercase hex 8-4-4-4-12 layout, so uppercase hex is rejected.
        require(reviewParentId.matches(Regex("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")))
        require(
            principalUrl.isNotBlank() &&
                principalUrl.length <= 8192 &&
                principalUrl.none { it.code < 32 }
        )
        require(participants.size <= 256)
        participants.forEach { DavDeviceCalendarSetup(it).validate() }
        val calendar = DavDeviceCalendarRow.of(decodeDavCalendarValues(calendarSignature))
        // Resource-backed shape: needs an original reference and a parseable etag, with no native
        // data.
        if (resourceId.isNotEmpty()) {
            davDeviceCalendarMemberIdentity(source.collectionId, resourceId)
            requireNotNull(original).validate()
            require(
                calendarMailEtagIdentity(remoteVersion) != null &&
                    masterId.isEmpty() &&
                    nativeFrames.isEmpty()
            )
        } else {
            // Native shape: masterId must parse as a long above zero ("0" fails), and 1 to 100000
            // frames must include the masterId key.
            require(
                original == null &&
                    remoteVersion.isEmpty() &&
                    masterId.toLongOrNull()?.let { it > 0L } == true &&
                    nativeFrames.isNotEmpty() &&
                    nativeFrames.size <= 100_000 &&
                    nativeFrames.containsKey(masterId)
            )
            // Each frame's row must carry its map key as id, belong to this calendar, be unmarked
            // and have lastSynced "0".
            val rows = nativeFrames.map { (id, encoded) ->
                DavDeviceCalendarRow.of(decodeDavCalendarKeptFrame(encoded).values).also { row ->
                    require(
                        row.id.toString() == id &&
                            row["calendar_id"] == calendar.id.toString() &&
                            davCalendarNativeCreationUnmarked(row) &&
                            row["lastSynced"] == "0"
                    )
                }
            }
            // `single` throws unless exactly one row lacks original_id; that row must be the
            // master, and every other row must point to it.
            require(
                rows.single { it["original_id"].isNullOrEmpty() }.id.toString() == masterId &&
                    rows.all { it.id.toString() == masterId || it["original_id"] == masterId }
            )
        }
        return CollectionFields.encode(
            "dav-calendar-unmapped-retention-v1",
            source.encode(),
            reviewParentId,
            accountKey,
            principalUrl,
            CollectionFields.encode(*participants.sorted().toTypedArray()),
            calendarSignature,
            resourceId,
            original?.encode().orEmpty(),
            remoteVersion,
            masterId,
            encodeDavCalendarKeptFrames(nativeFrames)
        ).also { require(it.length <= 32_000_000) }
    }

    companion object {
        fun decode(raw: String): DavCalendarUnmappedRetention {
            require(raw.length <= 32_000_000)
            val f = CollectionFields.decode(raw)
            // Needs exactly 12 fields, with the version tag first.
            require(f.size == 12 && f[0] == "dav-calendar-unmapped-retention-v1")
            return DavCalendarUnmappedRetention(
                source = DavDeviceSource.decode(f[1]),
                reviewParentId = f[2],
                accountKey = f[3],
                principalUrl = f[4],
                participants = CollectionFields.decode(f[5]).toSet(),
                calendarSignature = f[6],
                resourceId = f[7],
                original = f[8].takeIf { it.isNotEmpty() }?.let(CalendarOriginalReference::decode),
                remoteVersion = f[9],
                masterId = f[10],
                nativeFrames = decodeDavCalendarKeptFrames(f[11])
            ).also { require(it.encode() == raw) }
        }
    }
}
