/*
 * Holds sign-in credentials tied to one email address.
 */
package de.teltedex.caldavmail.domain

class MicrosoftMailCredentials(
    val clientId: String,
    val refreshToken: String,
    val emailAddress: String,
) {
    init {
        // A blank client id or refresh token throws IllegalArgumentException.
        require(clientId.isNotBlank() && refreshToken.isNotBlank())
    }

    /**
     * The comparison trims both sides and ignores letter case.
     */
    fun matches(email: String): Boolean = emailAddress.trim().equals(email.trim(), ignoreCase = true)
}
