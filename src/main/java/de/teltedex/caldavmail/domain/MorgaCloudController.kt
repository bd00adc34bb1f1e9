/*
 * Coordinates one device's cloud work: sign-in, token refresh and sign-out; membership and admin
 * calls; creating, opening and three-way merging the encrypted vault; syncing notes, contacts and
 * calendars; team calendars; and hosted DAV collections. cloudSessionMutex guards the stored
 * session and every vault-state commit. cloudVaultSyncMutex, cloudOwnedInventoryMutex and
 * cloudHostedDavSyncMutex each serialize one kind of sync and are held around calls that then take
 * the session lock. The counter morgaCloudIdentityChanges grows on login and whenever the local
 * session is cleared. Operations read it before remote calls and compare it afterwards, so a
 * result fetched for an identity that has since changed is discarded.
 */
package de.teltedex.caldavmail.domain

import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The controller keeps no session data of its own. The stored session, vault state and preferences
 * live in the injected stores and are reloaded on every call. The store parameters
 * inventoryOperations, davOperations and vaultCalendarEventStore are lambdas; with the defaults,
 * each call builds a new encrypted store over platformSecureTextStorage().
 * calendarOriginalFormatsEnabled is read again at every use, so a changed flag also reaches guards
 * that are already running. vaultAddressBookRepository maps a scope, a user id or "local", to a
 * repository.
 */
