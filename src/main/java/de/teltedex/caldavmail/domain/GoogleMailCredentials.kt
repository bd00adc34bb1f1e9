/*
 * Holds a client id, client secret, refresh token and mail address, and construction throws
 * IllegalArgumentException if any of them is blank.
 */
package de.teltedex.caldavmail.domain

class GoogleMailCredentials(
    val clientId: String,
    val clientSecret: String,
    val refreshToken: String,
    val emailAddress: String,
) {
    init {
        require(
            clientId.isNotBlank() &&
                clientSecret.isNotBlank() &&
                refreshToken.isNotBlank() &&
                emailAddress.isNotBlank(),
        )
    }

    fun matches(email: String): Boolean =
        emailAddress.trim().equals(email.trim(), ignoreCase = true)
}
