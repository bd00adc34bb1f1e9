/*
 * Value carrying a collection id, epoch, vault id and key wrappings.
 */
package de.teltedex.caldavmail.domain

data class MorgaDavUnlockHeader(
    val collectionId: String,
    val epoch: Long,
    val vaultId: String,
    val wrappings: List<MorgaVaultKeyWrapping>,
) {

    /**
     * Replaces the generated toString so no field value appears in printed output.
     */
    override fun toString(): String = "MorgaDavUnlockHeader([redacted])"
}
