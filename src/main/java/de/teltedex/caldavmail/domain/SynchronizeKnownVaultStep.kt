/*
 * Applies the vault snapshot only when changed is true, then clears followVault in the policy and
 * saves it for the fresh session's user.
 */
package de.teltedex.caldavmail.domain

internal class SynchronizeKnownVaultStep(
    private val changed: Boolean,
    private val controller: MorgaCloudController,
    private val fresh: MorgaCloudSession,
    private val local: MorgaVaultSnapshot,
    private val applied: MorgaVaultSnapshot,
    private val policy: VaultPreferencePolicy,
) {
    suspend operator fun invoke() {
        if (changed) controller.applyVaultSnapshot(fresh.userId, local, applied)
        // An empty followVault skips the save, so no preferences write happens in that case.
        if (policy.followVault.isNotEmpty()) {
            policy.copy(followVault = emptySet()).save(
                controller.preferencesStore,
                fresh.userId,
            )
        }
    }
}
