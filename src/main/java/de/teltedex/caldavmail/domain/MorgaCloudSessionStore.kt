/*
 * Suspending load, save and clear for a single stored session, where saves made during a token
 * refresh fall back to a plain save unless an implementation overrides them.
 */
package de.teltedex.caldavmail.domain

interface MorgaCloudSessionStore {
    suspend fun load(): MorgaCloudSession?
    suspend fun save(session: MorgaCloudSession)
    suspend fun saveDuringRefresh(session: MorgaCloudSession) = save(session)
    suspend fun clear()
}
