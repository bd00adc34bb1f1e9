package de.teltedex.caldavmail.domain

data class ContactCardDavOrigin(
    val collection: String,
    val label: String,
    val bookId: String = "",
    val deviceKey: String = "",
    val sourceKey: String = "",
    /** Whether the book of a direct origin takes part in the cloud sync; not stored in the payload. */
    val enabled: Boolean = true,
) {
    /**
     * Derived from book id, device key and source key only, so collection and label changes keep
     * the same id.
     */
    val id: String
        get() = importedVCardUid(
            CollectionFields.encode(
                *arrayOf("contact.carddav-origin", bookId, deviceKey, sourceKey),
            ),
        ).removePrefix("urn:uuid:")

    fun matches(link: ContactSourceLink): Boolean =
        link.belongsTo(deviceKey, sourceKey)

    /**
     * Field order here must match the indexes decode reads.
     */
    fun encode(): String = CollectionFields.encode(
        *arrayOf(
            "contact-carddav-origin-v1",
            collection,
            label,
            bookId,
            deviceKey,
            sourceKey,
        ),
    )

    companion object {
        fun decode(payload: String): ContactCardDavOrigin {
            val fields = CollectionFields.decode(payload)
            // Exactly six fields with the version tag first and a non-blank label; anything else
            // throws IllegalArgumentException.
            require(fields.size == 6 && fields[0] == "contact-carddav-origin-v1" && fields[2].isNotBlank())
            // The collection must already be in its canonical identity form, so a payload with a
            // differently written but equivalent collection is rejected.
            require(fields[1] == cardDavCollectionIdentity(fields[1]))
            // An origin is identified either by a book id or by a device/source key pair, never both.
            require(
                if (fields[3].isNotBlank()) {
                    fields[4].isBlank() && fields[5].isBlank()
                } else {
                    fields[4].isNotBlank() && fields[5].isNotBlank()
                },
            )
            return ContactCardDavOrigin(
                collection = fields[1],
                label = fields[2],
                bookId = fields[3],
                deviceKey = fields[4],
                sourceKey = fields[5],
            )
        }
    }
}
