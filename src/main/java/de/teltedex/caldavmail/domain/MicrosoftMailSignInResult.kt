/*
 * Poll outcomes: Waiting carries a retry delay, Authorized carries tokens, and every other case
 * ends polling.
 */
package de.teltedex.caldavmail.domain

sealed interface MicrosoftMailSignInResult {
    /**
     * awaitAuthorization raises delays below 1 ms to 1.
     */
    data class Waiting(val retryAfterMillis: Long) : MicrosoftMailSignInResult
    class Authorized(
        val accessToken: String,
        val refreshToken: String,
    ) : MicrosoftMailSignInResult
    data object Declined : MicrosoftMailSignInResult
    data object Expired : MicrosoftMailSignInResult
    data object Closed : MicrosoftMailSignInResult
}
