/*
 * Maps Microsoft mail credentials onto the generic OAuth credential store under the microsoft-mail
 * prefix, as three ordered string fields.
 */
package de.teltedex.caldavmail.domain

class MicrosoftMailCredentialStore(
    storage: SecureTextStorage,
) : MailOAuthCredentialStore<MicrosoftMailCredentials>(
    storage = storage,
    prefix = "microsoft-mail",
) {

    override fun encode(credentials: MicrosoftMailCredentials) = listOf(
        credentials.clientId,
        credentials.refreshToken,
        credentials.emailAddress,
    )

    override fun decode(fields: List<String>): MicrosoftMailCredentials {
        // Field order must match encode: client id, refresh token, email address. Any other count
        // fails.
        require(fields.size == 3)
        return MicrosoftMailCredentials(fields[0], fields[1], fields[2])
    }

    /**
     * Stored credentials count as unchanged only with the same client id and refresh token and an
     * email address that matches.
     */
    override fun sameAuthorization(
        current: MicrosoftMailCredentials,
        expected: MicrosoftMailCredentials,
    ) = current.clientId == expected.clientId &&
        current.refreshToken == expected.refreshToken &&
        current.matches(expected.emailAddress)

    override fun refreshed(
        current: MicrosoftMailCredentials,
        refreshToken: String,
    ) = MicrosoftMailCredentials(current.clientId, refreshToken, current.emailAddress)
}
