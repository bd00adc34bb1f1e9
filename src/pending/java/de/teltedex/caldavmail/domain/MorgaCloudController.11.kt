package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock

class MorgaCloudController(
    private val service: MorgaCloudService,
    private val sessionStore: MorgaCloudSessionStore
) {

    internal suspend fun refreshAccountMembership(): MorgaAccountMembership? {
        return try {
            // Captured before the network call so the check under the lock can drop a result
            // fetched for an earlier identity.
            val identity = morgaCloudIdentityChanges.value
            val session = loadFreshSession() ?: return null
            val membership = service.accountMembership(session)
            // Plans that are neither free nor Plus-level are treated as free
            val accountPlan = membership.plan
                .takeIf { it == "free" || accountAccessIncludesPlus(it) }
                ?: "free"
            // The store is re-read under the mutex so the comparison and the save cannot
            // interleave with other holders.
            cloudSessionMutex.withLock {
                val storedSession = sessionStore.load()
                val currentSession = storedSession
                    ?.takeIf {
                        it.userId == session.userId &&
                            it.deviceId == session.deviceId
                    }
                    ?: return@withLock null
                // The signed-in identity changed while the membership was loading
                if (identity != morgaCloudIdentityChanges.value) return@withLock null
                // The stored plan changed after this refresh loaded its session, so that newer
                // stored plan wins over the fetched one and nothing is saved.
                if (currentSession.accountPlan != session.accountPlan) {
                    return@withLock membership.copy(
                        plan = currentSession.accountPlan,
                        userId = currentSession.userId
                    )
                }
                // Saves only when the plan actually differs.
                if (accountPlan != currentSession.accountPlan) {
                    sessionStore.save(currentSession.copy(accountPlan = accountPlan))
                }
                membership.copy(plan = accountPlan, userId = currentSession.userId)
            }
        } catch (error: CancellationException) {
            // Rethrown so coroutine cancellation still propagates; every other failure becomes
            // null, which makes calendarMailAccessAvailable report false.
            throw error
        } catch (_: Exception) {
            null
        }
    }

    internal suspend fun calendarMailAccessAvailable(): Boolean {
        val plan = refreshAccountMembership()?.plan ?: return false
        return accountAccessIncludesPlus(plan)
    }

    internal suspend fun listAdminAccounts(actorId: String): List<MorgaAdminAccount> {
        val identity = morgaCloudIdentityChanges.value
        val currentSession = loadAdminSession(actorId)
        val result = service.listAdminAccounts(currentSession)
        requireAdminIdentity(identity)
        return result
    }

    internal suspend fun adminTranslations(actorId: String): MorgaTranslationSnapshot {
        val identity = morgaCloudIdentityChanges.value
        val currentSession = loadAdminSession(actorId)
        val result = service.adminTranslations(currentSession)
        requireAdminIdentity(identity)
        return result
    }

}
