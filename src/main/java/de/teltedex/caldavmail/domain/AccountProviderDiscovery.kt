package de.teltedex.caldavmail.domain

/**
 * The discovery function is suspending and takes a raw email address, so it may need network
 * lookups.
 */
interface AccountProviderDiscovery {
    suspend fun discover(emailAddress: String): ProviderDiscoveryResult
}
