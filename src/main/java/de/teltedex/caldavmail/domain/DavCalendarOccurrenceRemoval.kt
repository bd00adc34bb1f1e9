/*
 * Holds one device mapping and an optional encoded native frame, round-tripped as a two-field
 * CollectionFields string. decode rebuilds the object and re-encodes it, so input that encode
 * rejects or writes differently fails.
 */
package de.teltedex.caldavmail.domain

data class DavCalendarOccurrenceRemoval(
    val mapping: DavDeviceMapping,
    /** Encoded native frame of this occurrence, if any. */
    val nativeFrame: String?,
) {
    override fun toString(): String = "DavCalendarOccurrenceRemoval"

    fun encode(): String {
        val representation = CollectionFields.encode(mapping.encode(), nativeFrame.orEmpty())
        val baseline = DavDeviceCalendarNativeBaseline.decode(mapping.baselineProjection)
        // The mapping's baseline event must carry a non-empty original_id.
        require(baseline.event["original_id"].isNullOrEmpty().not())
        // A present frame must name the mapping's provider id and match the baseline on every
        // identity field.
        nativeFrame?.let {
            val frame = DavDeviceCalendarNativeBaseline.decode(it)
            require(
                frame.event.id.toString() == mapping.providerId &&
                    davCalendarNativeIdentityFields.all { key ->
                        frame.event[key] == baseline.event[key]
                    },
            )
        }
        return representation
    }

    companion object {
        fun decode(raw: String): DavCalendarOccurrenceRemoval {
            val fields = CollectionFields.decode(raw)
            require(fields.size == 2)
            val removal = DavCalendarOccurrenceRemoval(
                mapping = DavDeviceMapping.decode(fields[0]),
                nativeFrame = fields[1].takeIf(String::isNotEmpty),
            )
            require(removal.encode() == raw)
            return removal
        }
    }
}
