package de.teltedex.caldavmail.domain

/** The login of a new hosted DAV credential; the server shows the password only once. */
data class MorgaDavCreatedCredential(
    val username: String,
    val password: String,
)
