/*
 * Turns a calendar direction change into a versioned text field list through CollectionFields and
 * parses it back. encode uses the shortest form that can hold the fields that are set: v1 holds
 * the core five fields, v2 adds the marker and principal URL, v3 adds a rollback id, and v4 adds a
 * reconnect change. decode picks the form by its tag and field count, then requires that encoding
 * the result gives back the input exactly.
 */
package de.teltedex.caldavmail.domain

internal data class DavDeviceCalendarDirectionPayload(
    val source: DavDeviceSource,
    val previous: DavDeviceDirection,
    val target: DavDeviceDirection,
    val setup: DavDeviceCalendarSetup,
    val previousMarker: String? = null,
    val principalUrl: String = "",
    val rollbackOf: String = "",
    val reconnect: DavCalendarConnectionChange? = null,
) {
    fun encode(): String {
        source.validate()
        setup.validate()
        // A payload must have a calendar source, and it may keep the same direction only when it
        // carries a reconnect change.
        require(source.kind == DavDeviceKind.CALENDAR && (previous != target || reconnect != null))
        if (reconnect == null && previousMarker == null && principalUrl.isEmpty() && rollbackOf.isEmpty()) {
            return CollectionFields.encode(*arrayOf(
                "dav-calendar-direction-v1", source.encode(), previous.name, target.name, setup.encode(),
            ))
        }
        // Any longer form needs a principal URL of at most 4096 characters with no spaces or
        // control characters, so a payload that sets only a marker fails here.
        require(principalUrl.isNotBlank() && principalUrl.length <= 4_096 && principalUrl.none { it <= ' ' })
        require(previousMarker == null || (previousMarker.length <= 1_024 && previousMarker.none { it < ' ' }))
        // The "0"/"1" flag keeps a null marker apart from an empty one, because both write an
        // empty marker field.
        val fields = listOf(
            if (reconnect != null) "dav-calendar-direction-v4"
            else if (rollbackOf.isEmpty()) "dav-calendar-direction-v2" else "dav-calendar-direction-v3",
            source.encode(),
            previous.name,
            target.name,
            setup.encode(),
            if (previousMarker == null) "0" else "1",
            previousMarker.orEmpty(),
            principalUrl,
        )
        // A rollback id is either empty or a lowercase hyphenated UUID.
        require(rollbackOf.isEmpty() || rollbackOf.matches(Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")))
        return CollectionFields.encode(
            *when {
                // v4 always writes the rollback field, even when it is empty, so the reconnect
                // change stays at index 9 of ten fields.
                reconnect != null -> fields + rollbackOf + reconnect.encode()
                rollbackOf.isEmpty() -> fields
                else -> fields + rollbackOf
            }.toTypedArray(),
        )
    }

    companion object {
        fun decode(value: String): DavDeviceCalendarDirectionPayload {
            val fields = CollectionFields.decode(value)
            val legacy = fields.size == 5 && fields[0] == "dav-calendar-direction-v1"
            val rollback = fields.size == 9 && fields[0] == "dav-calendar-direction-v3"
            val v4 = fields.size == 10 && fields[0] == "dav-calendar-direction-v4"
            // The allowed field counts are 5 for v1, 8 for v2, 9 for v3 and 10 for v4, and every
            // form except v1 needs the marker flag at index 5.
            require(legacy || ((rollback || v4 || (fields.size == 8 && fields[0] == "dav-calendar-direction-v2")) && fields[5] in setOf("0", "1")))
            // Only accept input that re-encodes to exactly the same text.
            return DavDeviceCalendarDirectionPayload(
                DavDeviceSource.decode(fields[1]),
                DavDeviceDirection.valueOf(fields[2]),
                DavDeviceDirection.valueOf(fields[3]),
                DavDeviceCalendarSetup.decode(fields[4]),
                previousMarker = if (legacy || fields[5] == "0") null else fields[6],
                principalUrl = if (legacy) "" else fields[7],
                rollbackOf = if (rollback || v4) fields[8] else "",
                reconnect = if (v4) DavCalendarConnectionChange.decode(fields[9]) else null,
            ).also { require(it.encode() == value) }
        }
    }
}
