package de.teltedex.caldavmail.domain

/**
 * An additional sender address of a login account's mailbox.
 */
data class MailAlias(
    /** The alias address. */
    val address: String,
    /** Plain-text signature for this sender. */
    val signature: String = "",
    /** HTML variant of [signature]. */
    val signatureHtml: String = "",
)
