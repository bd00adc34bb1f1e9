/*
 * First runs the wrapped actor guard, then fails unless the stored vault key still equals the key
 * captured at construction, so a vault change in between aborts the work.
 */
package de.teltedex.caldavmail.domain

internal class HostedDavEnginesGuard(
    private val actorGuard: suspend () -> Unit,
    private val controller: MorgaCloudController,
    private val key: String,
) : suspend () -> Unit {
    override suspend fun invoke() {
        actorGuard()
        val state = controller.vaultStateStore.load()
        // A missing state also fails, since its null key never equals the captured key.
        check(state?.vaultKey == key) {
            "Der MOrga-Tresor wurde zwischenzeitlich geändert."
        }
    }
}
