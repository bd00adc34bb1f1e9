/*
 * Manages one cloud identity and the work done with it. Restore, enroll, extend and native
 * recovery all run under sessionMutex. Native recovery takes two calls.
 * startNativeIdentityRecovery decodes and keeps a candidate, its container and a wrapping key in
 * fields. completeNativeIdentityRecovery consumes those fields, and
 * discardNativeIdentityRecoveryCandidate clears them. sync pulls and checks team record pages
 * under cloudTeamSyncMutex, then syncs media and applies calendars through one of two branches
 * chosen by calendarOriginalFormatsEnabled. Inventory and storage queries run under cloudWorkMutex
 * and need a session with an account plan.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The identity, recovery and calendar stores come in as factories, so every use calls the lambda
 * again instead of keeping one instance.
 */
class MorgaCloudController internal constructor(
    internal val service: MorgaCloudService,
    private val identityStore: () -> MorgaIdentityStore,
    private val identityRecoveryStore: (() -> MorgaIdentityRecoveryStore)? = null,
    internal val vaultStateStore: MorgaVaultStateStore,
    private val vaultCalendarEventStore: () -> CalendarEventStore,
    internal val calendarOriginalFormatsEnabled: () -> Boolean = { false },
    private val teamStateStore: MorgaTeamStateStore,
    private val teamMediaReader: MorgaTeamMediaReader? = null,
    private val setAddressBookFavorite: (bookId: String, favorite: Boolean) -> Boolean,
    private val refreshAddressBookImport: suspend (bookId: String) -> Unit,
    private val teamMembershipChanged: () -> Unit = {}
) {
    // Serializes restore, enroll, extend and the recovery calls, and guards the four recovery
    // fields below.
    private val sessionMutex = Mutex()
    // Held by ownedInventory and privateStorageUsage for their whole call.
    private val cloudWorkMutex = Mutex()
    // Held across pulling, checking, completing and applying a team page, so two syncs cannot
    // interleave reads of the completion store.
    private val cloudTeamSyncMutex = Mutex()
    private val cloudHostedDavTaskMutex = Mutex()
    // Snapshot of the stored identity taken by startNativeIdentityRecovery; enroll hands it to
    // store, and it stays null if no recovery was started.
    private var identityBeforeNativeRecoveryStart: StoredMorgaIdentity? = null
    // Kept between startNativeIdentityRecovery and completeNativeIdentityRecovery; set only after
    // the container has been opened and its key decoded.
    private var nativeRecoveryCandidate: MorgaNativeIdentityRecoveryCandidate? = null
    private var nativeRecoveryWrapping: MorgaWrappingKey? = null
    private var nativeRecoveryContainer: MorgaRecoveryContainer? = null

    // Returns null when nothing is stored. A failing session call invalidates the pinned session,
    // and the state is still returned, with enrolled false when no session exists afterwards.
    suspend fun restore(): MorgaIdentityState? = sessionMutex.withLock {
        val record = identityStore().load() ?: return null
        runCatching { service.session(record) }.getOrElse { MorgaPinnedCloudSession.invalidate() }
        MorgaIdentityState(
            enrolled = service.currentSession() != null,
            userId = record.userId,
            handle = record.handle,
            displayName = record.displayName,
            descriptorVersion = record.publicKeyDescriptor.version
        )
    }

    // Both checks throw IllegalStateException if a session is active or an identity is already
    // stored. The result is stored and its key primed only when the service returns non-null.
    suspend fun enroll(handle: String, displayName: String): MorgaEnrollmentResult? = sessionMutex.withLock {
        check(service.currentSession() == null)
        check(identityStore().load() == null)
        val safeDisplayName = safeDisplayName(displayName)
        service.enroll(handle, safeDisplayName)?.also {
            it.store(identityStore, identityBeforeNativeRecoveryStart)
            it.primeKey(service)
        }
    }

    // Returns null when no identity is stored. Unlike enroll, a non-null result is stored but its
    // key is not primed.
    suspend fun extendEnrollment(uploadPassword: (MorgaExistingIdentityUploadChallenge) -> Boolean): MorgaEnrollmentResult? = sessionMutex.withLock {
        check(service.currentSession() == null)
        val record = identityStore().load() ?: return null
        val result = service.extendEnrollment(record, uploadPassword)
        result?.store(identityStore)
        result
    }

    // The stored identity is recorded before the service call, so this snapshot is overwritten
    // even when the call returns false or throws.
    suspend fun startNativeIdentityRecovery(handle: String): Boolean = sessionMutex.withLock {
        check(service.currentSession() == null)
        identityBeforeNativeRecoveryStart = identityStore().load()
        val candidate = service.beginNativeIdentityRecovery(handle) ?: return false
        val oldContainer = candidate.container
        val plaintext = service.openRecoveryContainer(oldContainer, candidate.recoveryKey)
        // If opening or decoding throws, the fields below keep whatever an earlier start left in
        // them.
        val wrapping = decodeWrappingKey(plaintext)
        nativeRecoveryCandidate = candidate
        nativeRecoveryWrapping = wrapping
        nativeRecoveryContainer = oldContainer
        return true
    }

    // Returns null if any of the three recovery fields is missing, for example when start was
    // never called or discard ran. The fields are not cleared here on success.
    suspend fun completeNativeIdentityRecovery(verifyReplacementRecovery: (String) -> Boolean): MorgaEnrollmentResult? = sessionMutex.withLock {
        check(service.currentSession() == null)
        val oldContainer = nativeRecoveryContainer ?: return null
        val wrapping = nativeRecoveryWrapping ?: return null
        val result = service.completeNativeIdentityRecovery(nativeRecoveryCandidate ?: return null, oldContainer, wrapping, verifyReplacementRecovery) ?: return null
        result.store(identityStore)
        result.primeKey(service)
        result
    }

    suspend fun discardNativeIdentityRecoveryCandidate() = sessionMutex.withLock {
        nativeRecoveryContainer = null
        nativeRecoveryCandidate = null
        // The wrapping key is passed to wipeMemoryOnly before its reference is dropped.
        nativeRecoveryWrapping?.let { service.wipeMemoryOnly(it) }
        nativeRecoveryWrapping = null
    }

    suspend fun sync(remoteConfirmation: ((MorgaRemoteConfirmationChallenge) -> Boolean)? = null): MorgaConnectionSyncResult =
        withCloudWork {
            // With no session this throws. A session with an account plan returns a retryable
            // error before any team work starts.
            val session = cloudSession() ?: throw IllegalStateException("Die anonyme MorgaEdge-Identität fehlt.")
            if (session.accountPlan != null) {
                return SingleRequestSyncError.Retryable(
                    "Der aktuelle MorgaEdge-Teamabgleich ist vor Signaturänderungen zwischen Clients blockiert."
                )
            }
            val records = cloudTeamSyncMutex.withLock {
                checkNotNull(teamStateStore as? EncryptedTeamStateStore)
                val completion = PendingCloudTeamCompletionStore(teamStateStore.secureStore)
                var page = service.teamSyncPull(session, remoteConfirmation)
                // A page is accepted only if its source and every record belong to the session
                // user and its epoch matches its cursor. A page with no further pages must carry
                // no team id, name, version or key envelope.
                check(
                    page.sourceId == session.userId &&
                        page.cloudEpoch == page.cursor.cloudEpoch &&
                        page.records.all { it.sourceUserId == session.userId } &&
                        (page.hasMore || (
                            page.teamId == null &&
                                page.teamName == null &&
                                page.teamVersion == null &&
                                page.teamMasterKeyEnvelope == null
                        ))
                )
                // A pending completion must name the same team id and version as the pulled page.
                completion.pending(session)?.let { requested ->
                    check(
                        requested.teamId == page.teamId &&
                            requested.teamVersion == page.teamVersion
                    )
                    // When more pages exist, the pull is repeated from the same checkpoint without
                    // a pending page hash. The new page must still report more pages and the same
                    // team.
                    if (page.hasMore) {
                        page = service.teamSyncPull(
                            session,
                            remoteConfirmation,
                            MorgaTeamSyncCursor(
                                checkpoint = page.cursor.checkpoint,
                                pendingPageHash = null,
                                cloudEpoch = page.cursor.cloudEpoch
                            )
                        )
                        check(
                            page.hasMore &&
                                page.sourceId == session.userId &&
                                page.cloudEpoch == page.cursor.cloudEpoch &&
                                requested.teamId == page.teamId &&
                                requested.teamVersion == page.teamVersion
                        )
                    }
                    // Only the requested records are aggregated; their hash must equal the
                    // completion's pageHash, and its revision must equal the page sequence.
                    val materialized = completion.aggregate(
                        session,
                        page.teamId,
                        page.teamVersion,
                        page.sequence,
                        page.records,
                        requestedOnly = true
                    )
                    check(
                        requested.schema == CloudCompletionSchema.TEAM_SYNC &&
                            requested.teamId == RemoteCloudContracts.teamRequestId(
                                page.teamMasterKeyEnvelope?.teamId ?: requested.teamId
                            ) &&
                            requested.teamVersion == page.teamVersion &&
                            requested.revision == page.sequence &&
                            requested.pageHash ==
                                RemoteCloudContracts.teamAggregateHash(materialized)
                    )
                    // The completion is bound before the continuation is sent. The continued page
                    // must pass the ownership checks and be stored, with store returning true,
                    // before it is applied.
                    completion.bind(session, requested)
                    page = service.teamSyncContinue(
                        session,
                        MorgaTeamSyncContinuationSet(
                            schema = requested.schema,
                            continuation = page,
                            bindings = listOf(requested)
                        ),
                        remoteConfirmation
                    )
                    check(
                        page.sourceId == session.userId &&
                            page.cloudEpoch == page.cursor.cloudEpoch &&
                            teamStateStore.store(page)
                    )
                    // In this branch the records used later are whatever teamApplyAndAcknowledge
                    // returns, not the raw page records.
                    return@withLock service.teamApplyAndAcknowledge(
                        session, teamStateStore, page, completion
                    )
                }
                // Without a pending completion the first page must be the last one.
                check(!page.hasMore)
                page.records
            }
            // With no media reader, an all-zero result stands in for media counts.
            val syncedMedia = teamMediaReader?.sync(session, remoteConfirmation) ?: MediaSync(
                synced = 0,
                failed = 0,
                invalid = 0,
                counts = GistStateCounts(active = 0, undecryptable = 0, deleted = 0)
            )
            // Called after the team step on every path that reaches this line, whichever calendar
            // branch follows.
            teamMembershipChanged()
            var remindersOnly = false
            // Requires the encrypted calendar store. Hosted invitations are imported first, then
            // team originals are read for the keys left after import. Both the snapshot and its
            // application must be non-null.
            if (calendarOriginalFormatsEnabled()) {
                val store = requireNotNull(vaultCalendarEventStore() as? EncryptedCalendarEventStore) {
                    "Der vollständige Kalenderspeicher fehlt."
                }
                val imports = service.syncHostedCalendarInvitations(
                    session = session,
                    transfer = MorgaSharedVaultTransfer(session, vaultStateStore),
                    store = store,
                    syncSourceId = "morgaedge-",
                    remoteConfirmation = remoteConfirmation
                )
                val keys = teamContentKeysAfterImport(store, records)
                val snapshot = requireNotNull(
                    service.readTeamCalendarOriginals(
                        session, syncSourceId, keys, teamStateStore, remoteConfirmation
                    )
                ) { "Team-Kalenderoriginale ${reload()}" }
                val teamCalendarDocuments = requireNotNull(store.getOriginalDocuments()) {
                    "Der vollständige Kalenderspeicher fehlt."
                }
                val applied = requireNotNull(
                    applySnapshotForMorgaEdgeSync(snapshot, teamCalendarDocuments)
                ) { "Team-Kalenderoriginale ${reload()}" }
                // calendars adds applied, ignored reminders and imports. For example, 3 applied, 1
                // ignored and 2 imported give 6. appliedReminders is reported as 0 here.
                return MorgaConnectionSyncResult(
                    addressBooks = store.getAddressBooks().size,
                    contacts = store.timeline().filterIsInstance<TimelineEntry.ContactItem>().sumOf { it.contact.vCards.size },
                    calendars = applied.total + applied.ignoredReminders + imports,
                    importedCalendars = imports,
                    readOnlyTeamCalendars = applied.readOnly + applied.ignorePartial,
                    appliedReminders = 0,
                    ignoredReminders = applied.ignoredReminders,
                    syncedMedia = syncedMedia
                )
            }
            // Without original formats, team calendar state is applied from the records. Address
            // books and contacts are reported as 0, and calendars counts total plus ignored plus
            // read-only, for example 2 + 1 + 1 = 4.
            val applied = applyTeamCalendarState(records, syncSourceId, teamStateStore)
            val application = requireNotNull(applied)
            return MorgaConnectionSyncResult(
                addressBooks = 0,
                contacts = 0,
                calendars = application.total + application.ignoredReminders + application.readOnly,
                readOnlyTeamCalendars = application.readOnly,
                appliedReminders = application.reminders,
                ignoredReminders = application.ignoredReminders,
                syncedMedia = syncedMedia
            )
        }

    // Returns null with no session. Throws if the session is not the service's current one or has
    // no account plan.
    suspend fun ownedInventory(): MorgaOwnedInventory? = cloudWorkMutex.withLock {
        val session = cloudSession() ?: return null
        check(service.currentSession() == session && session.accountPlan != null)
        service.ownedInventory(session)
    }

    // Same preconditions as ownedInventory, under the same mutex.
    suspend fun privateStorageUsage(): MorgaPrivateStorageUsage? = cloudWorkMutex.withLock {
        val session = cloudSession() ?: return null
        check(service.currentSession() == session && session.accountPlan != null)
        service.privateStorageUsage(session)
    }

    // Runs while the caller holds cloudHostedDavSyncMutex.
    private suspend fun hostedDavBinding(requireUnlockedVault: Boolean): Pair<MorgaCloudSession, suspend () -> Unit> {
        // Every check throws IllegalStateException. The session must be current and must carry
        // both an account plan and a DAV capability.
        val session = checkNotNull(cloudSession())
        check(service.currentSession() == session)
        check(session.accountPlan != null)
        check(session.davCapability != null)
        // The guard repeats its checks each time it is called, so a caller can confirm before each
        // later step that the mutex is still held and the session has not changed.
        val guard: suspend () -> Unit = {
            check(cloudHostedDavSyncMutex.isLocked && cloudSession() == session && service.currentSession() == session)
        }
        // When requested, the vault must be ready and the locally stored vault state must belong
        // to this user and this vault id.
        if (requireUnlockedVault) {
            val vault = readyVault(session)
            val state = vaultStateStore.load() ?: throw IllegalStateException("Der nötige Vaultschlüssel ist auf diesem Client nicht vorhanden.")
            check(state.userId == session.userId && state.vaultId == vault.vaultId)
        }
        return session to guard
    }

}
