/*
 * Holds a name and an email and derives one display label from them.
 */
package de.teltedex.caldavmail.ui

data class ReaderMailbox(
    val name: String,
    val email: String,
) {
    val label: String
        get() = when {
            name.isBlank() -> email
            email.isBlank() -> name
            else -> "$name <$email>"
        }
}
