/*
 * Holds a remote vault's cipher, revision, update time and key wrappings.
 */
package de.teltedex.caldavmail.domain

data class MorgaRemoteVault(
    val cipher: MorgaVaultCipher,
    val revision: Long,
    val updatedAt: String,
    val keyWrappings: List<MorgaVaultKeyWrapping>
)
