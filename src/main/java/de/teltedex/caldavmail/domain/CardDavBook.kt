package de.teltedex.caldavmail.domain

/**
 * One CardDAV address book with its preferred and supported vCard versions.
 */
data class CardDavBook(
    val url: String,
    val name: String,
    val writable: Boolean,
    val preferredVCardVersion: String?,
    val supportedVCardVersions: List<String>? = null,
)
