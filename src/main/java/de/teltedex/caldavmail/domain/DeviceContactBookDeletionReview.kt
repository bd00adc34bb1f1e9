/*
 * Previews deleting rows from one device contact book; validate throws unless each row fits the
 * book kind, SIM or account.
 */
package de.teltedex.caldavmail.domain

/** Preview of deleting the listed contact rows of one device contact book. */
data class DeviceContactBookDeletionReview(
    val deviceKey: String,
    val source: DeviceContactSource,
    val rows: List<DeviceContactBookRow>,
) {
    val count: Int get() = rows.size
    val canDelete: Boolean get() =
        source.canCreate &&
            source.supportsBookContactDeletion &&
            rows.isNotEmpty() &&
            rows.all(DeviceContactBookRow::writable)

    fun validate() {
        require(deviceKey.isNotBlank() && source.supportsBookContactDeletion)
        // Each row key must be unique, so duplicates throw IllegalArgumentException.
        require(rows.map { it.key }.distinct().size == rows.size)
        require(rows.all { row ->
            if (source.isSim) {
                // SIM rows need a snapshot and a contact tied to this row key, with this book as
                // its single source.
                row.version == null &&
                    row.simSnapshot != null &&
                    row.simContact?.let { contact ->
                        contact.lookupKey == row.key &&
                            contact.sources.singleOrNull()?.key == source.key
                    } == true
            } else {
                val rawId = row.key.toLongOrNull()
                // Account rows need a positive raw id and a non-negative version.
                rawId != null && rawId > 0 && row.version?.let { it >= 0 } == true &&
                    row.simContact == null && row.simSnapshot == null
            }
        })
    }
}
