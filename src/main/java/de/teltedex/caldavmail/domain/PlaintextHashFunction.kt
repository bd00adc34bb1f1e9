/*
 * Exposes the service's plaintext hashing as a suspend function from a string to its hash.
 */
package de.teltedex.caldavmail.domain

internal class PlaintextHashFunction(
    private val service: MorgaCloudService,
) : suspend (String) -> String {
    override suspend fun invoke(value: String): String {
        return service.plaintextHash(value)
    }
}
