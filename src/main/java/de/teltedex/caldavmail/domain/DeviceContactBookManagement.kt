package de.teltedex.caldavmail.domain

/**
 * These message keys name the outcomes under which a book deletion is refused.
 */
internal val deviceContactBookFailureKeys = setOf(
    "contacts.device_book_read_only",
    "contacts.device_book_changed",
    "contacts.device_book_incomplete",
    "contacts.linked_source_permission",
)

/** Decoded account parts of a contact source; empty parts for the phone, null for SIM or undecodable keys. */
internal fun DeviceContactSource.contactAccountParts(): List<String>? = when (key) {
    "phone" -> listOf("", "", "")
    else -> if (isSim) null else runCatching { CollectionFields.decode(key) }.getOrNull()
        ?.takeIf { it.size == 3 }
}

/** SIM books need a positive slot; account books must be neither Morga, proprietary nor a SIM mirror. */
internal val DeviceContactSource.supportsBookContactDeletion: Boolean
    get() = if (isSim) key.startsWith("sim:") && key.removePrefix("sim:").toIntOrNull()?.let { it > 0 } == true
        else contactAccountParts()?.let { parts ->
        !isMorgaDavContactType(parts[0]) &&
            !isMorgaPublishedContactType(parts[0]) &&
            proprietaryContactSource(parts[0], parts[1]) == null &&
            androidSimMirrorSlot(parts[1]) == null
    } == true
