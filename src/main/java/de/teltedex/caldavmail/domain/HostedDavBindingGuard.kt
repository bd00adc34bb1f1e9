/*
 * Checks, on each call, that the signed-in cloud account still matches the identity and session
 * captured at construction, and optionally that the vault is unlocked for that same user. Any
 * failed check throws IllegalStateException with a German message.
 */
package de.teltedex.caldavmail.domain

internal class HostedDavBindingGuard(
    private val identity: Long,
    private val controller: MorgaCloudController,
    private val session: MorgaCloudSession,
    private val requireUnlockedVault: Boolean,
) : suspend () -> Unit {
    override suspend fun invoke() {
        check(morgaCloudIdentityChanges.value == identity) {
            "Das angemeldete MOrga-Konto hat sich geändert."
        }
        controller.requireCurrentAccount(session)
        if (requireUnlockedVault) {
            val state = controller.vaultStateStore.load()
            // A missing state, a state for another user, or a blank vault key all fail this check.
            check(state?.let { it.userId == session.userId && it.vaultKey.isNotBlank() } == true) {
                "Bitte zuerst den MOrga-Tresor entsperren."
            }
        }
    }
}
