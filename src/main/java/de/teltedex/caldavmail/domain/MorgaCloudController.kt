package de.teltedex.caldavmail.domain

import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock

@Suppress("TooManyFunctions")
class MorgaCloudController(
    val service: MorgaCloudService,
    internal val sessionStore: MorgaCloudSessionStore,
    private val accountStore: AccountStore,
    private val preferencesStore: PreferencesStore,
    internal val vaultStateStore: MorgaVaultStateStore,
    private val now: () -> Long = { Clock.System.now().toEpochMilliseconds() },
    private val vaultAddressBookRepository: (String) -> AddressBookRepository = {
        defaultAddressBookRepository(it)
    },
    private val localDeviceCalendarIds: suspend () -> Set<String> = { emptySet() },
    private val inventoryOperations: () -> MorgaOwnedInventoryOperationStore = {
        EncryptedMorgaOwnedInventoryOperationStore(platformSecureTextStorage())
    },
    private val davOperations: () -> MorgaDavOperationStore = {
        EncryptedMorgaDavOperationStore(platformSecureTextStorage())
    },
    internal val calendarOriginalFormatsEnabled: () -> Boolean = { calendarOriginalsEnabled },
) {
    suspend fun login(email: String, password: String): MorgaCloudSession =
        cloudSessionMutex.withLock {
            val previous = sessionStore.load()
            // The previous session's device id is passed on so the device keeps its id across
            // logins; it is null on a first login.
            val session = service.login(email, password, previous?.deviceId)
            sessionStore.save(session)
            morgaHostedDavStatus.value = null
            // The counter rises on every login, even by the same user again.
            morgaCloudIdentityChanges.update { it + 1L }
            session
        }

    suspend fun loadFreshSession(): MorgaCloudSession? {
        val session = sessionStore.load() ?: return null
        return freshSession(session)
    }

    internal suspend fun isHostedDavUnlocked(session: MorgaCloudSession): Boolean {
        // An empty plan skips this check, so only a non-empty plan without Plus access returns
        // false here.
        if (session.accountPlan.isNotEmpty() && !accountAccessIncludesPlus(session.accountPlan)) {
            return false
        }
        val vault = vaultStateStore.load() ?: return false
        // A stored vault unlocks only when it belongs to this session's user and holds a non-blank
        // key.
        return vault.userId == session.userId && vault.vaultKey.isNotBlank()
    }

    /** Owned DAV inventory on the hosted server; the binding's guard runs once the inventory is loaded. */
    internal suspend fun hostedDavInventory(): MorgaOwnedInventory {
        // A locked vault is accepted here.
        val (session, guard) = hostedDavBinding(requireUnlockedVault = false)
        val inventory = service.ownedInventory(session)
        // If the guard throws, the loaded inventory is discarded rather than returned.
        guard()
        return inventory
    }

    private suspend fun hostedDavHttp(requireUnlockedVault: Boolean): MorgaHostedDavHttp {
        val (session, guard) = hostedDavBinding(requireUnlockedVault)
        return MorgaHostedDavHttp(service, session, guard)
    }

    private suspend fun hostedDavBinding(
        requireUnlockedVault: Boolean,
    ): Pair<MorgaCloudSession, suspend () -> Unit> {
        // Identity is captured before the session loads, so a change during the load makes the
        // guard fail.
        val identity = morgaCloudIdentityChanges.value
        val session = checkNotNull(loadFreshSession()) { "Bitte zuerst bei MOrga anmelden." }
        // Fails once the signed-in identity or session changed since binding.
        val guard: suspend () -> Unit = {
            check(morgaCloudIdentityChanges.value == identity)
            check(sessionStore.load()?.userId == session.userId)
            if (requireUnlockedVault) {
                check(
                    vaultStateStore.load()
                        ?.takeIf { it.userId == session.userId }
                        ?.vaultKey != null,
                )
            }
        }
        // Runs once up front, so a binding that is already stale fails before any work starts.
        guard()
        return session to guard
    }

    internal suspend fun loadSavedSession(): MorgaCloudSession? = sessionStore.load()

    internal suspend fun refreshAccountMembership(): MorgaAccountMembership? {
        return try {
            // Captured before the network call so the check under the lock can drop a result
            // fetched for an earlier identity.
            val identity = morgaCloudIdentityChanges.value
            val session = loadFreshSession() ?: return null
            val membership = service.accountMembership(session) ?: return null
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

    suspend fun registerPushToken(token: String): Boolean {
        val normalizedToken = token.trim()
        // Blank or over-2048-character tokens are rejected before any session lookup, so nothing
        // is sent for them.
        if (normalizedToken.isEmpty() || normalizedToken.length > 2048) return false
        val session = sessionStore.load() ?: return false
        // If freshSession yields null, no registration is attempted and false is returned.
        val fresh = freshSession(session) ?: return false
        service.registerPushToken(fresh, normalizedToken)
        return true
    }

    suspend fun isVaultUnlocked(session: MorgaCloudSession): Boolean {
        // An empty plan is not rejected; only a non-empty plan other than "abo" counts as locked.
        if (session.accountPlan.isNotEmpty() && session.accountPlan != "abo") return false
        val state = vaultStateStore.load() ?: return false
        // A revision of 0 counts as locked, as does state saved for another user.
        return state.userId == session.userId && state.revision > 0L
    }

    internal suspend fun localVaultPreferences(): Set<VaultPreference>? {
        val session = sessionStore.load() ?: return null
        return VaultPreferencePolicy.load(preferencesStore, session.userId).local
    }

    // Moves the preference between the local and follow-vault sets; without a session nothing changes.
    internal suspend fun setVaultPreferenceLocal(key: VaultPreference, enabled: Boolean) {
        cloudVaultSyncMutex.withLock {
            val session = sessionStore.load() ?: return@withLock
            val current = VaultPreferencePolicy.load(preferencesStore, session.userId)
            val updated = if (enabled) {
                // Each branch adds the key to one set and removes it from the other, so it never
                // ends up in both.
                VaultPreferencePolicy(local = current.local + key, followVault = current.followVault - key)
            } else {
                VaultPreferencePolicy(local = current.local - key, followVault = current.followVault + key)
            }
            updated.save(preferencesStore, session.userId)
            // Runs after the save and inside the lock, so anyone reacting to the new revision
            // reads the saved sets.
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
        // associateBy keeps the last entry per key, so earlier duplicates are dropped from all
        // three maps.
        val baseByKey = base.associateBy(key)
        val localByKey = local.associateBy(key)
        val mergedByKey = merged.associateBy(key)
        // Result order follows local entries first, then keys only the merged side has.
        return (localByKey.keys + mergedByKey.keys).mapNotNull { accountKey ->
            val mergedAccount = mergedByKey[accountKey]
            when {
                // Present on this device: the merged copy wins, falling back to the local one.
                accountKey in localByKey ->
                    mergedAccount ?: localByKey[accountKey]
                // Absent here: this device deleted it. Only a change against the base version
                // brings it back; one identical to the base version is that same deletion.
                mergedAccount == null -> null
                // Also keeps entries that are new on the merged side, since a key missing from
                // base never equals the merged value.
                baseByKey[accountKey] != mergedAccount -> mergedAccount
                else -> null
            }
        }
    }

    suspend fun enableTeamCalendarIdentity(): String? = withTeamCalendarSession(service::enableTeamCalendarIdentity)

    /**
     * The code is trimmed so that surrounding whitespace from input does not reach the service.
     */
    suspend fun confirmTeamCalendarPeer(code: String, calendarId: String? = null): Unit =
        withTeamCalendarSession { session, key ->
            service.confirmTeamCalendarPeer(session, key, code.trim(), calendarId)
        }

    /**
     * Only the name is trimmed. The id is passed on exactly as given.
     */
    suspend fun createTeamCalendar(id: String, name: String): TeamCalendarSummary =
        withTeamCalendarSession { session, key -> service.createTeamCalendar(session, key, id, name.trim()) }

    suspend fun listOwnedTeamCalendars(): List<TeamCalendarSummary> =
        withTeamCalendarSession(service::listOwnedTeamCalendars)

    suspend fun teamCalendarSharing(id: String): TeamCalendarSharing =
        withTeamCalendarSession { session, key -> service.teamCalendarSharing(session, key, id) }

    /**
     * Each call runs inside withTeamCalendarSession and hands the session and team calendar key it
     * receives straight to the service.
     */

    internal suspend fun setPublicationSharedBuffers(
        id: String,
        expected: Long,
        buffers: CalendarShareTimeBuffers
    ): TeamCalendarSharing = withTeamCalendarSession { session, key ->
        service.setPublicationSharedBuffers(session, key, id, expected, buffers)
    }

    /**
     * Only the recipient is trimmed here; the buffers default to null when the caller gives none.
     */
    suspend fun setTeamCalendarMember(
        id: String,
        recipient: String,
        expected: TeamCalendarRole?,
        role: TeamCalendarRole?,
        buffers: CalendarShareTimeBuffers? = null
    ): TeamCalendarSharing = withTeamCalendarSession { session, key ->
        service.setTeamCalendarMember(session, key, id, recipient.trim(), expected, role, buffers)
    }

    /**
     * The code is trimmed before it is passed on, but the email is passed as given.
     */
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

    private fun calendarPublicationSourceKey(
        session: MorgaCloudSession,
        sourceId: String,
        deviceScoped: Boolean,
    ): String {
        return if (deviceScoped) {
            // With the device id in the key, the same sourceId on two devices maps to two separate
            // publications.
            CollectionFields.encode(session.deviceId, sourceId)
        } else {
            sourceId
        }
    }

    private suspend fun <T> withTeamCalendarSession(
        operation: suspend (session: MorgaCloudSession, key: String) -> T,
    ): T {
        val session = loadFreshSession()
            ?: error("Bitte zuerst bei MOrga anmelden.")
        // A vault state left over from a different user counts as locked.
        val state = vaultStateStore.load()
            ?.takeIf { it.userId == session.userId }
            ?: error("Bitte zuerst den MOrga-Tresor entsperren.")
        val result = operation(session, state.vaultKey)
        // This check runs after the operation has finished, so a changed account makes the call
        // throw even though the remote work already happened.
        check(sessionStore.load()?.userId == session.userId) { "Das angemeldete MOrga-Konto hat sich geändert." }
        return result
    }

    suspend fun deleteAccount(session: MorgaCloudSession, password: String): Boolean {
        return cloudSessionMutex.withLock {
            // Only the stored session of the same user and device may be used for the deletion.
            val current = sessionStore.load()
                ?.takeIf { it.userId == session.userId && it.deviceId == session.deviceId }
                ?: throw CloudSignInRequired()
            val freshSession = refreshSessionLocked(current)
            // Cancellation must not interrupt this block, so the local session is cleared once the
            // server call returns, even when it reports false.
            withContext(NonCancellable) {
                val deleted = service.deleteAccount(freshSession, password)
                clearLocalSessionLocked()
                deleted
            }
        }
    }

    suspend fun logout(session: MorgaCloudSession) {
        cloudSessionMutex.withLock {
            val current = sessionStore.load() ?: return
            // A stale session for another user or device leaves the stored one untouched.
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

    private suspend fun refreshPreparedSession(
        session: MorgaCloudSession,
        installationId: String,
    ): MorgaCloudSession {
        var current = session.copy(preparedRefreshToken = installationId)
        repeat(2) {
            // Saved before each call, so an interrupted attempt keeps the prepared installation id
            // for the next sync.
            sessionStore.saveDuringRefresh(current)
            val refreshed = try {
                service.refresh(current).copy(
                    preparedRefreshToken = "",
                )
            } catch (cancellation: CancellationException) {
                // Rethrown ahead of the generic catch so that cancellation is never wrapped into a
                // retry error.
                throw cancellation
            } catch (required: CloudSignInRequired) {
                // On rejection, the token and the prepared id are dropped, so later syncs ask for
                // sign-in.
                sessionStore.saveDuringRefresh(
                    current.copy(refreshToken = "", refreshExpiresAtEpochMillis = 0L, preparedRefreshToken = ""),
                )
                logCloudRefreshFailure("rejected", required)
                throw required
            } catch (error: Exception) {
                logCloudRefreshFailure(
                    if (error is CloudRefreshNotSent) "not_sent" else "pending_retry",
                    error,
                )
                throw cloudRefreshRetry(error)
            }
            // An empty access token means another round is needed: a fresh installation id is
            // prepared, with at most two attempts in all.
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

    private suspend fun refreshLegacySession(session: MorgaCloudSession): MorgaCloudSession {
        // The stored refresh token is cleared while the refresh is in flight.
        sessionStore.saveDuringRefresh(
            session.copy(refreshToken = "", refreshExpiresAtEpochMillis = 0L),
        )
        return try {
            service.refresh(session).also { sessionStore.save(it) }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (notSent: CloudRefreshNotSent) {
            // The request was never sent, so the original refresh token is put back.
            sessionStore.saveDuringRefresh(session)
            logCloudRefreshFailure("not_sent", notSent)
            throw cloudRefreshRetry(notSent)
        } catch (required: CloudSignInRequired) {
            logCloudRefreshFailure("rejected", required)
            throw required
        } catch (error: Exception) {
            // The outcome is unknown, so the token stays cleared and a new sign-in is required.
            logCloudRefreshFailure("outcome_unknown", error)
            throw CloudSignInRequired(error)
        }
    }

    private fun cloudRefreshRetry(cause: Throwable? = null) = IllegalStateException(
        "MOrga konnte die Anmeldung momentan nicht erneuern. Der Abgleich wird beim nächsten Versuch fortgesetzt.",
        cause,
    )

    private fun logCloudRefreshFailure(stage: String, error: Throwable) {
        val cause = error.cause ?: error
        val type = cause::class.simpleName.orEmpty()
        // A failing diagnostic service must not replace the refresh error.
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
        // associateBy keeps the last entry for a duplicate key.
        val baseByKey = base.associateBy(key)
        val localByKey = local.associateBy(key)
        val remoteByKey = remote.associateBy(key)
        // Keys found only in base are dropped. A local-only entry survives only if it differs from
        // base; if it is unchanged, the remote side deleted it. For example, base {a}, local {a},
        // remote {} gives {}.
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

    private fun mergeAccountLabel(account: AccountDraft): String =
        account.displayName.ifBlank { account.emailAddress }

    private fun mergeCardDavLabel(account: VaultCardDavAccount): String = account.name

    private fun ignoreInventoryRecord(remote: MorgaSyncRecord, payload: String) = Unit

    /**
     * Returns Nothing, so a call can stand wherever any value is expected.
     */
    private fun <T : Throwable> rethrow(throwable: Throwable): Nothing {
        // T is erased, so the cast never fails and the throwable is thrown unchanged.
        @Suppress("UNCHECKED_CAST")
        throw throwable as T
    }

    suspend fun clearLocalSession() {
        cloudSessionMutex.withLock { clearLocalSessionLocked() }
    }

    /**
     * Caller must hold cloudSessionMutex.
     */
    private suspend fun clearLocalSessionLocked() {
        sessionStore.clear()
        morgaHostedDavStatus.value = null
        morgaCloudIdentityChanges.update { it + 1 }
        vaultStateStore.clear()
    }

    private suspend fun freshSession(session: MorgaCloudSession): MorgaCloudSession {
        // Reload the stored session under the lock; it must still belong to the same user and device.
        return cloudSessionMutex.withLock {
            val current = sessionStore.load()
                ?.takeIf { it.userId == session.userId && it.deviceId == session.deviceId }
                ?: error("Die MOrga-Cloud-Anmeldung hat sich geändert. Bitte erneut versuchen.")
            refreshSessionLocked(current)
        }
    }

    private suspend fun refreshSessionLocked(session: MorgaCloudSession): MorgaCloudSession {
        val nowMillis = now()
        if (session.refreshToken.isEmpty()) throw CloudSignInRequired()
        // Refresh early: a token expiring at now + 120 000 ms or sooner is renewed, so one valid
        // for 2 minutes and 1 ms is returned as is.
        if (session.accessExpiresAtEpochMillis > nowMillis + 120_000) return session
        // A refresh token with 30 s or less left requires signing in again.
        if (session.refreshExpiresAtEpochMillis <= nowMillis + 30_000) {
            throw CloudSignInRequired()
        }
        currentCoroutineContext().ensureActive()
        // Once started, the refresh runs to completion even if the caller is cancelled; the
        // following ensureActive then rethrows that cancellation.
        val refreshed = withContext(NonCancellable) {
            // A prepared token saved by an interrupted attempt is reused, so the same pair is sent again.
            service.prepareRefreshToken()
                ?.let { refreshPreparedSession(session, session.preparedRefreshToken.ifEmpty { it }) }
                ?: refreshLegacySession(session)
        }
        currentCoroutineContext().ensureActive()
        return refreshed
    }

    // Throws IllegalStateException when no session is stored or its user or device differs from
    // the expected one.
    private suspend fun requireCurrentAccount(expectedSession: MorgaCloudSession) {
        val current = sessionStore.load()
        check(
            current != null &&
                current.userId == expectedSession.userId &&
                current.deviceId == expectedSession.deviceId
        ) { "Das angemeldete MOrga-Konto hat sich geändert." }
    }

    // Runs under cloudSessionMutex so the session check, persist and save cannot interleave with
    // other session changes. Persist runs before the state is saved, so if it throws, the new
    // vault state is not stored.
    private suspend fun commitVaultState(expectedSession: MorgaCloudSession, nextState: MorgaVaultState, persist: suspend () -> Unit = {}) = cloudSessionMutex.withLock {
        requireCurrentAccount(expectedSession)
        persist()
        vaultStateStore.save(nextState)
    }

    /**
     * Both callers shown leave inventoryBooks at its default, an empty list.
     */
    private fun collectionTransport(
        session: MorgaCloudSession,
        vaultKey: String,
        inventoryBooks: suspend () -> List<AddressBook> = { emptyList() },
        validate: (MorgaSyncRecord, String) -> Unit,
    ): CollectionTransport {
        val inventory = MorgaOwnedSyncAnnotations(
            service = service,
            session = session,
            operations = inventoryOperations,
            books = inventoryBooks,
            // Checks again that the session still belongs to the current account.
            requireCurrentAccount = { requireCurrentAccount(session) },
        )
        return MorgaCollectionTransport(
            MorgaWireCollectionGateway(service, session, inventory),
            MorgaWireCodec(vaultKey),
            validate,
        )
    }

    // This file shows part 28 of MorgaCloudController: the note and calendar series link
    // synchronisation entry points and the builder for the collection transport they use.
    // Members used here and declared in other parts:
    // suspend fun loadFreshSession(): MorgaCloudSession?
    // suspend fun requireCurrentAccount(session: MorgaCloudSession)
    suspend fun synchronizeNotes(repository: NotesRepository): CollectionSyncResult {
        val session = loadFreshSession() ?: error("Bitte zuerst bei MOrga anmelden.")
        // A repository scoped to another user fails here, before the vault or network is touched.
        require(repository.scope == session.userId)
        // Vault state saved for a different user counts as locked.
        val state = vaultStateStore.load()?.takeIf { it.userId == session.userId }
            ?: error("Bitte zuerst den MOrga-Tresor entsperren.")
        // Reminders are rescheduled only after synchronize returns normally; a thrown sync skips
        // them.
        return repository.synchronize(
            // Each remote note must decode before it is applied.
            collectionTransport(session, state.vaultKey, validate = ::synchronizeNotes),
        ).also { scheduleNotesReminders(repository.scope) }
    }

    internal suspend fun synchronizeCalendarSeriesLinks(
        repository: CalendarSeriesLinkRepository,
    ): CollectionSyncResult {
        // Unlike notes, a missing session throws CloudSignInRequired rather than
        // IllegalStateException.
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
        return repository.synchronize(collectionTransport(session, state.vaultKey, validate = repository::validateRemote))
    }

    // Decodes a remote notes payload; the decoded result is not kept.
    private fun synchronizeNotes(remote: MorgaSyncRecord, payload: String) {
        NotesCodec.decode(remote.type, remote.id, payload)
    }

    // Decodes a calendar series link payload; the record itself is not needed.
    private fun synchronizeCalendarSeriesLinks(record: MorgaSyncRecord, payload: String) {
        CalendarSeriesLink.decode(payload)
    }
}

fun defaultMorgaCloudController(): MorgaCloudController = MorgaCloudController(
    defaultMorgaCloudService(),
    defaultMorgaCloudSessionStore(),
    defaultAccountStore(),
    defaultPreferencesStore(),
    EncryptedMorgaVaultStateStore(platformSecureTextStorage()),
)
