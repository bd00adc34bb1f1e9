/*
 * Pairs a file id, checked against originalCloudId, with a CalendarOriginalReference, and nests
 * the inner reference's own encoded string as the third field of a tagged record.
 */
package de.teltedex.caldavmail.domain

public data class CalendarOriginalRemoteReference(
    val id: String,
    val document: CalendarOriginalReference,
) {
    public fun validate() {
        require(id.matches(originalCloudId)) { "Ungültige Kalenderoriginal-Dateireferenz." }
        document.validate()
    }
    public fun encode(): String {
        validate()
        return CollectionFields.encode(
            "calendar-original-remote-ref-v1",
            id,
            document.encode(),
        )
    }

    public companion object {
        public fun decode(raw: String): CalendarOriginalRemoteReference {
            // Length is capped before parsing; CalendarOriginalReference.decode validates the
            // inner reference, and the final validate adds the id check.
            require(raw.length <= 512)
            val fields = CollectionFields.decode(raw)
            require(
                fields.size == 3 &&
                    fields[0] == "calendar-original-remote-ref-v1",
            )
            return CalendarOriginalRemoteReference(
                id = fields[1],
                document = CalendarOriginalReference.decode(fields[2]),
            ).also { it.validate() }
        }
    }
}
