package de.teltedex.caldavmail.domain

/** A contact stored on a CardDAV server as a raw vCard resource. */
data class CardDavContact(
    val href: String,
    val etag: String,
    val vcard: String,
)
