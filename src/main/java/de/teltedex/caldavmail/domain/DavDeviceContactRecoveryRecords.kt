/*
 * Bundles contact, resource and conflict records, reads payload fields from two of them, and
 * hashes all three into one digest string.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceContactRecoveryRecords(
    val contact: CollectionRecord?,
    val resource: CollectionRecord?,
    val conflict: CollectionRecord?,
) {
    /**
     * Third decoded payload field of the contact record, or null without a record or payload.
     */
    val contactRaw: String?
        get() = contact?.payload?.let { CollectionFields.decode(it)[2] }

    val resourceCard: CardDavContact?
        get() = resource?.payload?.let { payload ->
            val fields = CollectionFields.decode(payload)
            CardDavContact(fields[0], fields[1], fields[2])
        }

    fun digest(): String {
        // A missing record becomes an empty entry, so every record keeps its position.
        val values = listOf(contact, resource, conflict).map { record ->
            record?.run {
                CollectionFields.encode(
                    type,
                    id,
                    payload,
                    version.toString(),
                    revision.toString(),
                    deleted.toString(),
                    enabled.toString(),
                    conflict?.payload.orEmpty()
                )
            }.orEmpty()
        }
        // The three entries are encoded together before hashing.
        return calendarOriginalDigest(CollectionFields.encode(*values.toTypedArray()).encodeToByteArray())
    }
}
