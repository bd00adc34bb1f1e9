package de.teltedex.caldavmail.domain

/**
 * The result of a CardDAV sync: created/changed contacts, hrefs that
 * disappeared, and the continuation token to persist. [full] signals that the
 * result holds every member instead of a delta.
 */
data class CardDavChanges(
    val cards: List<CardDavContact>,
    val removed: List<String>,
    val token: String,
    val full: Boolean,
)
