package de.teltedex.caldavmail.domain

/**
 * Calendar provider row value. Its constructor is private; rows are created through [of], which
 * requires a positive, canonically written `_id` and non-blank column labels.
 */
class DavDeviceCalendarRow private constructor(
    val values: Map<String, String?>,
) {
    /**
     * Never throws, because of only builds rows whose _id parses to a positive Long.
     */
    val id: Long
        get() = checkNotNull(values["_id"]).toLong()

    operator fun get(column: String): String? = values[column]

    /** Encodes the row as (column, null flag, value) triples, sorted by column. */
    internal fun encode(): String = CollectionFields.encode(
        *values.entries
            .sortedBy { it.key }
            .flatMap { (column, value) ->
                listOf(column, if (value == null) "0" else "1", value.orEmpty())
            }
            .toTypedArray()
    )

    companion object {
        fun of(values: Map<String, String?>): DavDeviceCalendarRow {
            val id = values["_id"]?.toLongOrNull()
            // Rejects non-canonical ids, so "007", "+7" and "0" fail even though they parse or are
            // numeric. This keeps the id getter's plain toLong valid for every row.
            require(id != null && id > 0 && values["_id"] == id.toString())
            require(values.keys.none(String::isBlank))
            // Copies the map so later changes to the caller's map cannot break the checked id.
            return DavDeviceCalendarRow(values.toMap())
        }
    }
}
