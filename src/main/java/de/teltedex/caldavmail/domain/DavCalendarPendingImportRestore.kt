/*
 * Serialises kept provider rows for one calendar, keyed by row id, into a versioned four-field
 * string. encode checks the identifier format, row count and every row, and caps the output
 * length. decode checks that cap and the header, then re-encodes to confirm the input was
 * canonical.
 */
package de.teltedex.caldavmail.domain

data class DavCalendarPendingImportRestore(
    val previousId: String,
    val calendarSignature: String,
    /**
     * Kept provider rows by id, at most 100 000 of them.
     */
    val before: Map<String, String>,
) {
    override fun toString(): String = "DavCalendarPendingImportRestore"

    fun encode(): String {
        // previousId must be lowercase hex in the 8-4-4-4-12 layout, so uppercase is rejected.
        require(previousId.matches(Regex("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")))
        val calendar = decodeDavCalendarValues(calendarSignature).let {
            DavDeviceCalendarRow.of(it)
        }
        require(before.size in 0..100_000)
        // Each kept row must match its map key, belong to the calendar decoded from
        // calendarSignature, and have lastSynced equal to "0".
        before.forEach { (id, value) ->
            val row = DavDeviceCalendarRow.of(decodeDavCalendarKeptFrame(value).values)
            require(
                id == row.id.toString() &&
                    row["calendar_id"] == calendar.id.toString() &&
                    row["lastSynced"] == "0",
            )
        }
        val representation = CollectionFields.encode(
            "dav-calendar-pending-import-restore-v1",
            previousId,
            calendarSignature,
            encodeDavCalendarKeptFrames(before),
        )
        require(representation.length <= 32_000_000)
        return representation
    }

    companion object {
        fun decode(raw: String): DavCalendarPendingImportRestore {
            // The length is checked before parsing, so oversized input fails without being
            // decoded.
            require(raw.length <= 32_000_000)
            val fields = CollectionFields.decode(raw)
            require(
                fields.size == 4 &&
                    fields[0] == "dav-calendar-pending-import-restore-v1",
            )
            return DavCalendarPendingImportRestore(
                previousId = fields[1],
                calendarSignature = fields[2],
                before = decodeDavCalendarKeptFrames(fields[3]),
            ).also { require(it.encode() == raw) }
        }
    }
}
