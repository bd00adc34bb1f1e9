/*
 * Holds an immutable copy of one device contact row's typed column values and reads them back by
 * column name. Rows can only be built through of, which rejects blank column names, a missing,
 * non-INTEGER or non-positive "_id", and encodings longer than 32,000,000 characters. encode sorts
 * the columns by name, so equal maps always encode to the same string.
 */
package de.teltedex.caldavmail.domain

class DavDeviceContactRow private constructor(val values: Map<String, DavDeviceContactValue>) {
    // Row id taken from the "_id" column
    val id: Long
        get() = long("_id")

    fun long(column: String): Long {
        val value = requireNotNull(values[column])
        require(value.type == DavDeviceContactValueType.INTEGER)
        return value.value.toLong()
    }

    /**
     * A NULL value comes back as null, while an INTEGER value throws.
     */
    fun text(column: String): String? {
        val value = requireNotNull(values[column])
        require(value.type == DavDeviceContactValueType.TEXT || value.type == DavDeviceContactValueType.NULL)
        return if (value.type == DavDeviceContactValueType.NULL) null else value.value
    }

    fun encode(): String = CollectionFields.encode(
        *values.entries.sortedBy { it.key }.flatMap { listOf(it.key, it.value.encode()) }.toTypedArray()
    )

    companion object {
        fun of(values: Map<String, DavDeviceContactValue>): DavDeviceContactRow {
            require(values.keys.all { it.isNotBlank() })
            return DavDeviceContactRow(values.toMap()).also { row ->
                require(row.id > 0)
                require(row.encode().length <= 32_000_000)
            }
        }
    }
}
