/*
 * Describes an original document split into fixed-size parts, each with a size and a digest, and
 * converts that list to and from a versioned string. validate ties the parts to the reference's
 * part count and total size. Both encode and decode run validate, so neither one writes nor
 * returns a manifest that breaks these rules.
 */
package de.teltedex.caldavmail.domain

internal data class CalendarOriginalManifest(
    val reference: CalendarOriginalReference,
    val parts: List<CalendarOriginalPart>,
) {
    fun encode(): String {
        validate()
        return CollectionFields.encode(arrayOf(
            "calendar-original-manifest-v1", reference.encode(),
            *parts.map { CollectionFields.encode(
                arrayOf(it.size.toString(), it.digest),
            ) }.toTypedArray(),
        ))
    }

    fun validate() {
        reference.validate()
        // For a 5 MiB original there must be three parts, sized 2 MiB, 2 MiB and 1 MiB.
        require(parts.size == reference.parts &&
            parts.sumOf { it.size.toLong() } == reference.size.toLong())
        // Every part is 2 MiB except the last one, which holds the remainder.
        parts.forEachIndexed { index, part ->
            require(part.size.toLong() == minOf(
                2_097_152L,
                reference.size - index * 2_097_152L,
            ))
            require(originalHex.matches(part.digest))
        }
    }

    companion object {
        fun decode(value: String): CalendarOriginalManifest {
            require(value.length <= 16_384)
            val fields = CollectionFields.decode(value)
            require(fields.size >= 3 && fields[0] == "calendar-original-manifest-v1")
            val reference = CalendarOriginalReference.decode(fields[1])
            // Two header fields plus one field per part, so a reference with 3 parts needs exactly
            // 5 fields.
            require(fields.size == reference.parts + 2)
            return CalendarOriginalManifest(
                reference,
                fields.drop(2).map { item ->
                    val values = CollectionFields.decode(item)
                    require(values.size == 2)
                    // toInt throws on a non-numeric size, so a malformed part fails decoding like
                    // any other check.
                    CalendarOriginalPart(values[0].toInt(), values[1])
                },
            ).also { it.validate() }
        }
    }
}
