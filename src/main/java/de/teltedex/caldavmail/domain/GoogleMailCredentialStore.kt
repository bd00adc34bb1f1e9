/*
 * Stores Google OAuth credentials through the shared OAuth credential store under "google-mail",
 * as five text fields headed by a version tag. The two fields after the tag are the client id and
 * secret, then the refresh token and the email address. decode throws IllegalArgumentException for
 * any other count or tag. sameAuthorization compares all four values and matches the email through
 * matches. refreshed keeps everything except the refresh token.
 */
package de.teltedex.caldavmail.domain

internal class GoogleMailCredentialStore(storage: SecureTextStorage) :
    MailOAuthCredentialStore<GoogleMailCredentials>(storage, "google-mail") {
    override fun encode(credentials: GoogleMailCredentials): List<String> = listOf(
        "google-mail-v1",
        credentials.clientId,
        credentials.clientSecret,
        credentials.refreshToken,
        credentials.emailAddress
    )

    override fun decode(fields: List<String>): GoogleMailCredentials {
        require(fields.size == 5 && fields[0] == "google-mail-v1")
        return GoogleMailCredentials(fields[1], fields[2], fields[3], fields[4])
    }

    override fun sameAuthorization(current: GoogleMailCredentials, expected: GoogleMailCredentials): Boolean =
        current.clientId == expected.clientId &&
            current.clientSecret == expected.clientSecret &&
            current.refreshToken == expected.refreshToken &&
            current.matches(expected.emailAddress)

    override fun refreshed(current: GoogleMailCredentials, refreshToken: String): GoogleMailCredentials =
        GoogleMailCredentials(current.clientId, current.clientSecret, refreshToken, current.emailAddress)
}
