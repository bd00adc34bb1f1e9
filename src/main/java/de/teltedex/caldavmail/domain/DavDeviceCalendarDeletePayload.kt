/*
 * Serializes and parses a DAV device calendar delete request as versioned CollectionFields text.
 * encode validates every field, then writes six fields tagged v1, or nine tagged v2 when a keep
 * request id is set. decode accepts only those two shapes, rebuilds the payload, and requires
 * re-encoding to reproduce the input exactly, so every check in encode also guards decode.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceCalendarDeletePayload(
    val source: DavDeviceSource,
    val resourceId: String,
    val original: CalendarOriginalReference,
    val mappings: List<DavDeviceMapping>,
    val calendarSignature: String,
    val keepRequestId: String = "",
    val keepRequestVersion: String = "",
    val remoteOriginal: CalendarOriginalReference = original,
) {
    /**
     * Returns a fixed name, so no field values appear in string output.
     */
    override fun toString(): String = "DavDeviceCalendarDeletePayload"

    /**
     * Requires 1 to 100,000 mappings that all carry this resourceId and original, with no repeated
     * entity key or provider id. calendarSignature must parse into a calendar row, and
     * remoteOriginal must share the original's id and time zone. With an empty keepRequestId,
     * keepRequestVersion must be empty and remoteOriginal must equal original. Otherwise the id
     * must be lowercase hex in 8-4-4-4-12 form, and the version must be 64 lowercase hex
     * characters.
     */
    fun encode(): String {
        // Validation happens on encode, not on construction
        source.validate(); require(source.kind == DavDeviceKind.CALENDAR && mappings.isNotEmpty() && mappings.size <= 100_000); require(mappings.all { it.resourceId == resourceId && it.original == original } && mappings.distinctBy(DavDeviceMapping::entityKey).size == mappings.size && mappings.distinctBy(DavDeviceMapping::providerId).size == mappings.size); original.validate(); DavDeviceCalendarRow.of(decodeDavCalendarValues(calendarSignature)); remoteOriginal.validate(); require(remoteOriginal.id == original.id && remoteOriginal.interpretationTimeZone == original.interpretationTimeZone); require(if (keepRequestId.isEmpty()) keepRequestVersion.isEmpty() && remoteOriginal == original else keepRequestId.matches(Regex("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")) && keepRequestVersion.matches(Regex("[a-f0-9]{64}")))
        val encoded = CollectionFields.encode(
            *buildList {
                add(if (keepRequestId.isEmpty()) "dav-calendar-delete-v1" else "dav-calendar-delete-v2")
                add(source.encode()); add(resourceId); add(original.encode()); add(CollectionFields.encode(*mappings.map(DavDeviceMapping::encode).toTypedArray())); add(calendarSignature)
                // The three keep request fields are present only under the v2 tag, which is why
                // decode expects nine fields for v2.
                if (keepRequestId.isNotEmpty()) { add(keepRequestId); add(keepRequestVersion); add(remoteOriginal.encode()) }
            }.toTypedArray()
        )
        require(encoded.length <= 32_000_000)
        return encoded
    }
    companion object {
        fun decode(raw: String): DavDeviceCalendarDeletePayload {
            require(raw.length <= 32_000_000)
            val fields = CollectionFields.decode(raw)
            require(fields.size == 6 && fields[0] == "dav-calendar-delete-v1" || fields.size == 9 && fields[0] == "dav-calendar-delete-v2")
            // v1 payloads have no keep request; the remote original falls back to the original
            val payload = DavDeviceCalendarDeletePayload(
                DavDeviceSource.decode(fields[1]), fields[2], CalendarOriginalReference.decode(fields[3]),
                CollectionFields.decode(fields[4]).map(DavDeviceMapping::decode), fields[5],
                fields.getOrElse(6) { "" }, fields.getOrElse(7) { "" }, fields.getOrNull(8)?.let(CalendarOriginalReference::decode) ?: CalendarOriginalReference.decode(fields[3])
            )
            // Rejects input that is valid but not canonical: a v2 record with an empty keep
            // request id re-encodes with the v1 tag and fails here.
            require(payload.encode() == raw)
            return payload
        }
    }
}
