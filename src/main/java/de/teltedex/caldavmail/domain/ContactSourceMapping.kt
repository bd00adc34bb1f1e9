/*
 * Ties a contact in a book to a source contact under a link, with revisions and an inclusion flag.
 * The key's prefix marks it as pending creation, selection or confirmed. encode and decode
 * round-trip it as eight versioned CollectionFields.
 */
package de.teltedex.caldavmail.domain

data class ContactSourceMapping(
    val bookId: String,
    val linkId: String,
    val sourceContactKey: String,
    val contactId: String,
    val sourceRevision: String,
    val contactRevision: String,
    val included: Boolean = true,
) {
    val pendingCreation: Boolean
        get() = sourceContactKey.startsWith("create:")
    val selection: Boolean
        get() = sourceContactKey.startsWith("select:")
    val confirmed: Boolean
        get() = !pendingCreation && !selection
    /**
     * This is true for confirmed mappings, included pending creations and excluded selections. An
     * included "select:" mapping gives false.
     */
    val blocksCreation: Boolean
        get() = confirmed || (pendingCreation && included) || (selection && !included)
    val id: String
        get() {
            // The id is built from linkId and sourceContactKey only, so bookId, contactId and the
            // revisions do not change it.
            val encoded = CollectionFields.encode(*arrayOf("contact.source-mapping", linkId, sourceContactKey))
            return importedVCardUid(encoded).removePrefix("urn:uuid:")
        }

    fun encode(): String = CollectionFields.encode(
        *arrayOf(
            "contact-source-mapping-v1",
            bookId,
            linkId,
            sourceContactKey,
            contactId,
            sourceRevision,
            contactRevision,
            included.toString(),
        ),
    )

    companion object {
        // Both revisions are set to "unassigned", so the mapping still passes decode's non-blank
        // check.
        fun unassignedSelection(link: ContactSourceLink, contactId: String, included: Boolean): ContactSourceMapping =
            ContactSourceMapping(
                link.bookId,
                link.id,
                "select:" + contactId,
                contactId,
                "unassigned",
                "unassigned",
                included,
            )

        fun decode(payload: String): ContactSourceMapping {
            val fields = CollectionFields.decode(payload)
            // Fields 1 to 6 must be non-blank. Field 7 must be exactly "true" or "false", because
            // toBooleanStrict throws on anything else.
            require(fields.size == 8 && fields[0] == "contact-source-mapping-v1" && fields.drop(1).take(6).all(String::isNotBlank))
            return ContactSourceMapping(
                bookId = fields[1],
                linkId = fields[2],
                sourceContactKey = fields[3],
                contactId = fields[4],
                sourceRevision = fields[5],
                contactRevision = fields[6],
                included = fields[7].toBooleanStrict(),
            )
        }
    }
}
