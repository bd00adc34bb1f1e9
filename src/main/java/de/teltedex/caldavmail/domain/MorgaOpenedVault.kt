package de.teltedex.caldavmail.domain

/** Result of a successful vault unlock. */
data class MorgaOpenedVault(
    val plaintext: String,
    val vaultKey: String,
    val plaintextHash: String
)
