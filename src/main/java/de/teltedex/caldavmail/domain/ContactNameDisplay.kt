/*
 * Holds how contact names are shown and round-trips that setting through a versioned three-field
 * string.
 */
package de.teltedex.caldavmail.domain

data class ContactNameDisplay(
    val order: ContactNameOrder = ContactNameOrder.GIVEN_FAMILY,
    val additions: Boolean = false,
) {
    /**
     * Fields go in the order decode checks: version tag, enum name, flag.
     */
    fun encode(): String = CollectionFields.encode(
        *arrayOf("contact-name-v1", order.name, additions.toString()),
    )

    companion object {
        // A wrong tag or field count, an unknown order name or any exception gives the defaults.
        fun decode(raw: String?): ContactNameDisplay = runCatching {
            val parts = CollectionFields.decode(raw.orEmpty())
            // Only exact "true" or "false" pass, so "TRUE" is rejected rather than read as false.
            require(parts.size == 3 && parts[0] == "contact-name-v1" && parts[2] in setOf("true", "false"))
            ContactNameDisplay(ContactNameOrder.valueOf(parts[1]), parts[2] == "true")
        }.getOrDefault(ContactNameDisplay())
    }
}
