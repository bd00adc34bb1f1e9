/*
 * Holds one vault's encrypted payload fields with its format version and algorithm name.
 */
package de.teltedex.caldavmail.domain

data class MorgaVaultCipher(
    val vaultId: String,
    val formatVersion: Int,
    val algorithm: String,
    val nonce: String,
    val cipherText: String,
    val tag: String,
    val contentHash: String
)
