package de.teltedex.caldavmail.ui

/**
 * Search query scoped to a single mail account.
 */
data class MailAccountSearchRequest(
    val accountKey: String,
    val query: String
)
