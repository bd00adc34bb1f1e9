package de.teltedex.caldavmail.domain

/**
 * Holds the vault key, so toString is overridden; keep data-class copies out of logs too.
 */
data class MorgaVaultState(
    val userId: String,
    val vaultId: String,
    val vaultKey: String,
    val revision: Long,
    val plaintextHash: String,
    val baseline: String? = null,
) {
    // Only the revision is printed so the key material stays out of logs.
    override fun toString(): String = "MorgaVaultState(revision=$revision)"
}
