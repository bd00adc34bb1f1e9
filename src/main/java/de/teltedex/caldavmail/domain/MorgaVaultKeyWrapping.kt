/*
 * Describes one wrapped key with its optional derivation settings, wrap algorithm, nonce and
 * device id.
 */
package de.teltedex.caldavmail.domain

data class MorgaVaultKeyWrapping(
    val id: String,
    val type: String,
    val deviceId: String?,
    val kdfAlgorithm: String?,
    val kdfSalt: String?,
    val kdfIterations: Int,
    val kdfKeyLength: Int,
    val wrapAlgorithm: String,
    val wrapNonce: String?,
    val wrappedKey: String,
)
