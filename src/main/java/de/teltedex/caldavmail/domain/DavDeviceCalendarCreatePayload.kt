/*
 * Packs a calendar-creation payload for a device source into one length-capped string with
 * CollectionFields, and reads it back; three tagged formats exist. encode checks that the fields
 * agree before writing: the source must be a calendar, the signature must re-encode to itself,
 * native frames must belong to that calendar and form one master plus its exceptions, and result
 * and resultVersion must be set together. decode picks the format by tag and field count, rebuilds
 * the object, then requires that encoding it reproduces the raw input exactly. The v3 form nests a
 * complete v1 or v2 encoding.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceCalendarCreatePayload(
    val source: DavDeviceSource,
    val resourceId: String,
    val proposed: CalendarOriginalReference,
    val calendarSignature: String,
    val nativeFrames: Map<String, String>,
    val participantAddresses: Set<String>,
    val principalUrl: String,
    val result: CalendarOriginalReference? = null,
    val resultVersion: String = "",
    val recreation: DavCalendarRecreationIntent? = null,
    val reviewParentId: String = "",
) {
    /**
     * A fixed name is returned, so printing the payload shows none of its fields, such as
     * addresses or frames.
     */
    override fun toString(): String = "DavDeviceCalendarCreatePayload"

    fun encode(): String {
        if (reviewParentId.isNotEmpty()) {
            // reviewParentId must be a lowercase hex id in 8-4-4-4-12 hyphenated form, and v3
            // cannot also carry a recreation intent.
            require(
                recreation == null &&
                    Regex("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}").matches(reviewParentId),
            )
            // v3 wraps the plain create encoding together with the review parent id.
            val payload = copy(reviewParentId = "").encode()
            val encoded = CollectionFields.encode(
                "dav-calendar-create-v3",
                payload,
                reviewParentId,
            )
            require(encoded.length <= 32_000_000)
            return encoded
        }
        source.validate()
        require(source.kind == DavDeviceKind.CALENDAR)
        davDeviceCalendarMemberIdentity(source.collectionId, resourceId)
        proposed.validate()
        require(proposed.interpretationTimeZone.isNotBlank())
        recreation?.let { intent ->
            require(
                intent.historical.id == proposed.id &&
                    intent.historical.interpretationTimeZone == proposed.interpretationTimeZone,
            )
        }
        require(calendarSignature.isNotEmpty() && nativeFrames.isNotEmpty() && nativeFrames.size <= 100_000)
        // The signature must decode and re-encode to the identical string, so only its canonical
        // form is accepted.
        val calendar = DavDeviceCalendarRow.of(decodeDavCalendarValues(calendarSignature))
        require(calendar.encode() == calendarSignature)
        // Each frame's map key must equal its event id, and the event must point at this
        // calendar's id; without a recreation intent every frame must also pass
        // davCalendarNativeCreationUnmarked.
        val rows = nativeFrames.map { (identity, encoded) ->
            val frame = DavDeviceCalendarNativeBaseline.decode(encoded)
            require(
                frame.event.id.toString() == identity &&
                    frame.event["calendar_id"] == calendar.id.toString(),
            )
            require(recreation != null || davCalendarNativeCreationUnmarked(frame.event))
            frame.event
        }
        // Exactly one row must be the master (no original instance time).
        require(rows.count { it["originalInstanceTime"].isNullOrEmpty() } == 1)
        val master = rows.single { it["originalInstanceTime"].isNullOrEmpty() }
        // The master has no original_id, and every other row must name the master, e.g. master id
        // 7 with two exceptions whose original_id is "7".
        require(
            master["original_id"].isNullOrEmpty() &&
                rows.all { it == master || it["original_id"] == master.id.toString() },
        )
        require(principalUrl.isNotBlank() && principalUrl.length <= 8_192 && principalUrl.none { it < ' ' })
        require(participantAddresses.size <= 256)
        participantAddresses.forEach { DavDeviceCalendarSetup(it).validate() }
        // Both are absent (null and "") or both present; a present version must also parse as an
        // etag identity.
        require((result == null) == resultVersion.isEmpty())
        result?.let {
            require(
                it.id == proposed.id &&
                    it.interpretationTimeZone == proposed.interpretationTimeZone &&
                    calendarMailEtagIdentity(resultVersion) != null,
            )
            it.validate()
        }
        // Frames and participants are sorted, so the same map and set give the same string
        // whatever their iteration order, which decode's round-trip check depends on.
        val frames = CollectionFields.encode(
            *nativeFrames.entries
                .sortedBy { it.key }
                .map { (identity, encoded) ->
                    CollectionFields.encode(identity, encoded)
                }.toTypedArray(),
        )
        // v1 has ten fields; v2 appends the recreation intent as an eleventh, matching the sizes
        // decode expects.
        val fields = arrayOf(
            if (recreation == null) {
                "dav-calendar-create-v1"
            } else {
                "dav-calendar-create-v2"
            },
            source.encode(),
            resourceId,
            proposed.encode(),
            calendarSignature,
            frames,
            CollectionFields.encode(*participantAddresses.sorted().toTypedArray()),
            principalUrl,
            result?.encode().orEmpty(),
            resultVersion,
        ) + listOfNotNull(recreation?.encode())
        val encoded = CollectionFields.encode(*fields)
        require(encoded.length <= 32_000_000)
        return encoded
    }

    companion object {
        fun decode(raw: String): DavDeviceCalendarCreatePayload {
            require(raw.length <= 32_000_000)
            val fields = CollectionFields.decode(raw)
            // v3 is exactly three fields: tag, inner v1 or v2 payload, review parent id.
            if (fields.size == 3 &&
                fields[0] == "dav-calendar-create-v3"
            ) {
                val base = decode(fields[1])
                // The inner payload may not itself carry a review parent, so nesting stays one
                // level deep.
                require(base.reviewParentId.isEmpty())
                return base.copy(reviewParentId = fields[2]).also {
                    require(it.encode() == raw)
                }
            }
            val recreation = fields.size == 11 && fields[0] == "dav-calendar-create-v2"
            require(recreation || (fields.size == 10 && fields[0] == "dav-calendar-create-v1"))
            val frames = CollectionFields.decode(fields[5]).map { encoded ->
                val entry = CollectionFields.decode(encoded)
                require(entry.size == 2)
                entry[0] to entry[1]
            }
            // Duplicate frame keys are rejected here because toMap would otherwise keep only the
            // last one.
            require(frames.map { it.first }.toSet().size == frames.size)
            return DavDeviceCalendarCreatePayload(
                source = DavDeviceSource.decode(fields[1]),
                resourceId = fields[2],
                proposed = CalendarOriginalReference.decode(fields[3]),
                calendarSignature = fields[4],
                nativeFrames = frames.toMap(),
                participantAddresses = CollectionFields.decode(fields[6]).toSet(),
                principalUrl = fields[7],
                result = fields[8].takeIf(String::isNotEmpty)?.let(CalendarOriginalReference::decode),
                resultVersion = fields[9],
                recreation = if (recreation) DavCalendarRecreationIntent.decode(fields[10]) else null,
            ).also {
                // Re-encoding runs every encode check and demands identical output, so input with
                // unsorted participants or frames is refused.
                require(it.encode() == raw)
            }
        }
    }
}
