/*
 * Holds a reference to a stored calendar document split into 2 MiB parts, with an optional time
 * zone for reading it. validate checks every field; encode writes one tagged string through
 * CollectionFields in one of three formats, and decode reads any of them back and validates again.
 */
package de.teltedex.caldavmail.domain

public data class CalendarOriginalReference public constructor(
    val id: String,
    val generation: String,
    val size: Int,
    val parts: Int,
    val fileId: String = id,
    val interpretationTimeZone: String = "",
) {
    /**
     * Parts must equal the ceiling of size over 2 MiB: size 2_097_152 needs 1 part, size 2_097_153
     * needs 2.
     */
    public fun validate() {
        require(id.matches(originalHex) && generation.matches(originalHex) && fileId.matches(originalHex)) {
            "Ungültige Kalenderdokument-Referenz."
        }
        // At most 64 MiB, split into parts of 2 MiB each.
        require(size in 1..67_108_864 && parts == ((size - 1)) / 2_097_152 + 1)
        // An empty time zone passes; a set one may not exceed 200 characters, start or end with
        // whitespace, or hold CR, LF or NUL.
        require(
            interpretationTimeZone.length <= 200 &&
                interpretationTimeZone == interpretationTimeZone.trim() &&
                interpretationTimeZone.none { it == '\r' || it == '\n' || it == '\u0000' },
        )
    }

    public fun encode(): String {
        validate()
        // A time zone forces v3; without one, v1 is used when fileId equals id and v2 otherwise.
        return if (interpretationTimeZone.isNotEmpty()) {
            CollectionFields.encode(
                "calendar-original-ref-v3",
                id,
                generation,
                size.toString(),
                parts.toString(),
                fileId,
                interpretationTimeZone,
            )
        } else {
            if (fileId == id) {
                CollectionFields.encode(
                    "calendar-original-ref-v1",
                    id,
                    generation,
                    size.toString(),
                    parts.toString(),
                )
            } else {
                CollectionFields.encode(
                    "calendar-original-ref-v2",
                    id,
                    generation,
                    size.toString(),
                    parts.toString(),
                    fileId,
                )
            }
        }
    }

    public companion object {
        public fun decode(value: String): CalendarOriginalReference {
            val fields = CollectionFields.decode(value)
            val v2 = fields.size == 6 && fields[0] == "calendar-original-ref-v2"
            val v3 = fields.size == 7 && fields[0] == "calendar-original-ref-v3"
            require(v2 || v3 || (fields.size == 5 && fields[0] == "calendar-original-ref-v1"))
            // An empty zone field in v3 is refused, since encode never writes v3 without a zone.
            if (v3) require(fields[6].isNotEmpty())
            return CalendarOriginalReference(
                id = fields[1],
                generation = fields[2],
                size = fields[3].toInt(),
                parts = fields[4].toInt(),
                fileId = if (v2 || v3) fields[5] else fields[1],
                interpretationTimeZone = if (v3) fields[6] else "",
            ).also { it.validate() }
        }
    }
}

/**
 * Only lowercase hex matches; uppercase digits are rejected.
 */
internal val originalHex = Regex("[a-f0-9]{64}")
