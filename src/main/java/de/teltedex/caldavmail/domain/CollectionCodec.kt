/*
 * Turns a CollectionSnapshot into one length-prefixed string and back by nesting CollectionFields
 * encodings. The outer list holds the "collection-v1" tag, then the cursor, then one field per
 * record; each record is nine fields, and the last of them holds its encoded conflict or nothing.
 */
package de.teltedex.caldavmail.domain

object CollectionCodec {
    fun encode(state: CollectionSnapshot): String {
        val records = state.records.map { record ->
            val conflict = record.conflict?.let {
                CollectionFields.encode(it.revision.toString(), it.payload, it.deleted.toString())
            }.orEmpty()
            CollectionFields.encode(record.type, record.id, record.payload, record.revision.toString(), record.version.toString(), record.dirty.toString(), record.deleted.toString(), record.enabled.toString(), conflict)
        }
        return CollectionFields.encode("collection-v1", state.cursor.toString(), *records.toTypedArray())
    }

    fun decode(raw: String): CollectionSnapshot {
        val values = CollectionFields.decode(raw)
        require(values.size >= 2 && values[0] == "collection-v1")
        val cursor = values[1].toLong()
        val records = values.drop(2).map { row ->
            val item = CollectionFields.decode(row)
            // minimumFormatVersion is not written, so decoded records always get its default of 1.
            require(item.size == 9)
            val remote = item[8].takeIf { it.isNotEmpty() }?.let { value ->
                val conflict = CollectionFields.decode(value)
                require(conflict.size == 3)
                CollectionRemote(conflict[0].toLong(), conflict[1], conflict[2].toBooleanStrict())
            }
            CollectionRecord(item[0], item[1], item[2], item[3].toLong(), item[4].toLong(), item[5].toBooleanStrict(), item[6].toBooleanStrict(), item[7].toBooleanStrict(), remote)
        }
        return CollectionSnapshot(cursor, records)
    }
}
