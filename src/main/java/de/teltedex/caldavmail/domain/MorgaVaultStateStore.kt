/*
 * Suspending load, save and clear for one vault state; load may return null.
 */
package de.teltedex.caldavmail.domain

interface MorgaVaultStateStore {
    suspend fun load(): MorgaVaultState?

    suspend fun save(state: MorgaVaultState)

    suspend fun clear()
}
