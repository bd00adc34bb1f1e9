@file:JvmName("MicrosoftMailSignInKt")

package de.teltedex.caldavmail.domain

import kotlinx.coroutines.delay

const val DEFAULT_MICROSOFT_MAIL_CLIENT_ID = "YOUR_MICROSOFT_CLIENT_ID"

/**
 * Both conditions are required; Microsoft with another authentication does not qualify.
 */
fun AccountDraft.usesMicrosoftMail(): Boolean =
    provider == AccountProvider.MICROSOFT && authentication == AccountAuthentication.OAUTH2

// Keeps polling until the sign-in is no longer waiting, honouring the suggested retry delay.
suspend fun MicrosoftMailSignIn.awaitAuthorization(): MicrosoftMailSignInResult {
    while (true) {
        val result = poll()
        if (result !is MicrosoftMailSignInResult.Waiting) return result
        // A zero or negative suggested delay becomes 1 ms, so polling never spins without
        // suspending.
        delay(result.retryAfterMillis.coerceAtLeast(1))
    }
}
