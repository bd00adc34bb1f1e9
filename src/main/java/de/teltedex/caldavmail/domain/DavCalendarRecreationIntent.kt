/*
 * Turns a recreation request into a tagged seven-field string and parses it back, checking the
 * ids, version hash, timestamp, target frames and historical reference in both directions.
 */
package de.teltedex.caldavmail.domain

data class DavCalendarRecreationIntent(
    val parentId: String,
    val requestId: String,
    val requestVersion: String,
    val revisionEpochMillis: Long,
    val nativeTargets: Map<String, String>,
    val historical: CalendarOriginalReference
) {
    fun encode(): String {
        // requestVersion must be exactly 64 lowercase hex characters, and both ids must match
        // recreationUuid.
        require(recreationUuid.matches(parentId) && recreationUuid.matches(requestId) && requestVersion.matches(Regex("[a-f0-9]{64}")))
        require(revisionEpochMillis >= 0 && nativeTargets.isNotEmpty())
        historical.validate()
        // Each target value is decoded only to prove that it parses; the result is discarded.
        nativeTargets.values.forEach(::decodeDavCalendarKeptFrame)
        return CollectionFields.encode(
            *arrayOf(
                "dav-calendar-recreation-v2",
                parentId,
                requestId,
                requestVersion,
                revisionEpochMillis.toString(),
                encodeDavCalendarKeptFrames(nativeTargets),
                historical.encode()
            )
        ).also {
            // Rejects encodings longer than 32,000,000 characters.
            require(it.length <= 32_000_000)
        }
    }

    override fun toString(): String = "DavCalendarRecreationIntent"

    companion object {
        fun decode(raw: String): DavCalendarRecreationIntent {
            val fields = CollectionFields.decode(raw)
            require(fields.size == 7 && fields[0] == "dav-calendar-recreation-v2")
            // Re-encoding and comparing with raw reruns every encode check and rejects any input
            // that is not in exactly this canonical form.
            return DavCalendarRecreationIntent(
                fields[1],
                fields[2],
                fields[3],
                fields[4].toLong(),
                decodeDavCalendarKeptFrames(fields[5]),
                CalendarOriginalReference.decode(fields[6])
            ).also { require(it.encode() == raw) }
        }
    }
}