@Suppress("TooManyFunctions")
class MorgaCloudController(
    val service: MorgaCloudService,
    internal val sessionStore: MorgaCloudSessionStore,
    private val accountStore: AccountStore,
    internal val preferencesStore: PreferencesStore,
    internal val vaultStateStore: MorgaVaultStateStore,
    private val now: () -> Long = morgaCloudEpochMillisProvider(),
    private val vaultAddressBookRepository: (String) -> AddressBookRepository = addressBookRepositoryFactory(),
    private val localDeviceCalendarIds: suspend () -> Set<String> = { emptySet() },
    private val inventoryOperations: () -> MorgaOwnedInventoryOperationStore = {
        EncryptedMorgaOwnedInventoryOperationStore(platformSecureTextStorage())
    },
    private val davOperations: () -> MorgaDavOperationStore = {
        EncryptedMorgaDavOperationStore(platformSecureTextStorage())
    },
    private val vaultCalendarEventStore: () -> CalendarEventStore = {
        EncryptedCalendarEventStore(platformSecureTextStorage())
    },
    internal val calendarOriginalFormatsEnabled: () -> Boolean = { calendarOriginalsEnabled },
) {
    // Runs under cloudSessionMutex, so it cannot interleave with a refresh, a logout or an account
    // deletion. The stored device id is passed to the service, or null when nothing was stored.
    // After saving, the hosted DAV status is reset and the identity counter is raised, so every
    // guard and admin check that captured the old value now fails. The vault state is left alone;
    // its readers compare its userId with the session's.
    suspend fun login(email: String, password: String): MorgaCloudSession =
        cloudSessionMutex.withLock {
            val previous = sessionStore.load()
            val session = service.login(email, password, previous?.deviceId)
            sessionStore.save(session)
            morgaHostedDavStatus.value = null
            morgaCloudIdentityChanges.update { it + 1L }
            session
        }

    // Returns null only when no session is stored. Otherwise the session goes through
    // freshSession, which may refresh the tokens. That throws CloudSignInRequired when the refresh
    // token is empty or about to expire, and IllegalStateException when the stored session changed
    // between the two loads.
    suspend fun loadFreshSession(): MorgaCloudSession? {
        val session = sessionStore.load() ?: return null
        return freshSession(session)
    }

    // Decides without a network call whether hosted DAV is open. An empty plan is not rejected;
    // only a non-empty plan that accountAccessIncludesPlus turns down is. The vault state must
    // belong to the same user and hold a non-blank key. Its revision is ignored, so the key-only
    // state with revision 0 that unlockHostedDavCollection saves counts as unlocked here.
    internal suspend fun isHostedDavUnlocked(session: MorgaCloudSession): Boolean {
        if (session.accountPlan.isNotEmpty() && !accountAccessIncludesPlus(session.accountPlan)) {
            return false
        }
        val vault = vaultStateStore.load() ?: return false
        return vault.userId == session.userId && vault.vaultKey.isNotBlank()
    }

    /** Owned DAV inventory on the hosted server; the binding's guard runs once the inventory is loaded. */
    internal suspend fun hostedDavInventory(): MorgaOwnedInventory {
        val (session, guard) = hostedDavBinding(requireUnlockedVault = false)
        val inventory = service.ownedInventory(session)
        // If the sign-in changed while the request ran, this throws and the loaded inventory never
        // reaches the caller.
        guard()
        return inventory
    }

    private suspend fun hostedDavHttp(requireUnlockedVault: Boolean): MorgaHostedDavHttp {
        val (session, guard) = hostedDavBinding(requireUnlockedVault)
        return MorgaHostedDavHttp(service, session, guard)
    }

    // Reads the identity counter before the session is loaded and maybe refreshed. A login or
    // sign-out that happens during that refresh therefore already trips the guard. The guard runs
    // once here, so a binding is never handed out stale; callers run it again after each later
    // remote step. requireUnlockedVault is passed on to HostedDavBindingGuard unchanged.
    private suspend fun hostedDavBinding(
        requireUnlockedVault: Boolean,
    ): Pair<MorgaCloudSession, suspend () -> Unit> {
        val identity = morgaCloudIdentityChanges.value
        val session = checkNotNull(loadFreshSession()) { "Bitte zuerst bei MOrga anmelden." }
        // Fails once the signed-in identity or session changed since binding.
        val guard = HostedDavBindingGuard(identity, this, session, requireUnlockedVault)
        guard()
        return session to guard
    }

    internal suspend fun loadSavedSession(): MorgaCloudSession? = sessionStore.load()

    // Returns null on any failure other than cancellation, when no session is stored, or when the
    // service reports no membership. The identity counter is captured before the network call.
    // Inside cloudSessionMutex the result is dropped as null if the stored session now belongs to
    // another user or device, or if the counter moved. A plan that is not "free" and that
    // accountAccessIncludesPlus rejects is normalized to "free" before comparing.
    internal suspend fun refreshAccountMembership(): MorgaAccountMembership? {
        return try {
            val identity = morgaCloudIdentityChanges.value
            val session = loadFreshSession() ?: return null
            val membership = service.accountMembership(session) ?: return null
            // Plans that are neither free nor Plus-level are treated as free
            val accountPlan = membership.plan
                .takeIf { it == "free" || accountAccessIncludesPlus(it) }
                ?: "free"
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
                // The stored plan no longer equals the plan the request started with, so another
                // writer changed it meanwhile, for example updateAdminAccount for the admin's own
                // account. The stored plan wins, nothing is saved, and the membership is reported
                // with that plan.
                if (currentSession.accountPlan != session.accountPlan) {
                    return@withLock membership.copy(
                        plan = currentSession.accountPlan,
                        userId = currentSession.userId
                    )
                }
                // Writes only when the normalized plan differs. Example: stored "plus" and
                // membership "free" rewrite the session to "free"; an equal plan causes no store
                // write.
                if (accountPlan != currentSession.accountPlan) {
                    sessionStore.save(currentSession.copy(accountPlan = accountPlan))
                }
                membership.copy(plan = accountPlan, userId = currentSession.userId)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            null
        }
    }

    // False whenever the membership refresh fails or returns null, so a network error reads as no
    // access rather than as an exception.
    internal suspend fun calendarMailAccessAvailable(): Boolean {
        val plan = refreshAccountMembership()?.plan ?: return false
        return accountAccessIncludesPlus(plan)
    }

    // Admin reads share one pattern. Capture the identity counter, require a fresh session whose
    // userId is actorId, call the service, then raise CloudSignInRequired if the counter moved
    // during the call. A list fetched for an earlier sign-in is never returned.
    internal suspend fun listAdminAccounts(actorId: String): List<MorgaAdminAccount> {
        val identity = morgaCloudIdentityChanges.value
        val currentSession = loadAdminSession(actorId)
        val result = service.listAdminAccounts(currentSession)
        requireAdminIdentity(identity)
        return result
    }

    // Same capture, call and recheck pattern as listAdminAccounts, applied to the translation
    // snapshot.
    internal suspend fun adminTranslations(actorId: String): MorgaTranslationSnapshot {
        val identity = morgaCloudIdentityChanges.value
        val currentSession = loadAdminSession(actorId)
        val result = service.adminTranslations(currentSession)
        requireAdminIdentity(identity)
        return result
    }

    internal suspend fun updateTranslation(
        actorId: String,
        revision: Long,
        key: String,
        values: Map<String, String>?,
    ): MorgaTranslationSnapshot {
        // acceptMorgaTranslations runs only after the identity check passes. If the check fails,
        // the server has already applied the update, but the snapshot is not applied locally and
        // CloudSignInRequired propagates.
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
        // Only changed fields are sent; null marks a field as unchanged. Example: an account with
        // role "admin" and plan "free", called with role "admin" and plan "plus", sends
        // changedRole null and changedPlan "plus". When nothing changed, the input account is
        // returned without loading a session or calling the service.
        val changedRole = role.takeIf { it != account.role }
        val changedPlan = plan.takeIf { it != account.plan }
        if (changedRole == null && changedPlan == null) return account
        val identity = morgaCloudIdentityChanges.value
        val session = loadAdminSession(actorId)
        return service.updateAdminAccount(
            session, account, changedRole, changedPlan,
        ).also { updated ->
            if (actorId == updated.id && changedPlan != null) {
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
            // Checked again after the optional session update. A sign-in change during the service
            // call still raises CloudSignInRequired, even when the changed account was not the
            // admin's own.
            requireAdminIdentity(identity)
        }
    }

    private fun requireAdminIdentity(identity: Long) {
        // Any login or local sign-out since the value was captured raises CloudSignInRequired
        // here.
        if (identity != morgaCloudIdentityChanges.value) {
            throw CloudSignInRequired()
        }
    }

    // A missing session and a session of another user both raise CloudSignInRequired, so admin
    // calls never run under an account other than actorId.
    private suspend fun loadAdminSession(actorId: String): MorgaCloudSession {
        val session = loadFreshSession() ?: throw CloudSignInRequired()
        if (session.userId != actorId) throw CloudSignInRequired()
        return session
    }

    suspend fun registerCurrentPlatformPushToken(): Boolean =
        requestPlatformPushRegistration()

    // Returns false without any request when the trimmed token is empty or longer than 2048
    // characters, or when no session is stored. Example: "  abc  " is registered as "abc". Errors
    // from the session refresh or from the service propagate instead of becoming false.
    suspend fun registerPushToken(token: String): Boolean {
        val normalizedToken = token.trim()
        if (normalizedToken.isEmpty() || normalizedToken.length > 2048) return false
        val session = sessionStore.load() ?: return false
        val fresh = freshSession(session) ?: return false
        service.registerPushToken(fresh, normalizedToken)
        return true
    }

    // Stricter than isHostedDavUnlocked. A non-empty plan must be exactly "abo", and the vault
    // state needs a revision above 0. The key-only state that unlockHostedDavCollection writes
    // with revision 0 therefore does not count as an unlocked vault here.
    suspend fun isVaultUnlocked(session: MorgaCloudSession): Boolean {
        if (session.accountPlan.isNotEmpty() && session.accountPlan != "abo") return false
        val state = vaultStateStore.load() ?: return false
        return state.userId == session.userId && state.revision > 0L
    }

    // Null when no session is stored; otherwise the preferences this user keeps device-local
    // according to the stored policy.
    internal suspend fun localVaultPreferences(): Set<VaultPreference>? {
        val session = sessionStore.load() ?: return null
        return VaultPreferencePolicy.load(preferencesStore, session.userId).local
    }

    // Moves the preference between the local and follow-vault sets; without a session nothing changes.
    internal suspend fun setVaultPreferenceLocal(key: VaultPreference, enabled: Boolean) {
        // Runs under cloudVaultSyncMutex, the lock vault synchronization holds while it loads the
        // policy and commits the merge, so the policy cannot change in between. Example: enabling
        // X with local {} and followVault {X} gives local {X} and followVault {}. After saving,
        // the revision counter is raised and a vault sync is requested with tryEmit, which does
        // not suspend.
        cloudVaultSyncMutex.withLock {
            val session = sessionStore.load() ?: return@withLock
            val current = VaultPreferencePolicy.load(preferencesStore, session.userId)
            val updated = if (enabled) {
                VaultPreferencePolicy(local = current.local + key, followVault = current.followVault - key)
            } else {
                VaultPreferencePolicy(local = current.local - key, followVault = current.followVault + key)
            }
            updated.save(preferencesStore, session.userId)
            vaultPreferenceRevision.update { it + 1 }
            vaultSyncRequests.tryEmit(Unit)
        }
    }

    /**
     * Combines [merged] with this device's [local] list so that entries removed on this device
     * stay removed, unless the merged side changed them since [base].
     */
    private fun <T, K> keepDeviceRemovals(
        base: List<T>,
        local: List<T>,
        merged: List<T>,
        key: (T) -> K,
    ): List<T> {
        val baseByKey = base.associateBy(key)
        val localByKey = local.associateBy(key)
        val mergedByKey = merged.associateBy(key)
        // Local keys come first, then keys found only in merged, so the local order is kept.
        // Example: base {A1}, local {B1}, merged {A1, C1}. B is local and stays B1. A was removed
        // here and merged still equals the base, so it stays removed. C is new against the base,
        // so C1 is added. Result: [B1, C1]. Had merged held A2, A2 would return.
        return (localByKey.keys + mergedByKey.keys).mapNotNull { accountKey ->
            val mergedAccount = mergedByKey[accountKey]
            when {
                // Present on this device: the merged copy wins, falling back to the local one.
                accountKey in localByKey ->
                    mergedAccount ?: localByKey[accountKey]
                // Absent here: this device deleted it. Only a change against the base version
                // brings it back; one identical to the base version is that same deletion.
                mergedAccount == null -> null
                baseByKey[accountKey] != mergedAccount -> mergedAccount
                else -> null
            }
        }
    }

    // Each team calendar call below goes through withTeamCalendarSession. It supplies a fresh
    // session and the vault key, and afterwards checks that the stored user is unchanged.
    suspend fun enableTeamCalendarIdentity(): String? = withTeamCalendarSession(TeamCalendarIdentityFunction(service))

    // The confirmation code is trimmed before sending; a null calendarId is passed on as null.
    suspend fun confirmTeamCalendarPeer(code: String, calendarId: String? = null): Unit =
        withTeamCalendarSession { session, key ->
            service.confirmTeamCalendarPeer(session, key, code.trim(), calendarId)
        }

    // The name is trimmed, but the id is sent as given.
    suspend fun createTeamCalendar(id: String, name: String): TeamCalendarSummary =
        withTeamCalendarSession { session, key -> service.createTeamCalendar(session, key, id, name.trim()) }

    suspend fun listOwnedTeamCalendars(): List<TeamCalendarSummary> =
        withTeamCalendarSession(ListOwnedTeamCalendarsFunction(service))

    suspend fun teamCalendarSharing(id: String): TeamCalendarSharing =
        withTeamCalendarSession { session, key -> service.teamCalendarSharing(session, key, id) }


    internal suspend fun setPublicationSharedBuffers(
        id: String,
        expected: Long,
        buffers: CalendarShareTimeBuffers
    ): TeamCalendarSharing = withTeamCalendarSession { session, key ->
        service.setPublicationSharedBuffers(session, key, id, expected, buffers)
    }

    // Only the recipient is trimmed. expected, role and buffers are passed to the service
    // unchanged, and null buffers by default.
    suspend fun setTeamCalendarMember(
        id: String,
        recipient: String,
        expected: TeamCalendarRole?,
        role: TeamCalendarRole?,
        buffers: CalendarShareTimeBuffers? = null
    ): TeamCalendarSharing = withTeamCalendarSession { session, key ->
        service.setTeamCalendarMember(session, key, id, recipient.trim(), expected, role, buffers)
    }

    // Only the code is trimmed; the e-mail address is sent exactly as given.
    suspend fun shareTeamCalendarWithContact(
        id: String,
        email: String,
        code: String,
        role: TeamCalendarRole,
        buffers: CalendarShareTimeBuffers? = null
    ): TeamCalendarSharing = withTeamCalendarSession { session, key ->
        service.shareTeamCalendarWithContact(session, key, id, email, code.trim(), role, buffers)
    }

    suspend fun isVerifiedTeamCalendarContact(email: String): Boolean = withTeamCalendarSession { session, key ->
        service.isVerifiedTeamCalendarContact(session, key, email)
    }

    suspend fun teamCalendarContact(email: String): TeamCalendarContact = withTeamCalendarSession { session, key ->
        service.teamCalendarContact(session, key, email)
    }

    suspend fun shareTeamCalendarByAddress(
        id: String,
        email: String,
        replacementFingerprint: String,
        role: TeamCalendarRole,
        buffers: CalendarShareTimeBuffers?
    ): TeamCalendarSharing = withTeamCalendarSession { session, key ->
        service.shareTeamCalendarByAddress(session, key, id, email, replacementFingerprint, role, buffers)
    }

    // The status lookup only needs the session, not the team calendar key.
    suspend fun teamCalendarContactStatus(email: String): String = withTeamCalendarSession { session, _ ->
        service.teamCalendarContactStatus(session, email)
    }

    suspend fun rotateTeamCalendarKeys(id: String): TeamCalendarSharing = withTeamCalendarSession { session, key ->
        service.rotateTeamCalendarKeys(session, key, id)
    }

    // With deviceScoped, the source id is combined with this session's device id through
    // CollectionFields.encode, so the same calendar id on two devices gives two different keys.
    // Otherwise the bare source id is the key, shared by every device.
    private fun calendarPublicationSourceKey(
        session: MorgaCloudSession,
        sourceId: String,
        deviceScoped: Boolean,
    ): String {
        return if (deviceScoped) {
            CollectionFields.encode(session.deviceId, sourceId)
        } else {
            sourceId
        }
    }

    // Every team calendar entry point runs through here. It needs a fresh session and a vault
    // state of the same user; without them it throws IllegalStateException with a sign-in or
    // unlock message. After the operation, the stored session must still belong to that user.
    // Otherwise the result is discarded with IllegalStateException, even though the remote
    // operation has already run. Only userId is compared, not the device.
    private suspend fun <T> withTeamCalendarSession(
        operation: suspend (session: MorgaCloudSession, key: String) -> T,
    ): T {
        val session = loadFreshSession()
            ?: error("Bitte zuerst bei MOrga anmelden.")
        val state = vaultStateStore.load()
            ?.takeIf { it.userId == session.userId }
            ?: error("Bitte zuerst den MOrga-Tresor entsperren.")
        val result = operation(session, state.vaultKey)
        check(sessionStore.load()?.userId == session.userId) { "Das angemeldete MOrga-Konto hat sich geändert." }
        return result
    }

    // Takes cloudSessionMutex, then calls refreshSessionLocked instead of freshSession.
    // freshSession would wait for the same non-reentrant mutex and never get it. The deletion
    // request and the local cleanup run in NonCancellable, so a caller cancelled after the request
    // still ends with the local session and vault state cleared. If the service throws, nothing is
    // cleared.
    suspend fun deleteAccount(session: MorgaCloudSession, password: String): Boolean {
        return cloudSessionMutex.withLock {
            // Only the stored session of the same user and device may be used for the deletion.
            val current = sessionStore.load()
                ?.takeIf { it.userId == session.userId && it.deviceId == session.deviceId }
                ?: throw CloudSignInRequired()
            val freshSession = refreshSessionLocked(current)
            withContext(NonCancellable) {
                val deleted = service.deleteAccount(freshSession, password)
                clearLocalSessionLocked()
                deleted
            }
        }
    }

    // Does nothing when no session is stored, or when the stored one belongs to another user or
    // device, for example a stale screen signing out after a new login. The local session is
    // cleared whether the refresh and the remote logout succeed or throw; a failure is rethrown
    // after clearing. refreshSessionLocked is used because the mutex is already held.
    suspend fun logout(session: MorgaCloudSession) {
        cloudSessionMutex.withLock {
            val current = sessionStore.load() ?: return
            if (current.userId != session.userId || current.deviceId != session.deviceId) {
                return
            }
            try {
                val freshSession = refreshSessionLocked(current)
                service.logout(freshSession)
            } catch (exception: Throwable) {
                clearLocalSessionLocked()
                throw exception
            }
            clearLocalSessionLocked()
        }
    }

    // Before each request, the session with its prepared token is written to the store, so an
    // attempt interrupted after sending can be repeated with the same pair. Each answer has its
    // prepared token cleared. An answer with an access token is saved and returned. One without is
    // stored, gets a new token from prepareRefreshToken and is sent again; a second such answer
    // ends in the retry error.
    internal suspend fun refreshPreparedSession(
        session: MorgaCloudSession,
        installationId: String,
    ): MorgaCloudSession {
        var current = session.copy(preparedRefreshToken = installationId)
        repeat(2) {
            sessionStore.saveDuringRefresh(current)
            val refreshed = try {
                service.refresh(current).copy(
                    preparedRefreshToken = "",
                )
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (required: CloudSignInRequired) {
                // A rejected refresh clears the refresh token, its expiry and the prepared token.
                // refreshSessionLocked then answers CloudSignInRequired at once next time instead
                // of sending again.
                sessionStore.saveDuringRefresh(
                    current.copy(refreshToken = "", refreshExpiresAtEpochMillis = 0L, preparedRefreshToken = ""),
                )
                logCloudRefreshFailure("rejected", required)
                throw required
            } catch (error: Exception) {
                // Any other failure leaves the stored session with its prepared token in place and
                // reaches the caller as the retry error. The stage is "not_sent" when the request
                // is known not to have gone out, otherwise "pending_retry".
                logCloudRefreshFailure(
                    if (error is CloudRefreshNotSent) "not_sent" else "pending_retry",
                    error,
                )
                throw cloudRefreshRetry(error)
            }
            if (refreshed.accessToken.isNotEmpty()) {
                sessionStore.save(refreshed)
                return refreshed
            }
            sessionStore.saveDuringRefresh(refreshed)
            current = refreshed.copy(
                preparedRefreshToken = checkNotNull(service.prepareRefreshToken()),
            )
        }
        throw cloudRefreshRetry()
    }

    // Clearing the stored refresh token first means an interruption while the request is in flight
    // leaves no token the server may already have consumed. If the request is known not to have
    // been sent, the old session is written back and the caller gets the retry error.
    // CloudSignInRequired passes through. Any other failure has an unknown outcome, so the token
    // stays cleared and sign-in is required.
    internal suspend fun refreshLegacySession(session: MorgaCloudSession): MorgaCloudSession {
        // The stored refresh token is cleared while the refresh is in flight.
        sessionStore.saveDuringRefresh(
            session.copy(refreshToken = "", refreshExpiresAtEpochMillis = 0L),
        )
        return try {
            service.refresh(session).also { sessionStore.save(it) }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (notSent: CloudRefreshNotSent) {
            sessionStore.saveDuringRefresh(session)
            logCloudRefreshFailure("not_sent", notSent)
            throw cloudRefreshRetry(notSent)
        } catch (required: CloudSignInRequired) {
            logCloudRefreshFailure("rejected", required)
            throw required
        } catch (error: Exception) {
            logCloudRefreshFailure("outcome_unknown", error)
            throw CloudSignInRequired(error)
        }
    }

    // Builds, but does not throw, the IllegalStateException for a refresh to be retried later; the
    // cause, if any, is attached.
    private fun cloudRefreshRetry(cause: Throwable? = null) = IllegalStateException(
        "MOrga konnte die Anmeldung momentan nicht erneuern. Der Abgleich wird beim nächsten Versuch fortgesetzt.",
        cause,
    )

    // Logs only the stage and the simple class name of the cause, or of the error itself when it
    // has no cause, never a message. runCatching keeps a failing diagnostic service from replacing
    // the error the caller is about to throw.
    private fun logCloudRefreshFailure(stage: String, error: Throwable) {
        val cause = error.cause ?: error
        val type = cause::class.simpleName.orEmpty()
        runCatching {
            defaultDiagnosticService().warning(
                "cloud.session.refresh",
                "stage=$stage type=$type",
            )
        }
    }

    // Three-way merge of base, device and cloud entries keyed by [key]; conflicts go to [merge].
    private fun <T, K> mergeVaultAccounts(
        merge: VaultSnapshotMerge,
        category: String,
        base: List<T>,
        local: List<T>,
        remote: List<T>,
        key: (T) -> K,
        label: (T) -> String,
    ): List<T> {
        val baseByKey = base.associateBy(key)
        val localByKey = local.associateBy(key)
        val remoteByKey = remote.associateBy(key)
        // Remote keys come first, then keys found only locally. Absent locally: the remote item,
        // even if this device deleted it. Absent remotely: the local item, unless it equals the
        // base, meaning unchanged here and deleted in the cloud. Present on both sides:
        // merge.choose decides, using the category plus secureStorageKeyHash of the key as
        // conflict id, e.g. "account:" followed by the hash.
        return (remoteByKey.keys + localByKey.keys).mapNotNull { id ->
            val localItem = localByKey[id]
            val remoteItem = remoteByKey[id]
            when {
                localItem == null -> remoteItem
                remoteItem == null -> localItem.takeUnless { baseByKey[id] == it }
                else -> merge.choose(
                    "$category:${secureStorageKeyHash(id.toString())}",
                    baseByKey[id],
                    localItem,
                    remoteItem,
                    label(localItem),
                )
            }
        }
    }

    private fun isCalendarConflictFor(id: String, conflict: MorgaDavCalendarConflict): Boolean =
        conflict.collectionId == id

    private fun isTeamConflictFor(id: String, conflict: MorgaDavTeamConflict): Boolean =
        conflict.collectionId == id

    // Conflict label: the display name, or the e-mail address when the name is blank.
    private fun mergeAccountLabel(account: AccountDraft): String =
        account.displayName.ifBlank { account.emailAddress }

    private fun mergeCardDavLabel(account: VaultCardDavAccount): String = account.name

    private fun ignoreInventoryRecord(remote: MorgaSyncRecord, payload: String) = Unit

    private fun <T : Throwable> rethrow(throwable: Throwable): Nothing {
        @Suppress("UNCHECKED_CAST")
        throw throwable as T
    }

    // The public form takes cloudSessionMutex. Code that already holds it must call
    // clearLocalSessionLocked instead, because the mutex is not reentrant.
    suspend fun clearLocalSession() {
        cloudSessionMutex.withLock { clearLocalSessionLocked() }
    }

    // Caller must hold cloudSessionMutex. Order: session removed, hosted DAV status dropped,
    // identity counter raised so running guards fail, then vault state removed.
    private suspend fun clearLocalSessionLocked() {
        sessionStore.clear()
        morgaHostedDavStatus.value = null
        morgaCloudIdentityChanges.update { it + 1 }
        vaultStateStore.clear()
    }

    // Holding the lock during the refresh keeps two callers from sending the same refresh token at
    // once. The second caller reloads the session the first one saved; since its access token is
    // now valid, it gets that session back without a request.
    private suspend fun freshSession(session: MorgaCloudSession): MorgaCloudSession {
        // Reload the stored session under the lock; it must still belong to the same user and device.
        return cloudSessionMutex.withLock {
            val current = sessionStore.load()
                ?.takeIf { it.userId == session.userId && it.deviceId == session.deviceId }
                ?: error("Die MOrga-Cloud-Anmeldung hat sich geändert. Bitte erneut versuchen.")
            refreshSessionLocked(current)
        }
    }

    // Caller must hold cloudSessionMutex. Example with now = 1_000_000. An access token expiring
    // at 1_200_000 is more than 120 s ahead and is returned as is. At 1_100_000 it needs a
    // refresh, which proceeds only if the refresh token expires after 1_030_000; otherwise
    // CloudSignInRequired. An empty refresh token always means signing in again.
    private suspend fun refreshSessionLocked(session: MorgaCloudSession): MorgaCloudSession {
        val nowMillis = now()
        if (session.refreshToken.isEmpty()) throw CloudSignInRequired()
        if (session.accessExpiresAtEpochMillis > nowMillis + 120_000) return session
        if (session.refreshExpiresAtEpochMillis <= nowMillis + 30_000) {
            throw CloudSignInRequired()
        }
        // Checked before the NonCancellable block, so a caller cancelled while waiting for the
        // lock sends no refresh.
        currentCoroutineContext().ensureActive()
        // Once started, the refresh runs to completion even if the caller is cancelled; the
        // following ensureActive then rethrows that cancellation.
        // A prepared token saved by an interrupted attempt is reused, so the same pair is sent again.
        val refreshed = withContext(NonCancellable) { RefreshSessionLockedRefreshed(session, this@MorgaCloudController)() }
        currentCoroutineContext().ensureActive()
        // A null result from the refresh step becomes IllegalStateException.
        return checkNotNull(refreshed)
    }

    // Does not take cloudSessionMutex. Callers that must commit atomically, such as
    // commitVaultState, call it while holding the lock. Only user and device are compared, so a
    // token refresh of the same session passes.
    internal suspend fun requireCurrentAccount(expectedSession: MorgaCloudSession) {
        val current = sessionStore.load()
        check(
            current != null &&
                current.userId == expectedSession.userId &&
                current.deviceId == expectedSession.deviceId
        ) { "Das angemeldete MOrga-Konto hat sich geändert." }
    }

    // Checks the account, runs persist and saves the next vault state in one critical section of
    // cloudSessionMutex. The state is written only after persist returns. If applying the local
    // changes throws, the old revision and baseline remain, and the next sync merges against them
    // again.
    private suspend fun commitVaultState(expectedSession: MorgaCloudSession, nextState: MorgaVaultState, persist: suspend () -> Unit = {}) = cloudSessionMutex.withLock {
        requireCurrentAccount(expectedSession)
        persist()
        vaultStateStore.save(nextState)
    }

    /**
     * Notes and series links leave inventoryBooks at its default, an empty list; address books pass
     * their books, whose origin the inventory annotation needs.
     */
    private fun collectionTransport(
        session: MorgaCloudSession,
        vaultKey: String,
        inventoryBooks: suspend () -> List<AddressBook> = { emptyList() },
        validate: (MorgaSyncRecord, String) -> Unit,
    ): CollectionTransport {
        // The annotation receives the store factory rather than a store, plus a callback that
        // re-checks the account before it acts. The transport receives the vault key and the
        // caller's validate function.
        val inventory = MorgaOwnedSyncAnnotations(
            service = service,
            session = session,
            operations = inventoryOperations,
            books = inventoryBooks,
            // Checks again that the session still belongs to the current account.
            requireCurrentAccount = { requireCurrentAccount(session) },
        )
        return CollectionTransportImpl(inventory, this, session, vaultKey, validate)
    }

    // This file shows part 28 of MorgaCloudController: the note and calendar series link
    // synchronisation entry points and the builder for the collection transport they use.
    // Members used here and declared in other parts:
    // suspend fun loadFreshSession(): MorgaCloudSession?
    // suspend fun requireCurrentAccount(session: MorgaCloudSession)
    suspend fun synchronizeNotes(repository: NotesRepository): CollectionSyncResult {
        // A session must exist and the repository scope must equal its user id, else
        // IllegalArgumentException, before the vault key of that same user is looked up.
        val session = loadFreshSession() ?: error("Bitte zuerst bei MOrga anmelden.")
        require(repository.scope == session.userId)
        val state = vaultStateStore.load()?.takeIf { it.userId == session.userId }
            ?: error("Bitte zuerst den MOrga-Tresor entsperren.")
        // Reminders are scheduled only after the sync returns; a failing sync throws before
        // scheduleNotesReminders runs.
        return repository.synchronize(
            // Each remote note must decode before it is applied.
            collectionTransport(session, state.vaultKey, validate = ::synchronizeNotes),
        ).also { scheduleNotesReminders(repository.scope) }
    }

    internal suspend fun synchronizeCalendarSeriesLinks(
        repository: CalendarSeriesLinkRepository,
    ): CollectionSyncResult {
        // Unlike notes and address books, a missing session here raises CloudSignInRequired rather
        // than IllegalStateException.
        val session = loadFreshSession() ?: throw CloudSignInRequired()
        require(repository.scope == session.userId)
        val state = vaultStateStore.load()?.takeIf { it.userId == session.userId }
            ?: error("Bitte zuerst den MOrga-Tresor entsperren.")
        return repository.synchronize(
            collectionTransport(session, state.vaultKey, validate = ::synchronizeCalendarSeriesLinks),
        )
    }

    /**
     * Exchanges the user's synchronized address books and contacts with the cloud. Throws
     * IllegalStateException without a session or an unlocked vault; nothing is transported then.
     */
    suspend fun synchronizeAddressBooks(repository: AddressBookRepository): CollectionSyncResult {
        val session = loadFreshSession() ?: error("Bitte zuerst bei MOrga anmelden.")
        // The repository must belong to the signed-in user.
        require(repository.scope == session.userId) { "Das Adressbuch gehört zu einem anderen Benutzer." }
        val state = vaultStateStore.load()?.takeIf { it.userId == session.userId }
            ?: error("Bitte zuerst den MOrga-Tresor entsperren.")
        // AddressBookTransport(repository)::invoke supplies the books for the inventory
        // annotation, and repository.validateRemote checks each remote record.
        return repository.synchronize(collectionTransport(session, state.vaultKey, AddressBookTransport(repository)::invoke, validate = repository::validateRemote))
    }

    // Decodes a remote notes payload; the decoded result is not kept.
    private fun synchronizeNotes(remote: MorgaSyncRecord, payload: String) {
        NotesCodec.decode(remote.type, remote.id, payload)
    }

    // Decodes a calendar series link payload; the record itself is not needed.
    private fun synchronizeCalendarSeriesLinks(record: MorgaSyncRecord, payload: String) {
        CalendarSeriesLink.decode(payload)
    }

    /**
     * Under the cloud vault lock, creates the remote vault from the local snapshot if none
     * exists yet, or opens the existing one with the password and merges it with local data.
     */
    suspend fun initializeVault(
        session: MorgaCloudSession,
        password: String,
    ): MorgaVaultSyncResult = cloudVaultSyncMutex.withLock {
        // The local data is captured once, before any network call. Every later commit in this
        // method uses that snapshot as the expected local state.
        requireCurrentAccount(session)
        val vaultSessionId = session.userId
        val local = localSnapshot(vaultSessionId)
        val currentPreferencePolicy = VaultPreferencePolicy.load(
            store = preferencesStore,
            userId = vaultSessionId,
        )
        // The local preferences, without device calendar selections, go through
        // VaultSnapshotMerge.preferences with default base and remote and the current policy. A
        // newly created vault therefore holds this policy-shaped form rather than the raw local
        // preferences.
        val canonicalLocalPreferences = VaultSnapshotMerge(0L).preferences(
            base = MailPreferences(),
            local = local.preferences.withoutDeviceCalendarSelections(),
            remote = MailPreferences(),
            policy = currentPreferencePolicy,
        )
        val canonicalLocal = local.copy(preferences = canonicalLocalPreferences)
        val plaintext = MorgaVaultPayloadCodec.encode(canonicalLocal)
        // A null download means no vault exists yet for this account. Any other value is opened
        // with the password.
        val remote = service.downloadVault(session)
        if (remote == null) {
            // The account is checked again between preparing the cipher and creating the vault, so
            // no vault is created for a session replaced during preparation. The plaintext just
            // uploaded becomes the baseline that the next synchronizeKnownVault merges against.
            val prepared = service.prepareVault(plaintext, password)
            requireCurrentAccount(session)
            val revision = service.createVault(session, prepared)
            commitVaultState(
                expectedSession = session,
                nextState = MorgaVaultState(
                    userId = session.userId,
                    vaultId = prepared.cipher.vaultId,
                    vaultKey = prepared.vaultKey,
                    revision = revision,
                    plaintextHash = prepared.plaintextHash,
                    baseline = plaintext,
                ),
            )
            // The result carries the raw local snapshot, not the canonical form that was uploaded.
            MorgaVaultSyncResult(session, local, revision, "cloud.vault_created")
        } else {
            val opened = service.openVaultWithPassword(remote, password)
            val existing = vaultStateStore.load()
                ?.takeIf {
                    it.userId == session.userId &&
                        it.vaultId == remote.cipher.vaultId &&
                        it.revision > 0L
                }
            // A stored state for this user and this vault id with revision above 0 means this
            // device synced the vault before. The already opened vault is passed along, so the
            // three-way merge does not open it again.
            if (existing != null) {
                synchronizeKnownVault(
                    session = session,
                    vaultState = existing,
                    remoteVault = remote,
                    local = local,
                    conflictResolutions = emptyMap(),
                    preUnlockedVault = opened,
                )
            } else {
                // First join of this device: no baseline exists. mergeVaultSnapshots lets remote
                // entries win, and the user time zone comes from whichever side has it confirmed,
                // remote first.
                val remoteSnapshot = MorgaVaultPayloadCodec.decode(opened.plaintext)
                val preferredTimeZone = if (remoteSnapshot.preferences.userTimeZone.isConfirmed) {
                    remoteSnapshot.preferences.userTimeZone
                } else {
                    local.preferences.userTimeZone
                }
                val merged = mergeVaultSnapshots(local, remoteSnapshot)
                    .let {
                        it.copy(
                            preferences = it.preferences.copy(userTimeZone = preferredTimeZone),
                        )
                    }
                // Both sides have confirmed, different time zones, so nothing is uploaded. The
                // state records the remote revision, hash and plaintext as baseline. Local data
                // gets the merge but keeps its own time zone, another vault sync is requested, and
                // the result key asks the user to review the time zone.
                if (
                    local.preferences.userTimeZone.isConfirmed &&
                    remoteSnapshot.preferences.userTimeZone.isConfirmed &&
                    local.preferences.userTimeZone != remoteSnapshot.preferences.userTimeZone
                ) {
                    val canonicalMerged = merged.copy(
                        preferences = merged.preferences.withDevicePreferences(local = local.preferences,
                            policy = currentPreferencePolicy).copy(userTimeZone = local.preferences.userTimeZone),
                    )
                    commitVaultState(
                        expectedSession = session,
                        nextState = MorgaVaultState(
                            userId = session.userId,
                            vaultId = remote.cipher.vaultId,
                            vaultKey = opened.vaultKey,
                            revision = remote.revision,
                            plaintextHash = opened.plaintextHash,
                            baseline = opened.plaintext,
                        ),
                        persist = { applyVaultSnapshot(session.userId, local, canonicalMerged) },
                    )
                    vaultSyncRequests.tryEmit(Unit)
                    MorgaVaultSyncResult(
                        session = session,
                        snapshot = canonicalMerged,
                        revision = remote.revision,
                        messageKey = "cloud.user_time_zone_review",
                    )
                } else {
                val mergedPlaintext = MorgaVaultPayloadCodec.encode(merged)
                val mergedHash = service.plaintextHash(mergedPlaintext)
                // Uploads only when the merged plaintext hashes differently from the remote one.
                // updateVault sends the downloaded revision as expected revision and returns the
                // new one. Equal hashes keep the remote revision without a request.
                val nextRevision = if (mergedHash == opened.plaintextHash) {
                    remote.revision
                } else {
                    val updateCipher = service.encryptVault(
                        vaultId = remote.cipher.vaultId,
                        plaintext = mergedPlaintext,
                        vaultKey = opened.vaultKey,
                    )
                    requireCurrentAccount(session)
                    service.updateVault(
                        session = session,
                        expectedRevision = remote.revision,
                        cipher = updateCipher,
                    )
                }
                // Device preferences are laid over the shared merge for local use only. The
                // uploaded plaintext and the baseline stay without them.
                val canonicalMerged = merged.copy(
                    preferences = merged.preferences.withDevicePreferences(local = local.preferences,
                        policy = currentPreferencePolicy),
                )
                commitVaultState(
                    expectedSession = session,
                    nextState = MorgaVaultState(
                        userId = session.userId,
                        vaultId = remote.cipher.vaultId,
                        vaultKey = opened.vaultKey,
                        revision = nextRevision,
                        plaintextHash = mergedHash,
                        baseline = mergedPlaintext,
                    ),
                    persist = { applyVaultSnapshot(session.userId, local, canonicalMerged) },
                )
                MorgaVaultSyncResult(session, canonicalMerged, nextRevision, "cloud.vault_merged")
                }
            }
        }
    }

    /**
     * Merges the remote, local and previously synced vault states, pushes the shared result when it
     * differs from the cloud copy, then commits the new vault state.
     */
    private suspend fun synchronizeKnownVault(
        session: MorgaCloudSession,
        vaultState: MorgaVaultState,
        remoteVault: MorgaRemoteVault,
        local: MorgaVaultSnapshot,
        conflictResolutions: Map<String, VaultConflictResolution>,
        preUnlockedVault: MorgaOpenedVault?,
    ): MorgaVaultSyncResult {
        // A remote revision below the stored one means the cloud went backwards, so syncing stops
        // instead of merging against a newer baseline.
        check(remoteVault.revision >= vaultState.revision) {
            "Die Revisionsnummer des Cloud-Tresors ist unerwartet zurückgegangen."
        }
        // Without a pre-opened vault, the stored vault key opens it; no password is needed.
        val remote = preUnlockedVault ?: service.openVaultWithKey(
            vault = remoteVault,
            vaultKey = vaultState.vaultKey,
        )
        val remoteSnapshot = MorgaVaultPayloadCodec.decode(remote.plaintext)
        // Passing local through encode and decode gives it the same form as the decoded remote and
        // base snapshots, so comparisons with them are made on equal terms.
        val normalizedLocal = MorgaVaultPayloadCodec.decode(MorgaVaultPayloadCodec.encode(local))
        // Merge base, first match wins. First the stored baseline. Then the remote snapshot, if
        // its revision equals the stored one, because the cloud has not changed since the last
        // sync. Then the local snapshot, if its hash equals the stored hash, because nothing
        // changed here. Otherwise null.
        val base = vaultState.baseline?.let(MorgaVaultPayloadCodec::decode)
            ?: remoteSnapshot.takeIf { remoteVault.revision == vaultState.revision }
            ?: normalizedLocal.takeIf { service.plaintextHash(MorgaVaultPayloadCodec.encode(local)) == vaultState.plaintextHash }
        val merge = VaultSnapshotMerge(remoteVault.revision, conflictResolutions)
        val policy = VaultPreferencePolicy.load(preferencesStore, session.userId)
        // Without any base, merge.resolve picks a legacy snapshot, whose accounts and CardDAV
        // accounts are cut down to keys present on both sides. Example: remote {a, b} and local
        // {b, c} keep only b in the base. The merge keeps a and c as additions, and
        // keepDeviceRemovals does not treat a as a deletion on this device.
        val sharedBase = base ?: merge.resolve("legacy", remoteSnapshot, normalizedLocal).let { selected ->
            val remoteAccountKeys = remoteSnapshot.accounts.map { it.accountKey().lowercase(Locale.ROOT) }.toSet()
            val localAccountKeys = normalizedLocal.accounts.map { it.accountKey().lowercase(Locale.ROOT) }.toSet()
            val commonAccountKeys = remoteAccountKeys.intersect(localAccountKeys)
            val remoteDavKeys = remoteSnapshot.cardDavAccounts.map { it.source.vaultCardDavIdentity() }.toSet()
            val localDavKeys = normalizedLocal.cardDavAccounts.map { it.source.vaultCardDavIdentity() }.toSet()
            val commonDavKeys = remoteDavKeys.intersect(localDavKeys)
            selected.copy(
                accounts = selected.accounts.filter { it.accountKey().lowercase(Locale.ROOT) in commonAccountKeys },
                cardDavAccounts = selected.cardDavAccounts.filter { it.source.vaultCardDavIdentity() in commonDavKeys },
            )
        }
        val mergedSnapshot = mergeVaultChanges(
            base = sharedBase,
            local = normalizedLocal,
            remote = remoteSnapshot,
            policy = policy,
            merge = merge,
        )
        val baseAccountByKey = sharedBase.accounts.associateBy { it.accountKey().lowercase(Locale.ROOT) }
        val localAccountByKey = normalizedLocal.accounts.associateBy { it.accountKey().lowercase(Locale.ROOT) }
        // This applies only to the device's result. mergedSnapshot, which is uploaded, still lists
        // an account this device removed.
        val syncedAccountByKey = keepDeviceRemovals(sharedBase.accounts, normalizedLocal.accounts, mergedSnapshot.accounts) {
            it.accountKey().lowercase(Locale.ROOT)
        }
        // For accounts whose base record was combined, the device keeps its split form. A local
        // copy without mail stays calendar-only, and one with a blank calendar URL stays without a
        // CalDAV connection. Accounts absent here, or not combined in the base, pass unchanged.
        // This reverses the rebuild mergeVaultChanges does for comparison.
        val protectedAccounts = syncedAccountByKey.map { account ->
            val key = account.accountKey().lowercase(Locale.ROOT)
            val localAccount = localAccountByKey[key]
            val baseAccount = baseAccountByKey[key]
            if (localAccount == null || !baseAccount.wasCombinedAccount()) {
                account
            } else if (!localAccount.supportsMail()) {
                account.asCalendarAccount()
            } else if (localAccount.calendarUrl.isBlank()) {
                account.withoutCalDavConnection()
            } else {
                account
            }
        }
        val finalSnapshot = mergedSnapshot.copy(
            accounts = protectedAccounts,
            cardDavAccounts = keepDeviceRemovals(sharedBase.cardDavAccounts, normalizedLocal.cardDavAccounts, mergedSnapshot.cardDavAccounts) {
                it.source.vaultCardDavIdentity()
            },
            activeEmailAddress = local.activeEmailAddress
                .takeIf { active -> mergedSnapshot.accounts.any { it.supportsMail() && it.accountKey().equals(active, ignoreCase = true) } }
                ?: mergedSnapshot.activeEmailAddress,
            preferences = mergedSnapshot.preferences.withDevicePreferences(local.preferences, policy),
        )
        // The cloud receives the shared merge; device-only adjustments stay local.
        val mergedPayload = MorgaVaultPayloadCodec.encode(mergedSnapshot)
        // Pushed only when the encoded merge differs from the encoded remote snapshot. Before the
        // upload, the account is checked and the local snapshot is reloaded. Any local change
        // since the merge began throws with "cloud.vault_retry" instead of being overwritten.
        // updateVault carries the downloaded revision as expected revision.
        val pushed = mergedPayload != MorgaVaultPayloadCodec.encode(remoteSnapshot)
        val committedRevision = if (pushed) {
            val remoteMetadata = service.encryptVault(vaultState.vaultId, mergedPayload, vaultState.vaultKey)
            requireCurrentAccount(session)
            check(localSnapshot(session.userId) == local) { "cloud.vault_retry" }
            service.updateVault(session, remoteVault.revision, remoteMetadata)
        } else {
            remoteVault.revision
        }
        // synced tells whether this device's data must change: preferences differ, or the account
        // or CardDAV sets differ regardless of order.
        val synced = finalSnapshot.preferences != local.preferences ||
            finalSnapshot.accounts.toSet() != local.accounts.toSet() ||
            finalSnapshot.cardDavAccounts.toSet() != local.cardDavAccounts.toSet()
        // The new baseline is the shared payload, uploaded or already current, not finalSnapshot.
        // Device-only adjustments therefore never enter the base of the next merge.
        val updatedState = vaultState.copy(
            revision = committedRevision,
            plaintextHash = service.plaintextHash(mergedPayload),
            baseline = mergedPayload,
        )
        // Preferences that were set to follow the vault have taken its value now and are ordinary again.
        commitVaultState(session, updatedState) {
            SynchronizeKnownVaultStep(synced, this, session, local, finalSnapshot, policy)()
        }
        // Message precedence: a local change outranks an upload, so a sync that both pulled and
        // pushed reports "cloud.vault_pulled".
        return MorgaVaultSyncResult(
            session = session,
            snapshot = finalSnapshot,
            revision = committedRevision,
            messageKey = when {
                synced -> "cloud.vault_pulled"
                pushed -> "cloud.vault_pushed"
                else -> "cloud.vault_current"
            },
        )
    }

    /**
     * Merges the [local] and [remote] snapshots against [base]: accounts, CardDAV accounts and
     * preferences (without device calendar selections), on top of [remote].
     *
     * Local accounts whose base version was a combined account are first rebuilt from their
     * CalDAV and mail halves so they compare against the vault's records.
     */
    private fun mergeVaultChanges(
        base: MorgaVaultSnapshot,
        local: MorgaVaultSnapshot,
        remote: MorgaVaultSnapshot,
        policy: VaultPreferencePolicy,
        merge: VaultSnapshotMerge,
    ): MorgaVaultSnapshot {
        val baseByKey = base.accounts.associateBy { it.accountKey().lowercase() }
        // Example: the base holds a combined account and this device keeps only its calendar half.
        // The comparable local becomes the base record with this device's CalDAV connection and
        // display name, so the merge does not see the mail half as removed.
        val comparableLocal = local.accounts.map { localAccount ->
            val base = baseByKey[localAccount.accountKey().lowercase()]
            when {
                base == null || !base.wasCombinedAccount() -> localAccount
                !localAccount.supportsMail() ->
                    // Take the CalDAV connection from this device but keep its display name.
                    base.withCalDavConnectionOf(localAccount).copy(
                        displayName = localAccount.displayName,
                    )
                localAccount.calendarUrl.isBlank() ->
                    // Restore the CalDAV connection from the combined base record.
                    localAccount.withCalDavConnectionOf(base)
                else -> localAccount
            }
        }

        // Starts from remote, so every snapshot field not listed here, such as activeEmailAddress,
        // comes from the cloud copy.
        return remote.copy(
            accounts = mergeVaultAccounts(
                merge = merge,
                category = "account",
                base = base.accounts,
                local = comparableLocal,
                remote = remote.accounts,
                key = ::mergeAccountKey,
                label = ::mergeAccountLabel,
            ),
            cardDavAccounts = mergeVaultAccounts(
                merge = merge,
                category = "carddav",
                base = base.cardDavAccounts,
                local = local.cardDavAccounts,
                remote = remote.cardDavAccounts,
                key = ::mergeCardDavKey,
                label = ::mergeCardDavLabel,
            ),
            preferences = merge.preferences(
                base = base.preferences.withoutDeviceCalendarSelections(),
                local = local.preferences.withoutDeviceCalendarSelections(),
                remote = remote.preferences.withoutDeviceCalendarSelections(),
                policy = policy,
            ),
        )
    }

    suspend fun applyVaultSnapshot(
        userId: String,
        local: MorgaVaultSnapshot,
        merged: MorgaVaultSnapshot,
    ) {
        // Order of steps. First, the local snapshot must still equal local and the preferences are
        // saved only if unchanged; otherwise IllegalStateException asks for another sync. Then
        // accounts are applied, and false from the store throws with "cloud.vault_retry". Then
        // CardDAV accounts are restored, and finally the active account may be selected.
        val currentPreferencesMatch = localSnapshot(userId) == local &&
            preferencesStore.saveIfUnchanged(local.preferences, merged.preferences)
        check(currentPreferencesMatch) {
            "Die lokalen Einstellungen wurden während des Abgleichs geändert. Bitte erneut abgleichen."
        }
        val accountsApplied = accountStore.applyVaultAccounts(local.accounts, merged.accounts)
        check(accountsApplied) { "cloud.vault_retry" }

        val repository = vaultAddressBookRepository(userId)
        val deviceRepository = vaultAddressBookRepository("local")
        // Only CardDAV accounts that are new or differ from every local entry are restored;
        // unchanged ones are skipped, and accounts dropped by the merge are not deleted here.
        // expected is this device's entry with the same identity, or null for an account new to
        // this device.
        merged.cardDavAccounts
            .filterNot { it in local.cardDavAccounts }
            .forEach { account ->
                // Restore into the repository that already holds the connection, defaulting to the user's own.
                val target = when {
                    repository.findCardDavConnection(account.source) != null -> repository
                    deviceRepository.findCardDavConnection(account.source) != null -> deviceRepository
                    else -> repository
                }
                val expected = local.cardDavAccounts.firstOrNull {
                    it.source.vaultCardDavIdentity() == account.source.vaultCardDavIdentity()
                }
                target.restoreVaultCardDavAccount(account, expected, true)
            }
        // The merged active address is selected only when this device had none and it names a mail
        // account. An existing local choice is not replaced here.
        if (local.activeEmailAddress.isBlank() &&
            merged.accounts.any {
                it.supportsMail() && it.accountKey().equals(merged.activeEmailAddress, ignoreCase = true)
            }
        ) {
            accountStore.select(merged.activeEmailAddress)
        }
    }

    private fun knownVaultAccountKey(account: AccountDraft): String =
        account.accountKey().lowercase(Locale.ROOT)

    private fun knownVaultCardDavKey(account: VaultCardDavAccount) =
        account.source.vaultCardDavIdentity()

    private fun mergeAccountKey(account: AccountDraft): String =
        account.accountKey().lowercase(Locale.ROOT)

    private fun mergeCardDavKey(account: VaultCardDavAccount) =
        account.source.vaultCardDavIdentity()

    // With ownerUserId null, the "local" repository is read twice. distinctBy keeps the first
    // entry per identity, so the user's own entry wins over the local one. Sorting by both parts
    // of the identity makes the order independent of the repositories, so snapshots compare and
    // encode consistently.
    private suspend fun localSnapshot(ownerUserId: String?): MorgaVaultSnapshot {
        val accounts = accountStore.list()
        val active = accountStore.load()?.accountKey().orEmpty()
        val preferences = preferencesStore.load()
        // CardDAV accounts of the signed-in user plus those of the local owner, without duplicates
        val cardDavAccounts = vaultAddressBookRepository(ownerUserId ?: "local")
            .vaultCardDavAccounts()
            .plus(vaultAddressBookRepository("local").vaultCardDavAccounts())
            .distinctBy { it.source.vaultCardDavIdentity() }
            .sortedWith(compareBy({ it.source.vaultCardDavIdentity().first }, { it.source.vaultCardDavIdentity().second }))
        return MorgaVaultSnapshot(
            accounts = accounts,
            activeEmailAddress = active,
            preferences = preferences,
            cardDavAccounts = cardDavAccounts
        )
    }

    // Remote accounts replace local ones with the same key (case-insensitive).
    private fun mergeVaultSnapshots(local: MorgaVaultSnapshot, remote: MorgaVaultSnapshot): MorgaVaultSnapshot {
        // Example: local [a, b] and remote [B] with equal keys ignoring case. b is removed and B
        // appended, giving [a, B].
        val mergedAccounts = remote.accounts.fold(local.accounts) { current, account ->
            current.filterNot { it.accountKey().equals(account.accountKey(), ignoreCase = true) } + account
        }
        // Active address: the remote one if it names a mail account of the merge; otherwise the
        // last mail-capable remote account; otherwise the local one.
        val preferredActive = remote.activeEmailAddress?.takeIf { active ->
            mergedAccounts.any { it.supportsMail() && it.accountKey().equals(active, ignoreCase = true) }
        }
            ?: remote.accounts.lastOrNull { it.supportsMail() }?.accountKey()
            ?: local.activeEmailAddress
        // Remote CardDAV entries come first, so distinctBy keeps the remote version of a duplicate
        // identity.
        val cardDavAccounts = (remote.cardDavAccounts + local.cardDavAccounts)
            .distinctBy { it.source.vaultCardDavIdentity() }
            .sortedWith(compareBy({ it.source.vaultCardDavIdentity().first }, { it.source.vaultCardDavIdentity().second }))
        return MorgaVaultSnapshot(
            accounts = mergedAccounts,
            activeEmailAddress = preferredActive,
            preferences = remote.preferences,
            cardDavAccounts = cardDavAccounts
        )
    }

    // Public entry point with no conflict resolutions.
    suspend fun synchronizeVault(session: MorgaCloudSession): MorgaVaultSyncResult =
        synchronizeVault(session, resolutions = emptyMap())

    // Runs under the shared sync lock so only one vault synchronization is active at a time.
    internal suspend fun synchronizeVault(
        session: MorgaCloudSession,
        resolutions: Map<String, VaultConflictResolution>,
    ): MorgaVaultSyncResult = cloudVaultSyncMutex.withLock {
        // freshSession takes cloudSessionMutex while cloudVaultSyncMutex is held. This is the same
        // lock order the merge later uses through commitVaultState.
        val current = freshSession(session)
        val state = vaultStateStore.load()
            ?.takeIf { it.userId == current.userId }
            ?: error("Der Cloud-Tresor ist auf diesem Gerät noch nicht entsperrt. Bitte neu anmelden.")
        // Revision 0 marks a key saved by unlockHostedDavCollection without the vault itself. A
        // vault synchronization needs the password unlock through initializeVault first.
        check(state.revision > 0L) {
            "Bitte den allgemeinen Cloud-Tresor zuerst mit dem Passwort entsperren."
        }
        val remote = service.downloadVault(current)
            ?: error("Der Cloud-Tresor wurde auf dem Server nicht gefunden.")
        // A different vault id means the stored key belongs to another vault, so nothing is opened
        // or merged.
        require(remote.cipher.vaultId == state.vaultId) {
            "Der Cloud-Tresor passt nicht zum lokalen Schlüssel."
        }
        val local = localSnapshot(current.userId)
        synchronizeKnownVault(
            session = current,
            vaultState = state,
            remoteVault = remote,
            local = local,
            conflictResolutions = resolutions,
            preUnlockedVault = null,
        )
    }

    private fun applyCalendarRecord(remote: MorgaSyncRecord, payload: String) {
        when (remote.type) {
            "calendar.source" -> {
                MorgaCalendarDefinition.decode(
                    remote.id,
                    payload,
                    remote.revision,
                )
            }

            "calendar.event" -> {
                val event = CalendarEventStoreCodec.decodeRecord(payload, remote.revision, false)
                require(event.recordId == remote.id) { "Termin-ID und Cloud-Datensatz passen nicht zusammen." }
            }
        }
    }

    private fun validateAddressBookRecord(
        repository: AddressBookRepository,
        remote: MorgaSyncRecord,
        payload: String,
    ) {
        repository.validateRemote(remote, payload)
    }

    // Only the session is used to hydrate the attachment; the vault key is ignored.
    internal suspend fun loadTeamCalendarAttachment(calendarId: String, attachment: CalendarEventAttachment): CalendarEventAttachment =
        withTeamCalendarSession { session, _ -> TeamCalendarAttachmentSync(service, session, calendarId).hydrate(attachment) }


    // Built with requireUnlockedVault false, so only the sign-in and identity are bound, not the
    // vault.
    internal suspend fun hostedDavAccess(): MorgaHostedDavClient = MorgaHostedDavClient(hostedDavHttp(false))

    /**
     * Gathers the owned inventory, DAV access and the display names of calendars,
     * address books and owned team calendars for the signed-in session.
     */
    internal suspend fun hostedDavSettings(): MorgaHostedDavSettingsSnapshot {
        // The guard runs after each step that reads remote or stored data, so a sign-in change at
        // any point aborts the snapshot.
        val (session, guard) = hostedDavBinding(requireUnlockedVault = false)
        val inventory = service.ownedInventory(session)
        guard()
        val client = MorgaHostedDavClient(MorgaHostedDavHttp(service, session, guard))
        val access = client.access()
        val vaultCalendars = vaultCalendarEventStore().snapshot()
        guard()
        // Calendar names are dropped when the vault calendar store belongs to another cloud user;
        // a blank owner id is treated as this user.
        val calendarNames = if (vaultCalendars.cloudUserId.isNotBlank() && vaultCalendars.cloudUserId != session.userId) emptyMap() else vaultCalendars.calendars.associate { it.id to it.name }
        val book = vaultAddressBookRepository(session.userId)
        require(book.scope == session.userId)
        val addressNames = book.books().associate { it.id to it.name }
        guard()
        // Team names need a vault state of this user and enabled original formats. Only verified
        // feeds owned by this user are named, keyed by the inventory collection that holds the
        // team calendar. single throws if no collection, or more than one, holds that team id.
        val teamNames = vaultStateStore.load()
            ?.takeIf { it.userId == session.userId && calendarOriginalFormatsEnabled() }
            ?.let { vaultState ->
                if (inventory.collections.none { it.teamCalendarId != null }) {
                    emptyMap()
                } else {
                    readTeamCalendarFeeds(session, vaultState.vaultKey, inventory.collections.mapNotNull { it.teamCalendarId }, emptyList())
                        .filter { it.role == "owner" && !it.unverified }
                        .associate { team -> inventory.collections.single { it.teamCalendarId == team.id }.id to team.name }
                }
            }
            ?: emptyMap()
        guard()
        // The maps are joined with +. For an id present in several maps, the team name wins over
        // the address book name, which wins over the calendar name.
        return MorgaHostedDavSettingsSnapshot(inventory, access, calendarNames + addressNames + teamNames)
    }

    // Keeps feeds available in this device's workspace, then drops those that copy this device's
    // own publications.
    internal suspend fun readCalendarWorkspaceFeeds(
        ids: List<String>? = null,
        selected: List<String> = emptyList()
    ): List<TeamCalendarFeed> = withTeamCalendarSession { session, key ->
        val currentDevice = calendarPublicationDeviceToken(session.deviceId)
        val feeds = readTeamCalendarFeeds(session, key, ids, selected)
            .filter { it.isAvailableInCalendarWorkspace(currentDevice) }
        excludeLocalDeviceCopies(session, key, feeds)
    }

    // Keeps verified device publications from other devices, then drops any that copy a calendar
    // of this device.
    internal suspend fun readOtherDeviceCalendarPublications(): List<TeamCalendarFeed> = withTeamCalendarSession { session, key ->
        val currentDevice = calendarPublicationDeviceToken(session.deviceId)
        val feeds = readTeamCalendarFeeds(session, key, null, emptyList())
            .filter { !it.unverified && it.isDevicePublicationFromAnotherDevice(currentDevice) }
        excludeLocalDeviceCopies(session, key, feeds)
    }

    // Maps each publication id of this device's owned, verified publications to the source key it was
    // derived from, for every known device id and local calendar id.
    private suspend fun matchingDevicePublicationKeys(
        session: MorgaCloudSession,
        key: String,
        feeds: List<TeamCalendarFeed>,
        localIds: Set<String>,
    ): Map<String, String> {
        // Costs one calendarPublicationId request per known device and local id, but only after
        // the two cheap empty checks.
        if (localIds.isEmpty()) {
            return emptyMap()
        }
        val publicationsByOrigin = feeds
            .filter { it.role == "owner" && !it.unverified && it.isDevicePublication() }
            .groupBy(TeamCalendarFeed::sourceOrigin)
            .mapValues { (_, feeds) -> feeds.mapTo(HashSet(), TeamCalendarFeed::id) }
        if (publicationsByOrigin.isEmpty()) {
            return emptyMap()
        }
        return buildMap {
            // Example: device d1 with local calendar c gives the source key
            // CollectionFields.encode(d1, c). If the publication id computed for that key is among
            // the ids published under "device:" plus d1's token, it is mapped to that source key.
            // Devices without publications are skipped.
            for (deviceId in service.listKnownDeviceIds(session).distinct()) {
                val publishedIds =
                    publicationsByOrigin["device:" + calendarPublicationDeviceToken(deviceId)] ?: continue
                for (localId in localIds) {
                    val sourceKey = CollectionFields.encode(deviceId, localId)
                    val publicationId = service.calendarPublicationId(session, key, sourceKey)
                    if (publicationId in publishedIds) {
                        put(publicationId, sourceKey)
                    }
                }
            }
        }
    }

    // The key for the requested scope is tried first and returned when published. In shared scope,
    // only Morga-local calendars are also looked up under the device-scoped key. In device scope,
    // only device calendars are looked up further, under source keys other device ids produced for
    // the same calendar id; the first published one wins. Otherwise the unpublished target is
    // returned.
    internal suspend fun findCalendarPublication(
        session: MorgaCloudSession,
        key: String,
        sourceId: String,
        deviceScoped: Boolean,
    ): CalendarPublicationTarget {
        val target = service.prepareCalendarPublication(
            session,
            key,
            calendarPublicationSourceKey(session, sourceId, deviceScoped),
        )
        if (target.isPublished()) return target
        if (!deviceScoped) {
            // Morga-lokale Kalender zusätzlich unter dem gerätebezogenen Schlüssel suchen.
            if (!sourceId.isMorgaLocalCalendarSource()) return target
            val legacy = service.prepareCalendarPublication(
                session,
                key,
                calendarPublicationSourceKey(session, sourceId, deviceScoped = true),
            )
            return if (legacy.isPublished()) legacy else target
        }
        if (!sourceId.isDeviceCalendarSource()) return target
        // Bereits veröffentlichte Einträge dieses Gerätekalenders unter anderen Quellschlüsseln suchen.
        val directory = readTeamCalendarFeeds(session, key, ids = null, selected = emptyList())
        val priorSourceKeys = matchingDevicePublicationKeys(session, key, directory, setOf(sourceId))
        for ((publicationId, sourceKey) in priorSourceKeys) {
            // The target's own publication is skipped, since it was already found unpublished.
            if (publicationId == target.id) continue
            val prior = service.prepareCalendarPublication(session, key, sourceKey)
            if (prior.isPublished()) return prior
        }
        return target
    }

    // Origins: "morga" for Morga-local calendars, "device:" plus this device's token for device
    // calendars, and an empty string for anything else.
    internal fun publicationSourceOrigin(session: MorgaCloudSession, sourceId: String): String {
        return when {
            sourceId.isMorgaLocalCalendarSource() -> "morga"
            sourceId.isDeviceCalendarSource() ->
                "device:${calendarPublicationDeviceToken(session.deviceId)}"
            else -> ""
        }
    }

    // requireNotNull turns a key that is not this user's stored vault key into
    // IllegalArgumentException before any request is made.
    internal suspend fun readTeamCalendarFeeds(
        session: MorgaCloudSession,
        key: String,
        ids: List<String>?,
        selected: List<String>,
    ): List<TeamCalendarFeed> {
        val identity = morgaCloudIdentityChanges.value
        val initial = requireNotNull(
            vaultStateStore.load()?.takeIf { it.userId == session.userId && it.vaultKey == key }
        )
        // Fails if the signed-in account or the vault key changed while the feeds were being read.
        val guard: suspend () -> Unit = {
            val current = sessionStore.load()
            check(current?.userId == session.userId && morgaCloudIdentityChanges.value == identity) {
                "Das angemeldete MOrga-Konto hat sich ge\u00e4ndert."
            }
            val state = vaultStateStore.load()
            check(state?.userId == session.userId && state.vaultId == initial.vaultId && state.vaultKey == key) {
                "Der MOrga-Schl\u00fcssel wurde ge\u00e4ndert."
            }
        }
        guard()
        // Plans other than "plus" read the feeds directly. "plus" reads the retained feeds through
        // the owned inventory and always needs the original documents.
        if (session.accountPlan != "plus") {
            val feeds = service.readTeamCalendars(session, key, ids, selected)
            guard()
            // Feeds without an original source and without format-2 records need no hydration.
            if (feeds.none { feed -> feed.originalSource != null || feed.records.any { row -> row.formatVersion == 2 } }) {
                return feeds
            }
            // Hydration needs the original documents, which only an EncryptedCalendarEventStore
            // offers; otherwise IllegalStateException.
            val documents = (vaultCalendarEventStore() as? EncryptedCalendarEventStore)?.originalDocuments
                ?: error("Der vollst\u00e4ndige Kalenderspeicher fehlt.")
            return hydrateTeamCalendarFeeds(
                service,
                session,
                feeds,
                documents,
                calendarOriginalFormatsEnabled(),
                guard,
            )
        }
        val inventory = service.ownedInventory(session)
        guard()
        val documents = (vaultCalendarEventStore() as? EncryptedCalendarEventStore)?.originalDocuments
            ?: error("Der vollst\u00e4ndige Kalenderspeicher fehlt.")
        return readRetainedTeamCalendarFeeds(
            service,
            session,
            key,
            inventory,
            ids,
            selected,
            documents,
            calendarOriginalFormatsEnabled(),
            guard,
        )
    }
    suspend fun readTeamCalendars(
        ids: List<String>? = null,
        selected: List<String> = emptyList(),
    ): List<TeamCalendarFeed> = withTeamCalendarSession { session, key ->
        readTeamCalendarFeeds(session, key, ids, selected)
    }

    internal suspend fun calendarPublicationTarget(sourceId: String, deviceScoped: Boolean): CalendarPublicationTarget =
        withTeamCalendarSession { session, key -> findCalendarPublication(session, key, sourceId, deviceScoped) }

    // Revision 0 means nothing is published yet, so empty sharing is returned without a request.
    internal suspend fun calendarPublicationSharing(sourceId: String, deviceScoped: Boolean): TeamCalendarSharing =
        withTeamCalendarSession { session, key ->
            val publication = findCalendarPublication(session, key, sourceId, deviceScoped)
            if (publication.revision == 0L) TeamCalendarSharing(emptyList(), false) else service.teamCalendarSharing(session, key, publication.id)
        }

    // Drops feeds that are copies of this device's own calendar publications.
    // If the lookup fails, a warning is logged and the feeds are returned unfiltered.
    private suspend fun excludeLocalDeviceCopies(
        session: MorgaCloudSession,
        key: String,
        feeds: List<TeamCalendarFeed>
    ): List<TeamCalendarFeed> {
        // With no owned device publication there is nothing to filter, so neither the local
        // calendar ids nor the device list are loaded.
        if (feeds.none { it.role == "owner" && it.isDevicePublication() }) return feeds
        val localKeys = try {
            matchingDevicePublicationKeys(
                session = session,
                key = key,
                feeds = feeds,
                localIds = localDeviceCalendarIds()
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            defaultDiagnosticService().warning(
                "calendar.publication.origin_lookup_failed",
                e::class.simpleName.orEmpty()
            )
            return feeds
        }
        // Removes feeds whose id matches a publication derived from one of this device's calendar
        // ids.
        return feeds.filterNot { localKeys.containsKey(it.id) }
    }

    // loadEvents may take long, so the signed-in user is checked again before publishing. The
    // origin sent along comes from publicationSourceOrigin.
    suspend fun publishExistingCalendar(
        sourceId: String,
        name: String,
        deviceScoped: Boolean,
        separate: Boolean = false,
        loadEvents: suspend () -> List<CalendarEvent>,
    ): TeamCalendarSummary = withTeamCalendarSession { session, key ->
        val target = findCalendarPublication(session, key, sourceId, deviceScoped)
        val events = loadEvents()
        check(sessionStore.load()?.userId == session.userId) { "Das angemeldete MOrga-Konto hat sich geändert." }
        service.publishExistingCalendar(
            session,
            key,
            target,
            name,
            events,
            separate,
            publicationSourceOrigin(session, sourceId),
        )
    }

    internal suspend fun refreshCalendarPublication(
        accountId: String,
        source: TeamCalendarPublicationSource,
    ) {
        withTeamCalendarSession { session, key ->
            RefreshCalendarPublicationAction(accountId, this, source)(session, key)
        }
    }


    // --- Team calendars ---

    // The name lives in the calendar's protected metadata: the originals editor (or the hosted team
    // calendar) writes it anew.
    internal suspend fun renameOwnedTeamCalendar(expected: TeamCalendarFeed, name: String): TeamCalendarFeed =
        withTeamCalendarSession { session, key ->
            RenameOwnedTeamCalendarAction(expected, this, name)(session, key)
        }

    // The build's form of updatePublicationTimeBuffers (the one in MorgaCloudControllerOtherGenerationMembers.kt is of another API
    // generation): the owner's buffers of one event of a publication, written by PublicationTimeBufferWriter.
    internal suspend fun updatePublicationTimeBuffers(
        feed: TeamCalendarFeed,
        event: CalendarEvent,
        timeBuffers: CalendarEventTimeBuffers,
    ) = withTeamCalendarSession { session, key ->
        PublicationTimeBufferWriter(feed, event, timeBuffers, this)(session, key)
    }

    // Cloud calendar sync, owned inventory and team invitation files.
    internal suspend fun hostedDavResources(collectionId: String, epoch: Long): MorgaHostedDavResources =
        MorgaHostedDavResources(hostedDavHttp(requireUnlockedVault = true), collectionId, epoch)


    // Returns the number of downloaded plus uploaded records. It returns 0 without a session, on
    // the "free" or "plus" plans, or without a vault of this user; with requireUnlockedVault it
    // throws IllegalStateException instead. Local calendars are queued under cloudSessionMutex
    // after the account check, so a session replaced during the refresh queues nothing.
    suspend fun synchronizeCalendarEvents(
        eventStore: CalendarEventStore = defaultCalendarEventStore(),
        requireUnlockedVault: Boolean = false,
    ): Int {
        val initialSession = sessionStore.load()
            ?: if (requireUnlockedVault) error("Bitte zuerst bei MOrga anmelden.") else return 0
        if (initialSession.accountPlan == "free" || initialSession.accountPlan == "plus") {
            if (requireUnlockedVault) error("Diese MOrga-Cloud-Funktion benötigt den Abo-Zugriff.")
            return 0
        }
        val session = freshSession(initialSession)
        val vaultState = vaultStateStore.load()?.takeIf { it.userId == session.userId }
            ?: if (requireUnlockedVault) error("Bitte zuerst den MOrga-Tresor entsperren.") else return 0
        cloudSessionMutex.withLock {
            requireCurrentAccount(session)
            eventStore.queueLocalCalendarsForSync(session.userId)
        }
        val preferences = preferencesStore.load()
        val syncedDeviceSources = preferences.syncedDeviceCalendarIds.toSet()
        // Calendar records get no extra validation at this layer.
        val transport = collectionTransport(session, vaultState.vaultKey) { _, _ -> }
        val originalFormatsEnabled = calendarOriginalFormatsEnabled()
        // Encrypted stores additionally transfer the original calendar documents.
        val calendarTransport = if (eventStore is EncryptedCalendarEventStore) {
            // The download transport is wrapped inside the upload transport. Both re-check the
            // account through requireCurrentAccount and reuse the inventory annotations of the
            // base transport.
            CalendarOriginalUploadTransport(
                CalendarOriginalDownloadTransport(
                    transport,
                    service,
                    session,
                    vaultState.vaultKey,
                    eventStore.originalDocuments,
                    originalFormatsEnabled,
                ) { requireCurrentAccount(session) },
                service,
                session,
                vaultState.vaultKey,
                eventStore,
                originalFormatsEnabled,
            ) { requireCurrentAccount(session) }.withInventoryAnnotations(transport as CollectionInventoryAnnotations)
        } else {
            transport
        }
        return eventStore.synchronizeCloud(
            userId = session.userId,
            transport = calendarTransport,
            syncedDeviceSources = syncedDeviceSources,
            ensureDefaultCalendar = true,
        ).let { result -> result.downloaded + result.uploaded }
    }

    // Prepares the owned inventory under the cloud mutex. It checks the session and vault state,
    // finishes any pending submission, loads the remote records and team calendars, and commits
    // the result.
    suspend fun prepareOwnedInventory(
        eventStore: CalendarEventStore,
        repository: AddressBookRepository,
    ): MorgaOwnedInventoryReceipt = cloudOwnedInventoryMutex.withLock {
        val session = loadFreshSession() ?: throw CloudSignInRequired()
        require(repository.scope == session.userId)
        val state = vaultStateStore.load()?.takeIf { it.userId == session.userId }
            ?: throw IllegalStateException("Bitte zuerst den MOrga-Tresor entsperren.")
        val operations = inventoryOperations()
        // A submission stored by an earlier run is finished first and its receipt returned. Only a
        // failure marked definitelyRejected lets a new plan replace it; any other failure
        // propagates.
        operations.load(session.userId)?.let { pending ->
            try {
                return@withLock prepareOwnedInventoryCommit(session, operations, pending)
            } catch (error: MorgaOwnedInventoryFailure) {
                if (!error.definitelyRejected) throw error
            }
        }
        requireCurrentAccount(session)
        val inventory = service.ownedInventory(session)
        // True when a required team calendar has no live "morga" collection yet.
        val hasRequiredTeamCalendars = inventory.requiredTeamCalendars.any { requiredTeamCalendarId ->
            inventory.collections.none { collection ->
                collection.teamCalendarId == requiredTeamCalendarId &&
                    collection.origin == "morga" &&
                    !collection.deleted
            }
        }
        // When the inventory format is 1, its inventoryRevision equals recordRevision and a
        // required team calendar still lacks its collection, a "teams" submission with empty lists
        // is sent instead of a full plan. Example: revisions 7 and 7 with team T missing give a
        // repair at revision 7.
        val serverCurrent = inventory.version == 1 &&
            inventory.inventoryRevision != null &&
            inventory.inventoryRevision == inventory.recordRevision &&
            hasRequiredTeamCalendars
        if (serverCurrent) {
            val repair = MorgaOwnedInventorySubmission(
                inventory.recordRevision,
                inventory.generation,
                newCalendarRecordId(),
                emptyList(),
                emptyList(),
                "teams",
            )
            return@withLock prepareOwnedInventoryCommit(session, operations, repair)
        }
        // The account is checked before and after each page download, so records fetched for a
        // replaced session never reach the planner.
        val records = collectOwnedInventoryRecords(inventory.recordRevision) { revision ->
            requireCurrentAccount(session)
            service.downloadSyncRecords(session, revision).also {
                requireCurrentAccount(session)
            }
        }
        val legacyTransport = collectionTransport(session, state.vaultKey, validate = ::checkWireRecord)
        val originalTransport = (eventStore as? EncryptedCalendarEventStore)?.let { originalStore ->
            CalendarOriginalDownloadTransport(legacyTransport, service, session, state.vaultKey, originalStore.originalDocuments, true) {
                requireCurrentAccount(session)
            }
        }
        // Only these types are decoded; deleted records and other types keep an empty payload.
        // Format-2 calendar records need the original-document transport, which exists only for an
        // EncryptedCalendarEventStore. Without it, require stops the inventory with
        // IllegalArgumentException.
        val decodable = setOf(
            "contact.addressbook",
            "contact.card",
            "contact.carddav-origin",
            "calendar.source",
            "calendar.event",
        )
        val decodedRecords = records.map { record ->
            val payload = if (record.deleted || record.type !in decodable) {
                ""
            } else {
                val transport = if (
                    (record.type == "calendar.source" || record.type == "calendar.event") &&
                    record.formatVersion == 2
                ) originalTransport else legacyTransport
                require(transport != null) { "Die Inventur benötigt den vorhandenen Kalenderoriginalspeicher." }
                transport.validateRecord(record)
                transport.decode(record).also { payload ->
                    if (record.type == "contact.addressbook" ||
                        record.type == "contact.card" ||
                        record.type == "contact.carddav-origin"
                    ) {
                        repository.validateRemote(record, payload)
                    }
                    requireCurrentAccount(session)
                }
            }
            MorgaDecodedInventoryRecord(record, payload)
        }
        // All format-2 calendar sources and events are checked together as one cohort by the
        // original store before planning.
        val remoteOriginalSources = decodedRecords
            .filter { it.wire.type == "calendar.source" && !it.wire.deleted && it.wire.formatVersion == 2 }
            .map { CalendarOriginalSourcePayload.decode(it.wire.id, it.payload, it.wire.revision) }
        val remoteOriginalEvents = decodedRecords
            .filter { it.wire.type == "calendar.event" && !it.wire.deleted && it.wire.formatVersion == 2 }
            .map { CalendarEventStoreCodec.decodeRecord(it.payload, it.wire.revision, false) }
        if (remoteOriginalSources.isNotEmpty() || remoteOriginalEvents.isNotEmpty()) {
            val store = (eventStore as? EncryptedCalendarEventStore)?.originalDocuments
                ?: throw IllegalStateException("Der Kalenderoriginalspeicher fehlt.")
            store.validateSourceCohort(remoteOriginalSources, remoteOriginalEvents)
        }
        // Only address books with a source are passed to the planner, by id.
        val books = repository.books()
            .filter { it.source != null }
            .mapTo(linkedSetOf()) { it.id }
        // Owned calendars of kind "team" become collections. An inventory collection that already
        // holds the team keeps its id; otherwise, including when several collections match, the
        // team's calendar id is used.
        val teamCollections = if (inventory.requiredTeamCalendars.isEmpty()) {
            emptyList()
        } else {
            service.listOwnedTeamCalendars(session, state.vaultKey).filter { it.kind == "team" }.map { team ->
                val baseId = inventory.collections.singleOrNull { it.teamCalendarId == team.calendarId }?.id ?: team.calendarId
                MorgaOwnedCollection(
                    id = baseId,
                    kind = "calendar",
                    origin = "morga",
                    teamCalendarId = team.calendarId,
                )
            }
        }
        requireCurrentAccount(session)
        val plan = planOwnedInventory(inventory, decodedRecords, books, teamCollections, newCalendarRecordId())
        return@withLock prepareOwnedInventoryCommit(session, operations, plan)
    }

    // Checks a downloaded inventory record the way the planner reads it: a format-1 calendar
    // source must be a calendar definition, an event must decode under its own id.
    private fun checkWireRecord(record: MorgaSyncRecord, payload: String) {
        when (record.type) {
            "calendar.source" -> if (record.formatVersion == 1) MorgaCalendarDefinition.decode(record.id, payload, record.revision)
            "calendar.event" -> require(CalendarEventStoreCodec.decodeRecord(payload, record.revision, false).recordId == record.id)
        }
    }


    // Returns the event unchanged when original formats are off and no attachment of the event or
    // its overrides refers to a team file.
    internal suspend fun loadTeamCalendarInvitationFiles(calendarId: String, event: CalendarEvent): CalendarEvent {
        val hasTeamFiles = (listOf(event) + event.teamOccurrenceOverrides).any { item -> item.attachments.any { it.teamFile != null } }
        if (!calendarOriginalFormatsEnabled() && !hasTeamFiles) return event
        return withTeamCalendarSession { session, key ->
            if (calendarOriginalFormatsEnabled()) {
                // Only a writable calendar with an original source takes the exact path. Otherwise
                // TeamCalendarAttachmentSync hydrates the attachments.
                val calendar = readTeamCalendarFeeds(session, key, listOf(calendarId), listOf(calendarId)).singleOrNull { it.id == calendarId && it.canWrite }
                if (calendar?.originalSource != null) {
                    val seriesId = event.teamSeriesRecordId ?: event.resourceId
                    val calendarEvents = calendar.records.map { calendar.detailEvent(it) }
                    val members = calendarEvents.filter { (it.teamSeriesRecordId ?: it.resourceId) == seriesId }
                    // The member is searched within the series, keyed by teamSeriesRecordId or
                    // else resourceId. A master needs the same resourceId and no recurrence id; an
                    // occurrence needs a recurrence id matching under both time zones. No match,
                    // or several, raise CalendarGridConflict.
                    val checked = members.singleOrNull {
                        if (event.recurrenceId.isNullOrBlank()) {
                            it.resourceId == event.resourceId && it.recurrenceId.isNullOrBlank()
                        } else {
                            !it.recurrenceId.isNullOrBlank() && calendarRecurrenceMatches(it.recurrenceId.orEmpty(), it.timeZoneId, event.recurrenceId.orEmpty(), event.timeZoneId)
                        }
                    } ?: throw CalendarGridConflict()
                    // The uid is taken from the stored member so that a differing uid alone does
                    // not count as a change, and so is its zone where it is the event's under another
                    // name (the original writes a zone fixed at UTC, e.g. "Etc/UTC", as UTC). Every
                    // other projected field must match.
                    val zone = checked.timeZoneId.takeIf { davCalendarNativeValueEquivalent("eventTimezone", it, event.timeZoneId) } ?: event.timeZoneId
                    check(checked.originalProjection() == event.copy(uid = checked.uid, timeZoneId = zone).originalProjection()) { "Der Teamtermin wurde vor dem Einladungsversand geändert." }
                    val exactInvitation = checked.forTeamInvitation()
                    // Only a master carries the series' other members as overrides; an occurrence
                    // carries none.
                    val overrides = if (checked.recurrenceId.isNullOrBlank()) members.filterNot { it.resourceId == checked.resourceId } else emptyList()
                    return@withTeamCalendarSession exactInvitation.copy(teamOccurrenceOverrides = overrides)
                }
            }
            TeamCalendarAttachmentSync(service, session, calendarId).hydrate(event)
        }
    }

    // The submission goes through submitOwnedInventoryDurably with the operation store.
    // prepareOwnedInventory later loads an unfinished submission for this user from that store.
    private suspend fun prepareOwnedInventoryCommit(
        session: MorgaCloudSession,
        operations: MorgaOwnedInventoryOperationStore,
        operation: MorgaOwnedInventorySubmission,
    ): MorgaOwnedInventoryReceipt =
        submitOwnedInventoryDurably(session.userId, operation, operations) { submission ->
            commitOwnedInventory(session, submission)
        }



    // Unlocks a hosted DAV collection with the password of its key.
    internal suspend fun unlockHostedDavCollection(collectionId: String, epoch: Long, password: String) {
        cloudHostedDavSyncMutex.withLock {
            val (session, guard) = hostedDavBinding(false)
            // The vault state seen here is compared at the end; any change in between aborts
            // without saving.
            val previous = vaultStateStore.load()
            val inventory = service.ownedInventory(session)
            guard()
            // single throws unless exactly one collection matches both the id and the key epoch.
            val target = inventory.collections.single { it.id == collectionId && it.keyEpoch == epoch }
            require(target.isHostedDavAvailable(session.accountPlan)) {
                "Dieser DAV-Bestand ist im aktuellen Tarif nicht verfügbar."
            }
            if (target.kind == "calendar" && !calendarOriginalFormatsEnabled()) {
                error("Der Kalender-DAV-Abgleich benötigt das vollständige Kalenderformat.")
            }
            val http = MorgaHostedDavHttp(service, session, guard)
            val client = MorgaHostedDavClient(http)
            val header = client.unlockHeader(collectionId, epoch, target.teamCalendarId != null)
            // A wrong password surfaces as a plain argument error; cancellation passes through.
            val key = try {
                service.unwrapVaultPasswordKey(header.wrappings, password)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                throw IllegalArgumentException("Das Kennwort konnte den DAV-Schlüssel nicht entsperren.")
            }
            guard()
            // A team collection proves the key by reading the team's root record with it. Format 2
            // and above read the originals; format 1 decodes the metadata.
            if (target.teamCalendarId != null) {
                require(target.kind == "calendar")
                val transport = MorgaHostedDavTeamTransport(service, session, key, collectionId, epoch, target.teamCalendarId, guard)
                val snapshot = transport.read()
                val root = snapshot.records.single { it.id == target.teamCalendarId && !it.deleted }
                if (root.formatVersion >= 2) {
                    val store = vaultCalendarEventStore() as? EncryptedCalendarEventStore
                    val documents = store?.originalDocuments
                        ?: error("Der vollständige Kalenderspeicher fehlt.")
                    TeamCalendarOriginals(transport.files(snapshot.keyEpoch), session, target.teamCalendarId, documents, guard)
                        .readOriginals(snapshot as TeamCalendarOriginalSnapshot)
                } else {
                    require(root.formatVersion == 1)
                    service.decodeTeamCalendarMetadata(requireNotNull(root.details))
                }
            } else {
                val expectedType = if (target.kind == "calendar") "calendar.source" else "contact.addressbook"
                require(target.kind in setOf("calendar", "addressbook"))
                val resources = MorgaHostedDavResources(http, collectionId, epoch)
                // Pages are requested against the sync revision of the first page. More than
                // 100000 records in total raise IllegalArgumentException.
                var after = 0L
                var revision: Long? = null
                var count = 0
                var proof: MorgaSyncRecord?
                // Page through the private records until the collection's own record shows up.
                do {
                    val page = resources.records(after, expectedSyncRevision = revision)
                    revision = page.syncRevision
                    count += page.records.size
                    require(count <= 100000)
                    proof = page.records.singleOrNull { it.type == expectedType && it.id == collectionId }
                    after = page.nextAfter
                } while (proof == null && page.hasMore)
                val record = requireNotNull(proof) { "Die verschlüsselte Fassung des ausgewählten Bestands fehlt." }
                val cipher = requireNotNull(record.cipher)
                // The record must be live, encrypted for this collection id, and in the format it
                // declares.
                require(!record.deleted && cipher.vaultId == collectionId && cipher.formatVersion == record.formatVersion)
                // Decoding proves the key. Format-2 calendar sources go through
                // openCalendarSource; format 1 goes through openVaultWithKey, then must decode as
                // a calendar definition or as an address book whose first field is "book-v1".
                if (record.formatVersion == 2 && expectedType == "calendar.source") {
                    CalendarOriginalSourcePayload.decode(
                        collectionId,
                        service.openCalendarSource(collectionId, cipher, key),
                        record.revision
                    )
                } else {
                    require(record.formatVersion == 1)
                    val payload = service.openVaultWithKey(
                        MorgaRemoteVault(cipher, record.revision, "", emptyList()),
                        key
                    ).plaintext
                    if (expectedType == "calendar.source") {
                        MorgaCalendarDefinition.decode(collectionId, payload, record.revision)
                    } else {
                        require(AddressBookRepository.bookFields(payload).first() == "book-v1")
                    }
                }
            }
            // Under cloudSessionMutex the guard runs again, and the vault state must be exactly as
            // at the start. An existing state of this user must hold this vault id and key. With
            // none, a key-only state with revision 0 and an empty hash is saved, which hosted DAV
            // accepts and synchronizeVault refuses.
            cloudSessionMutex.withLock {
                guard()
                check(vaultStateStore.load() == previous) { "Der lokale Schlüsselzustand wurde inzwischen geändert." }
                val same = previous?.takeIf { it.userId == session.userId }
                check(same == null || (same.vaultId == header.vaultId && same.vaultKey == key)) {
                    "Der vorhandene Schlüssel benötigt zuerst seine normale Wiederherstellung."
                }
                if (same == null) {
                    vaultStateStore.save(MorgaVaultState(session.userId, header.vaultId, key, 0L, ""))
                }
            }
        }
    }

    // Hosted DAV engines, their conflicts and the team-original writes.
    // Hosted DAV operations: building the resource client, syncing contacts and calendars, and resolving
    // contact conflicts. Sync and conflict resolution run under the shared hosted DAV sync mutex.
    internal suspend fun synchronizeHostedDavContacts(collectionId: String, epoch: Long): MorgaDavContactSyncResult =
        cloudHostedDavSyncMutex.withLock { hostedDavEngines().contacts(collectionId, epoch).synchronize() }

    // Each call builds the engines anew through hostedDavEngines, so the owned inventory is loaded
    // again for every resolution.
    internal suspend fun resolveHostedDavContactConflict(
        reviewed: MorgaDavContactConflict,
        choice: MorgaDavConflictResolution,
    ): MorgaDavContactSyncResult = cloudHostedDavSyncMutex.withLock {
        hostedDavEngines().contacts(reviewed.collectionId, reviewed.epoch).resolve(reviewed, choice)
    }

    internal suspend fun synchronizeHostedDavCalendars(collectionId: String, epoch: Long): MorgaDavCalendarSyncResult =
        cloudHostedDavSyncMutex.withLock { hostedDavEngines().calendars(collectionId, epoch).synchronize() }

    // Each operation below runs under the shared hosted DAV sync lock.
    internal suspend fun discardMovedLocalContact(reviewed: MorgaDavContactConflict) {
        cloudHostedDavSyncMutex.withLock {
            hostedDavEngines().contacts(reviewed.collectionId, reviewed.epoch)
                .discardMovedLocal(reviewed)
        }
    }

    internal suspend fun discardMovedLocalCalendar(reviewed: MorgaDavCalendarConflict) {
        cloudHostedDavSyncMutex.withLock {
            hostedDavEngines().calendars(reviewed.collectionId, reviewed.epoch)
                .discardMovedLocal(reviewed)
        }
    }

    internal suspend fun copyMovedHostedDavContact(
        reviewed: MorgaDavContactConflict,
        source: MorgaDavCopySource,
    ): MorgaDavCopyResult {
        return cloudHostedDavSyncMutex.withLock {
            hostedDavEngines().contacts(reviewed.collectionId, reviewed.epoch)
                .copyMoved(reviewed, source)
        }
    }

    internal suspend fun copyMovedHostedDavCalendar(
        reviewed: MorgaDavCalendarConflict,
        source: MorgaDavCopySource,
    ): MorgaDavCopyResult {
        return cloudHostedDavSyncMutex.withLock {
            hostedDavEngines().calendars(reviewed.collectionId, reviewed.epoch)
                .copyMoved(reviewed, source)
        }
    }

    // Checks ownership and calendar state before it selects the collection through the hosted DAV client.
    internal suspend fun selectHostedDavCollection(reviewed: MorgaOwnedCollection, selected: Boolean, name: String): MorgaDavSelection {
        // The binding requires an unlocked vault, and its guard, requireFresh, protects every
        // request of the client built at the end. Only live Morga collections may be selected.
        val (activeSession, requireFresh) = hostedDavBinding(true)
        require(reviewed.origin == "morga" && !reviewed.deleted)
        if (reviewed.kind == "calendar") {
            check(calendarOriginalFormatsEnabled()) { "Der Kalender-DAV-Abgleich benötigt die Freigabe des vollständigen Kalenderformats." }
            // Selecting an own calendar first prepares its file metadata, guarded so a changed
            // vault key stops it. Selecting a team calendar requires a verified, owned feed of
            // kind "team". Deselecting skips both.
            if (selected && reviewed.teamCalendarId == null) {
                val dataEnvelope = vaultStateStore.load()?.takeIf { it.userId == activeSession.userId } ?: throw IllegalArgumentException("Required value was null.")
                // Keeps the binding fresh and makes sure the loaded vault key is still the stored one.
                val keyGuard: suspend () -> Unit = {
                    requireFresh()
                    check(vaultStateStore.load()?.vaultKey == dataEnvelope.vaultKey)
                }
                val metadataStore = vaultCalendarEventStore() as? EncryptedCalendarEventStore ?: throw IllegalStateException("Der vollständige Kalenderspeicher fehlt.")
                prepareCalendarFileMetadata(service, activeSession, dataEnvelope.vaultKey, metadataStore, reviewed.id, keyGuard)
            } else if (selected && reviewed.teamCalendarId != null) {
                val dataEnvelope = vaultStateStore.load()?.takeIf { it.userId == activeSession.userId } ?: throw IllegalArgumentException("Required value was null.")
                val teamFeed = readTeamCalendarFeeds(
                    activeSession, dataEnvelope.vaultKey,
                    listOf(reviewed.teamCalendarId), emptyList(),
                ).single()
                require(
                    teamFeed.id == reviewed.teamCalendarId && teamFeed.role == "owner" &&
                        !teamFeed.unverified && teamFeed.kind == "team"
                )
            }
        }
        return MorgaHostedDavClient(
            MorgaHostedDavHttp(service, activeSession, requireFresh),
        ).select(reviewed.id, reviewed.revision, selected, name)
    }

    /** Synchronisiert die ausgewählten gehosteten DAV-Sammlungen und veröffentlicht den Status. */
    internal suspend fun synchronizeHostedDavSelected(): MorgaHostedDavStatus? {
        // Returns null, touching nothing, when original formats are off or no session is stored.
        if (!calendarOriginalFormatsEnabled()) return null
        val selectedSession = sessionStore.load() ?: return null
        // With Plus access, every selected collection is synced under cloudHostedDavSyncMutex, but
        // only when the vault is unlocked for hosted DAV; otherwise null.
        if (accountAccessIncludesPlus(selectedSession.accountPlan)) {
            if (!isHostedDavUnlocked(selectedSession)) return null
            return cloudHostedDavSyncMutex.withLock {
                val identity = morgaCloudIdentityChanges.value
                val engines = hostedDavEngines()
                // Conflicts from the last published status are reused only when it belongs to the
                // same user and identity counter.
                val previous = morgaHostedDavStatus.value?.takeIf {
                    it.userId == engines.userId && it.identity == identity
                }
                var mutated = false
                val contacts = mutableListOf<MorgaDavContactConflict>()
                val calendars = mutableListOf<MorgaDavCalendarConflict>()
                val teams = mutableListOf<MorgaDavTeamConflict>()
                val failures = mutableSetOf<String>()
                for (collection in engines.selectedCollections) {
                    // A failing collection is marked failed and keeps its earlier conflicts, after
                    // requireCurrent confirms the engines still fit the current sign-in.
                    // Cancellation passes through; the remaining collections continue.
                    try {
                        when (collection.kind) {
                            "addressbook" -> {
                                val result = engines.contacts(
                                    collection.id,
                                    collection.keyEpoch,
                                ).synchronize()
                                contacts.addAll(result.conflicts)
                                mutated = mutated || result.published > 0 || result.received > 0
                            }

                            "calendar" -> {
                                if (collection.teamCalendarId != null) {
                                    val result = engines.teamCalendars(
                                        collection.id,
                                        collection.keyEpoch,
                                    ).synchronize()
                                    teams.addAll(result.conflicts)
                                    mutated = mutated || result.published > 0 || result.received > 0
                                } else {
                                    val result = engines.calendars(
                                        collection.id,
                                        collection.keyEpoch,
                                    ).synchronize()
                                    calendars.addAll(result.conflicts)
                                    mutated = mutated || result.published > 0 || result.received > 0
                                    // Pending private changes mark a calendar collection as failed
                                    // even though its sync returned.
                                    if (result.privateChangesPending) failures += collection.id
                                }
                            }

                            else -> error("Unbekannte DAV-Sammlung.")
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        engines.requireCurrent()
                        failures += collection.id
                        contacts += previous?.contacts.orEmpty().filter {
                            it.collectionId == collection.id
                        }
                        calendars += previous?.calendars.orEmpty().filter {
                            it.collectionId == collection.id
                        }
                        teams += previous?.teams.orEmpty().filter {
                            it.collectionId == collection.id
                        }
                    }
                }
                // After any change, calendar collections that did not fail have their conflicts
                // rebuilt by reviewConflicts, replacing the conflicts the sync collected.
                if (mutated) {
                    calendars.map { it.collectionId }.distinct().filterNot(failures::contains)
                        .forEach { collectionId ->
                            try {
                                val collection = engines.selectedCollections.single {
                                    it.id == collectionId
                                }
                                val fresh = engines.calendars(
                                    collectionId,
                                    collection.keyEpoch,
                                ).reviewConflicts()
                                calendars.removeAll { it.collectionId == collectionId }
                                calendars += fresh
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                engines.requireCurrent()
                                failures += collectionId
                            }
                        }
                }
                engines.requireCurrent()
                check(identity == morgaCloudIdentityChanges.value)
                // Team collections get the same rebuild, after the identity has been checked once
                // more.
                if (mutated) {
                    teams.map { it.collectionId }.distinct().filterNot(failures::contains)
                        .forEach { collectionId ->
                            try {
                                val collection = engines.selectedCollections.single {
                                    it.id == collectionId
                                }
                                val fresh = engines.teamCalendars(
                                    collectionId,
                                    collection.keyEpoch,
                                ).reviewConflicts()
                                teams.removeAll { it.collectionId == collectionId }
                                teams += fresh
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                engines.requireCurrent()
                                failures += collectionId
                            }
                        }
                }
                // Collections reported by recoverUnavailableOperations join the failures. The
                // identity is checked again before the status is published.
                failures += engines.recoverUnavailableOperations()
                engines.requireCurrent()
                check(identity == morgaCloudIdentityChanges.value)
                MorgaHostedDavStatus(
                    userId = engines.userId,
                    identity = identity,
                    contacts = contacts,
                    calendars = calendars,
                    failedCollections = failures,
                    teams = teams,
                ).also { morgaHostedDavStatus.value = it }
            }
        }
        // Without Plus access, only leftover DAV operations are retired, with an empty selection
        // set, and a status without conflicts is published. The plan is checked again on the fresh
        // session, so a plan that gained Plus access during the refresh returns null.
        return cloudHostedDavSyncMutex.withLock {
            val identity = morgaCloudIdentityChanges.value
            val (session, requireCurrentSession) = hostedDavBinding(requireUnlockedVault = false)
            if (accountAccessIncludesPlus(session.accountPlan)) {
                return@withLock null
            }
            val userId = session.userId
            val store = davOperations()
            val http = MorgaHostedDavHttp(service, session, requireCurrentSession)
            val failures = retireUnavailableHostedDavOperations(
                userId,
                store,
                emptySet(),
                http,
                requireCurrentSession,
            )
            requireCurrentSession()
            check(identity == morgaCloudIdentityChanges.value)
            MorgaHostedDavStatus(
                userId = session.userId,
                identity = identity,
                contacts = emptyList(),
                calendars = emptyList(),
                failedCollections = failures,
                teams = emptyList(),
            ).also { morgaHostedDavStatus.value = it }
        }
    }

    // Binds with requireUnlockedVault and takes this user's vault key; the inventory must be
    // format 1. The address book repository is passed as a factory, so it is created only when
    // needed.
    private suspend fun hostedDavEngines(): MorgaHostedDavEngines {
        val (session, actorGuard) = hostedDavBinding(true)
        val key = requireNotNull(
            vaultStateStore.load()?.takeIf { it.userId == session.userId },
        ).vaultKey
        // Also requires that the vault is still unlocked with the same key.
        val guard = HostedDavEnginesGuard(actorGuard, this, key)
        val inventory = service.ownedInventory(session)
        guard()
        require(inventory.version == 1)
        return MorgaHostedDavEngines(
            session,
            key,
            service,
            inventory,
            davOperations(),
            { vaultAddressBookRepository(session.userId) },
            vaultCalendarEventStore,
            calendarOriginalFormatsEnabled,
            // Local commits run under the session lock between two checks of the binding.
            HostedDavEngineRunner(guard),
            guard,
        )
    }



    internal suspend fun applyTeamCalendarReply(
        target: TeamInvitationTarget,
        organizer: String,
        signal: CalendarMailSignal,
    ): Boolean = withTeamCalendarSession { session, key ->
        applyTeamCalendarReply(session, key, signal, target, organizer)
    }

    // A drag, resize or delete of a team event in the grid (MorgaCloudControllerCommitTeamCalendarGridEdit.kt).
    internal suspend fun commitTeamCalendarGridEdit(
        expected: CalendarEvent,
        proposal: CalendarEvent?,
        sendUpdate: Boolean = false,
    ): TeamCalendarGridCommit = withTeamCalendarSession { session, keyValue ->
        commitTeamCalendarGridEdit(session, keyValue, expected, proposal, sendUpdate)
    }

    // Returns the revision of the written original; confirmCreateOnFailure is passed on as
    // confirmCreate.
    suspend fun writeTeamCalendarEvent(
        calendarId: String,
        recordId: String,
        revision: Long,
        event: CalendarEvent?,
        confirmCreateOnFailure: Boolean = false,
        occurrence: CalendarEvent? = null,
    ): Long = withTeamCalendarSession { session, key ->
        writeTeamOriginal(
            session,
            key,
            calendarId,
            recordId,
            revision,
            event,
            occurrence,
            confirmCreate = confirmCreateOnFailure,
        ).revision
    }

    // Both the local editor path and the hosted path receive the same edit arguments;
    // withTeamOriginalActor picks one by plan.
    internal suspend fun writeTeamOriginal(
        session: MorgaCloudSession,
        key: String,
        calendarId: String,
        id: String,
        revision: Long,
        event: CalendarEvent?,
        occurrence: CalendarEvent? = null,
        participant: String? = null,
        confirmCreate: Boolean = false,
    ): TeamCalendarOriginalEditResult = withTeamOriginalActor(
        session,
        key,
        calendarId,
        { actor -> actor.writeTeamOriginalEdit(id, revision, event, occurrence, participant, confirmCreate) },
        { actor -> actor.writeTeamOriginalHostedEdit(id, revision, event, occurrence, participant, confirmCreate) },
    )

    // Resolves or discards hosted DAV conflicts for calendars, teams and contacts while holding the shared sync mutex.
 internal suspend fun resolveHostedDavCalendarConflict(reviewed: MorgaDavCalendarConflict, choice: MorgaDavConflictResolution) : MorgaDavCalendarSyncResult =
  cloudHostedDavSyncMutex.withLock {
   hostedDavEngines().calendars(reviewed.collectionId, reviewed.epoch).resolve(reviewed, choice)
  }

 internal suspend fun resolveHostedDavTeamConflict(reviewed: MorgaDavTeamConflict, choice: MorgaDavConflictResolution) : MorgaDavTeamSyncResult =
  cloudHostedDavSyncMutex.withLock {
   hostedDavEngines().teamCalendars(reviewed.collectionId, reviewed.epoch).resolve(reviewed, choice)
  }

 internal suspend fun discardMovedHostedDavContact(reviewed: MorgaDavContactConflict) : MorgaDavContactSyncResult =
  cloudHostedDavSyncMutex.withLock {
   hostedDavEngines().contacts(reviewed.collectionId, reviewed.epoch).discardMovedDav(reviewed)
  }

 internal suspend fun discardMovedHostedDavCalendar(reviewed: MorgaDavCalendarConflict) : MorgaDavCalendarSyncResult =
  cloudHostedDavSyncMutex.withLock {
   hostedDavEngines().calendars(reviewed.collectionId, reviewed.epoch).discardMovedDav(reviewed)
  }


    // Runs [normal] on the vault's original documents, or [hosted] on the selected hosted team
    // calendar for plus accounts; the session and vault identity are re-checked around each step.
    internal suspend fun <T> withTeamOriginalActor(
        session: MorgaCloudSession,
        key: String,
        calendarId: String,
        normal: suspend (TeamCalendarOriginalEditor) -> T,
        hosted: suspend (MorgaHostedDavTeamCalendars) -> T,
    ): T {
        // Requires enabled original formats and a vault state of this user holding key, else
        // IllegalStateException or IllegalArgumentException. The guard re-checks the flag, the
        // identity counter, the stored user, and the vault id and key. It runs before the work,
        // and again after it on the hosted path.
        check(calendarOriginalFormatsEnabled())
        val identityGeneration = morgaCloudIdentityChanges.value
        val state = requireNotNull(vaultStateStore.load()?.takeIf {
            it.userId == session.userId && it.vaultKey == key
        })
        val guard: suspend () -> Unit = {
            check(calendarOriginalFormatsEnabled()
                && morgaCloudIdentityChanges.value == identityGeneration
                && sessionStore.load()?.userId == session.userId)
            val current = vaultStateStore.load()
            check(current != null && current.userId == session.userId
                && current.vaultId == state.vaultId && current.vaultKey == key)
        }
        guard()
        // Plans other than "plus" edit the originals in the local encrypted store, and the guard
        // is handed to the editor.
        if (session.accountPlan != "plus") {
            val store = vaultCalendarEventStore() as? EncryptedCalendarEventStore
                ?: error("Der vollständige Kalenderspeicher fehlt.")
            val documents = store.originalDocuments ?: error("Der vollständige Kalenderspeicher fehlt.")
            return normal(normalTeamOriginalEditor(
                service, session, key, calendarId, documents, guard,
            ))
        }
        return cloudHostedDavSyncMutex.withLock {
            val engines = hostedDavEngines()
            guard()
            // Exactly one selected, retained calendar collection must hold this team calendar;
            // otherwise single throws.
            val calendar = engines.selectedCollections.single {
                it.teamCalendarId == calendarId && it.retained && it.kind == "calendar"
            }
            val calendars = engines.teamCalendars(calendar.id, calendar.keyEpoch)
            val result = hosted(calendars)
            guard()
            result
        }
    }


}

/**
 * Wires the platform defaults. Every other constructor parameter keeps its default, such as the
 * epoch-millis clock and the encrypted operation stores.
 */
fun defaultMorgaCloudController(): MorgaCloudController = MorgaCloudController(
    defaultMorgaCloudService(),
    defaultMorgaCloudSessionStore(),
    defaultAccountStore(),
    defaultPreferencesStore(),
    EncryptedMorgaVaultStateStore(platformSecureTextStorage()),
    localDeviceCalendarIds = calendarSelectionIdsProvider(),
    vaultCalendarEventStore = defaultCalendarEventStoreProvider(),
)
