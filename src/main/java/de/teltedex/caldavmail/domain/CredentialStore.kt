/*
 * Suspending per-account password storage; loadPassword returns a nullable String that callers
 * must handle.
 */
package de.teltedex.caldavmail.domain

interface CredentialStore {
    suspend fun loadPassword(accountId: String): String?
    suspend fun savePassword(accountId: String, password: String)
    suspend fun removePassword(accountId: String)
}
