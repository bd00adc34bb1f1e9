/*
 * Groups a vault cipher, one key wrapping, vault key and plaintext hash.
 */
package de.teltedex.caldavmail.domain

data class MorgaPreparedVault(
    val cipher: MorgaVaultCipher,
    val keyWrapping: MorgaVaultKeyWrapping,
    val vaultKey: String,
    val plaintextHash: String
)
