/*
 * Reports whether stored Google credentials fit an account's identity and sends token requests
 * through the shared per-account cache.
 */
package de.teltedex.caldavmail.domain

suspend fun hasGoogleMailAuthorization(account: AccountDraft): Boolean {
    val store = GoogleMailCredentialStore(platformSecureTextStorage())
    val credentials = store.load(accountKey(account))
    val identity = account.username.ifBlank { account.emailAddress }
    return credentials?.matches(identity) == true
}

fun googleMailAccessToken(account: AccountDraft): String = GoogleMailAccessTokens.get(account)
