package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.withLock

class MorgaCloudController(
    private val service: MorgaCloudService,
    private val sessionStore: MorgaCloudSessionStore,
) {

    internal suspend fun updateTranslation(
        actorId: String,
        revision: Long,
        key: String,
        values: Map<String, String>?,
    ): MorgaTranslationSnapshot {
        // Captured before the request, so a sign-in change during the network call is caught
        // afterwards and its result is not applied.
        val identity = morgaCloudIdentityChanges.value
        return loadAdminSession(actorId).let { session ->
            service.updateTranslation(session, revision, key, values)
        }.also { snapshot ->
            requireAdminIdentity(identity)
            acceptMorgaTranslations(snapshot)
        }
    }

    internal suspend fun updateAdminAccount(
        actorId: String,
        account: MorgaAdminAccount,
        role: String,
        plan: String,
    ): MorgaAdminAccount {
        val changedRole = role.takeIf { it != account.role }
        val changedPlan = plan.takeIf { it != account.plan }
        // Nothing changed, so the given account is returned without loading a session or calling
        // the service.
        if (changedRole == null && changedPlan == null) return account
        val identity = morgaCloudIdentityChanges.value
        val session = loadAdminSession(actorId)
        return service.updateAdminAccount(
            session, account, changedRole, changedPlan,
        ).also { updated ->
            if (actorId == updated.id && changedPlan != null) {
                // The identity check and the read-then-save of the stored session share the lock,
                // so the session is not rewritten after the identity changes.
                cloudSessionMutex.withLock {
                    requireAdminIdentity(identity)
                    sessionStore.load()?.let { current ->
                        if (
                            current.userId == actorId &&
                            current.deviceId == session.deviceId &&
                            current.accountPlan != updated.plan
                        ) {
                            // The admin changed their own plan: keep the stored session in sync.
                            sessionStore.save(current.copy(accountPlan = updated.plan))
                        }
                    }
                }
            }
            // Checked again even when no plan sync ran.
            requireAdminIdentity(identity)
        }
    }

    private fun requireAdminIdentity(identity: Long) {
        if (identity != morgaCloudIdentityChanges.value) {
            throw CloudSignInRequired()
        }
    }

    private suspend fun loadAdminSession(actorId: String): MorgaCloudSession {
        val session = loadFreshSession() ?: throw CloudSignInRequired()
        if (session.userId != actorId) throw CloudSignInRequired()
        return session
    }

    suspend fun registerCurrentPlatformPushToken(): Boolean =
        requestPlatformPushRegistration()
}
