/*
 * Answers whether the vault is unlocked, and answers false when there is no saved session or the
 * session's user is not the repository's scope on the "abo" plan.
 */
package de.teltedex.caldavmail.domain

internal class NotesRepositoryVaultCheck(
    private val cloud: MorgaCloudController,
    private val repository: NotesRepository,
) : suspend () -> Boolean {
    override suspend fun invoke(): Boolean =
        cloud.loadSavedSession()
            ?.takeIf { it.userId == repository.scope && it.accountPlan == "abo" }
            ?.let { cloud.isVaultUnlocked(it) }
            ?: false
}
