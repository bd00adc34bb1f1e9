package de.teltedex.caldavmail.domain

/** One recipient of an outgoing mail; [name] is blank when the address line has none. */
data class MailRecipient(
    val name: String,
    val address: String,
)
