package de.teltedex.caldavmail.domain

data class MorgaCalendarDefinition(
    val id: String,
    val name: String,
    val revision: Long = 0L,
    val version: Long = 1L,
    val dirty: Boolean = revision == 0L,
    val deleted: Boolean = false,
) {
    val sourceId: String
        get() = morgaCalendarSourceId(id)

    internal fun encode(): String = CollectionFields.encode(arrayOf(
        "calendar-source-v1",
        name
    ))

    companion object {
        internal fun decode(
            id: String,
            payload: String,
            revision: Long = 0L
        ): MorgaCalendarDefinition {
            val fields = CollectionFields.decode(payload)
            // The payload must be exactly the tag plus one non-blank name of 1 to 200 characters,
            // and revision must not be negative; otherwise this throws IllegalArgumentException.
            require(
                fields.size == 2 && fields[0] == "calendar-source-v1" &&
                    fields[1].length in 1..200 && fields[1].isNotBlank() &&
                    revision >= 0L
            ) { "Ungültiger MOrga-Kalender." }
            // Version and dirty take their defaults, so a decoded definition with revision above 0
            // comes back clean at version 1.
            return MorgaCalendarDefinition(
                id = id,
                name = fields[1],
                revision = revision
            )
        }
    }
}

/** The stored source id of the MOrga calendar [id]: the local-calendar prefix, then the id. */
fun morgaCalendarSourceId(id: String): String = "@morga.local\u001F$id"

/** The MOrga calendar id inside [sourceId], or null when it is not a MOrga calendar's source. */
fun morgaCalendarRecordId(sourceId: String): String? =
    sourceId.takeIf { it.isMorgaLocalCalendarSource() }?.removePrefix("@morga.local\u001F")?.takeIf { it.isNotBlank() }

/** The source of the built-in default MOrga calendar, which stands in for "morga://local". */
val defaultCalendarFileSourceId: String = morgaCalendarSourceId("00000000-0000-4000-8000-000000000000")

internal fun String.isMorgaLocalCalendarSource(): Boolean =
    startsWith("@morga.local\u001F")
