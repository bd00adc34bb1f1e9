/*
 * Ties a book to a device key and a source key, and stores that link as a versioned
 * CollectionFields payload. decode reverses encode, with the record id passed in separately
 * because encode leaves it out. The list extension pairs links with display labels and numbers
 * links whose labels collide.
 */
package de.teltedex.caldavmail.domain

const val CONTACT_SOURCE_LINK_TYPE = "contact.source-link"
const val CONTACT_SOURCE_MAPPING_TYPE = "contact.source-mapping"

val contactSourceRecordTypes: Set<String> = setOf(
    CONTACT_SOURCE_LINK_TYPE,
    CONTACT_SOURCE_MAPPING_TYPE,
    "contact.carddav-origin"
)

data class ContactSourceLink(
    val id: String,
    val bookId: String,
    val deviceKey: String,
    val sourceKey: String,
    val label: String,
    val bidirectional: Boolean = true,
) {
    val isCardDav: Boolean get() = deviceKey.startsWith("carddav:")
    fun belongsTo(device: String, source: String): Boolean = deviceKey == device && sourceKey == source
    // The id is not encoded; the payload starts with a version tag and stores the flag as "true"
    // or "false".
    fun encode(): String = CollectionFields.encode(*arrayOf("contact-source-link-v1", bookId, deviceKey, sourceKey, label, "$bidirectional"))
    companion object {
        fun decode(id: String, payload: String): ContactSourceLink {
            val f = CollectionFields.decode(payload)
            // Needs exactly six fields, the version tag, and a non-blank book, device, source and
            // label (indices 1 to 4). A failure throws IllegalArgumentException, and so does a
            // flag other than exactly "true" or "false".
            require(f.size == 6 && f[0] == "contact-source-link-v1" && f.subList(1, 5).all { it.isNotBlank() })
            return ContactSourceLink(id, f[1], f[2], f[3], f[4], f[5].toBooleanStrict())
        }
    }
}

fun List<ContactSourceLink>.withDisplayLabels(): List<Pair<ContactSourceLink, String>> {
    // Sorts by label ignoring case, then by id, but groups by the exact label, so "Phone" and
    // "phone" stay separate and unnumbered.
    val byLabel = sortedWith(
        compareBy<ContactSourceLink> { it.label.lowercase() }
            .thenBy { it.id }
    ).groupBy { it.label }
    // Only colliding labels get a number, in id order: two "Phone" links with ids a and b give
    // "Phone (1)" and "Phone (2)".
    return byLabel.flatMap { (label, group) ->
        group.mapIndexed { index, link ->
            link to if (group.size == 1) label else "$label (${index + 1})"
        }
    }
}
