/*
 * Runs the wrapped guard first, then throws IllegalStateException if the stored vault state no
 * longer equals the state captured at construction.
 */
package de.teltedex.caldavmail.domain

internal class SelectHostedDavKeyGuard(
    private val guard: suspend () -> Unit,
    private val controller: MorgaCloudController,
    private val state: MorgaVaultState,
) {
    suspend operator fun invoke() {
        guard()
        check(controller.vaultStateStore.load() == state) { "Der lokale Schlüsselzustand wurde geändert." }
    }
}
