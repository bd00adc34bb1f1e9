/*
 * Exposes a user code, a verification URL and a suspending poll for the sign-in outcome.
 */
package de.teltedex.caldavmail.domain

interface MicrosoftMailSignIn {
    val userCode: String
    val verificationUrl: String
    suspend fun poll(): MicrosoftMailSignInResult
}
