/*
 * Wraps the main cloud service of a `MorgaHostedDavCalendars` as a `MorgaCloudService`, with one
 * behavioural change. `getCalendarAttachment` may go to `calendars.scopedFileService` first, and
 * otherwise to `calendars.service`. Every other override hands its arguments unchanged to
 * `delegate` and returns that call's result as it is. No state is kept beyond the `calendars`
 * reference and the captured `delegate`, so calls need no particular order. Callers can use this
 * wrapper wherever a `MorgaCloudService` is expected, and only attachment reads change their
 * routing.
 */
package de.teltedex.caldavmail.domain

// Reads calendar attachments through the scoped file service when one is set and falls back to the
// main service when it is missing or reports a scope or not-found failure.
class ReaderFilesCloudService(private val calendars: MorgaHostedDavCalendars) : MorgaCloudService {
    /**
     * Read once, when the object is built. The pass-through methods below use this captured
     * reference, while the fallback in `getCalendarAttachment` reads `calendars.service` again at
     * call time.
     */
    private val delegate: MorgaCloudService = calendars.service

    /**
     * Result comes from the scoped service when it is present and succeeds; otherwise from the
     * main service. A scoped failure with an unlisted code, or any other exception type, reaches
     * the caller without a second attempt.
     */
    override suspend fun getCalendarAttachment(session: MorgaCloudSession, id: String): MorgaVaultCipher {
        // When `scopedFileService` is null the whole try block is skipped and the main service is
        // asked directly.
        if (calendars.scopedFileService != null) {
            try {
                // The property is read a second time here rather than smart-cast from the check
                // above. `requireNotNull` throws `IllegalArgumentException` if that second read
                // yields null. Only `MorgaHostedDavFailure` is caught below, so exceptions of
                // other types propagate straight out of this method.
                return requireNotNull(calendars.scopedFileService).getCalendarAttachment(session, id)
            } catch (failure: MorgaHostedDavFailure) {
                // Only these two exact, case-sensitive codes lead to the fallback. For example, a
                // failure with code "file_not_found" is swallowed and control reaches the
                // main-service call. A failure with any other code is rethrown unchanged. The set
                // is built anew on each failure.
                if (failure.code !in setOf("dav_file_scope", "file_not_found")) throw failure
            }
        }
        // Reached with no scoped service, or after one of the two tolerated codes. Any failure
        // here goes to the caller, and the earlier scoped failure is not reported.
        return calendars.service.getCalendarAttachment(session, id)
    }

    /**
     * From here on, each override is an expression body whose return type is inferred from the
     * matching `delegate` call. A change to a return type on the main service therefore carries
     * through here. `existingDeviceId` may be null and is passed on as is.
     */
    override suspend fun login(email: String, password: String, existingDeviceId: String?) = delegate.login(email, password, existingDeviceId)
    override suspend fun refresh(session: MorgaCloudSession) = delegate.refresh(session)
    /**
     * Not suspending, unlike most members; it runs synchronously on the main service.
     */
    override fun prepareRefreshToken() = delegate.prepareRefreshToken()
    override suspend fun accountMembership(session: MorgaCloudSession) = delegate.accountMembership(session)
    override suspend fun publicTranslations() = delegate.publicTranslations()
    override suspend fun adminTranslations(session: MorgaCloudSession) = delegate.adminTranslations(session)
    override suspend fun updateTranslation(
        session: MorgaCloudSession,
        revision: Long,
        key: String,
        values: Map<String, String>?
    ) = delegate.updateTranslation(session, revision, key, values)
    override suspend fun listAdminAccounts(session: MorgaCloudSession) = delegate.listAdminAccounts(session)
    override suspend fun updateAdminAccount(
        session: MorgaCloudSession,
        account: MorgaAdminAccount,
        role: String?,
        plan: String?
    ) = delegate.updateAdminAccount(session, account, role, plan)
    /**
     * Logout and account deletion go only to the main service; the scoped file service is not told
     * about either.
     */
    override suspend fun logout(session: MorgaCloudSession) = delegate.logout(session)
    override suspend fun deleteAccount(session: MorgaCloudSession, password: String) = delegate.deleteAccount(session, password)
    /**
     * Vault download, preparation, opening and encryption below all run on the main service,
     * including the key-taking variants.
     */
    override suspend fun downloadVault(session: MorgaCloudSession) = delegate.downloadVault(session)
    override suspend fun prepareVault(plaintext: String, password: String) = delegate.prepareVault(plaintext, password)
    override suspend fun openVaultWithPassword(vault: MorgaRemoteVault, password: String) = delegate.openVaultWithPassword(vault, password)
    override suspend fun unwrapVaultPasswordKey(wrappings: List<MorgaVaultKeyWrapping>, password: String) =
        delegate.unwrapVaultPasswordKey(wrappings, password)
    override suspend fun openVaultWithKey(vault: MorgaRemoteVault, vaultKey: String) = delegate.openVaultWithKey(vault, vaultKey)
    override suspend fun encryptVault(vaultId: String, plaintext: String, vaultKey: String) =
        delegate.encryptVault(vaultId, plaintext, vaultKey)
    override suspend fun encryptCalendarOriginal(recordId: String, plaintext: String, vaultKey: String) =
        delegate.encryptCalendarOriginal(recordId, plaintext, vaultKey)
    override suspend fun openCalendarOriginal(recordId: String, cipher: MorgaVaultCipher, vaultKey: String) =
        delegate.openCalendarOriginal(recordId, cipher, vaultKey)
    override suspend fun encryptCalendarSource(recordId: String, plaintext: String, vaultKey: String) =
        delegate.encryptCalendarSource(recordId, plaintext, vaultKey)
    override suspend fun openCalendarSource(recordId: String, cipher: MorgaVaultCipher, vaultKey: String) =
        delegate.openCalendarSource(recordId, cipher, vaultKey)
    /**
     * Vault creation and the revision-checked update rely on the main service to enforce
     * `expectedRevision`; this wrapper does no check of its own.
     */
    override suspend fun createVault(session: MorgaCloudSession, prepared: MorgaPreparedVault) = delegate.createVault(session, prepared)
    override suspend fun updateVault(
        session: MorgaCloudSession,
        expectedRevision: Long,
        cipher: MorgaVaultCipher
    ) = delegate.updateVault(session, expectedRevision, cipher)
    /**
     * Hashing is delegated as well, so hashes computed here match those the main service produces.
     */
    override suspend fun plaintextHash(plaintext: String) = delegate.plaintextHash(plaintext)
    override suspend fun optionalOwnedInventory(session: MorgaCloudSession) = delegate.optionalOwnedInventory(session)
    override suspend fun ownedInventory(session: MorgaCloudSession) = delegate.ownedInventory(session)
    override suspend fun submitOwnedInventory(
        session: MorgaCloudSession,
        submission: MorgaOwnedInventorySubmission
    ) = delegate.submitOwnedInventory(session, submission)
    /**
     * Raw hosted DAV requests pass `query`, `body` and `changes` through untouched. `body` and
     * `changes` may be null.
     */
    override suspend fun hostedDavRequest(
        session: MorgaCloudSession,
        method: String,
        endpoint: String,
        query: Map<String, String>,
        body: String?,
        changes: List<MorgaSyncChange>?
    ) = delegate.hostedDavRequest(session, method, endpoint, query, body, changes)

    override suspend fun hostedDavRecords(session: MorgaCloudSession, collectionId: String, epoch: Long, after: Long, limit: Int, expectedSyncRevision: Long?) =
        delegate.hostedDavRecords(session, collectionId, epoch, after, limit, expectedSyncRevision)

    /**
     * File download does not try the scoped service, unlike `getCalendarAttachment`.
     */
    override suspend fun downloadHostedDavFile(session: MorgaCloudSession, query: Map<String, String>) =
        delegate.downloadHostedDavFile(session, query)

    /**
     * Uploads go only to the main service. An attachment written this way may later be read back
     * through the scoped service first.
     */
    override suspend fun uploadHostedDavFile(
        session: MorgaCloudSession,
        query: Map<String, String>,
        cipher: MorgaVaultCipher
    ) = delegate.uploadHostedDavFile(session, query, cipher)

    /**
     * Team snapshot reading and change encryption use the main service with the same `key` the
     * caller supplied.
     */
    override suspend fun readHostedDavTeam(session: MorgaCloudSession, key: String, collectionId: String, epoch: Long, teamId: String) =
        delegate.readHostedDavTeam(session, key, collectionId, epoch, teamId)

    override suspend fun encryptHostedDavTeamChanges(
        session: MorgaCloudSession,
        key: String,
        snapshot: MorgaDavTeamSnapshot,
        changes: List<MorgaDavTeamChange>,
        source: MorgaDavTeamChange?,
        metadata: TeamCalendarMetadataChange?
    ) = delegate.encryptHostedDavTeamChanges(session, key, snapshot, changes, source, metadata)

    override suspend fun readTeamOriginals(session: MorgaCloudSession, key: String, teamId: String) =
        delegate.readTeamOriginals(session, key, teamId)

    /**
     * Unlike the hosted DAV variant, `source` is non-null here; the wrapper passes it on without
     * checks.
     */
    override suspend fun encryptTeamOriginalChanges(
        session: MorgaCloudSession,
        key: String,
        snapshot: MorgaTeamOriginalSnapshot,
        changes: List<MorgaDavTeamChange>,
        source: MorgaDavTeamChange,
        metadata: TeamCalendarMetadataChange?
    ) = delegate.encryptTeamOriginalChanges(session, key, snapshot, changes, source, metadata)

    /**
     * `body` is forwarded as an already-built string; no encoding happens in this class.
     */
    override suspend fun writeTeamOriginalChanges(session: MorgaCloudSession, body: String) =
        delegate.writeTeamOriginalChanges(session, body)
    /**
     * Team file get and put go directly to the main service, with no fallback logic.
     */
    override suspend fun getHostedDavTeamFile(
        session: MorgaCloudSession,
        collectionId: String,
        epoch: Long,
        teamId: String,
        id: String
    ) = delegate.getHostedDavTeamFile(session, collectionId, epoch, teamId, id)
    override suspend fun putHostedDavTeamFile(
        session: MorgaCloudSession,
        collectionId: String,
        epoch: Long,
        teamId: String,
        teamEpoch: Long,
        cipher: MorgaVaultCipher
    ) = delegate.putHostedDavTeamFile(session, collectionId, epoch, teamId, teamEpoch, cipher)
    /**
     * Sync download and push keep the caller's `sinceRevision`, `limit` and change lists exactly
     * as given.
     */
    override suspend fun downloadSyncRecords(
        session: MorgaCloudSession,
        sinceRevision: Long,
        limit: Int
    ) = delegate.downloadSyncRecords(session, sinceRevision, limit)
    override suspend fun pushSyncRecords(
        session: MorgaCloudSession,
        changes: List<MorgaSyncChange>
    ) = delegate.pushSyncRecords(session, changes)
    /**
     * The calendar push carries `expectedCalendarRevision`, and conflict handling is left to the
     * main service.
     */
    override suspend fun pushCalendarSyncRecords(
        session: MorgaCloudSession,
        expectedCalendarRevision: Long,
        changes: List<MorgaSyncChange>
    ) = delegate.pushCalendarSyncRecords(session, expectedCalendarRevision, changes)

    /**
     * Reference registration for a collection is forwarded without filtering `records`.
     */
    override suspend fun registerCalendarFileReferences(
        session: MorgaCloudSession,
        collectionId: String,
        records: List<MorgaSyncChange>
    ) = delegate.registerCalendarFileReferences(session, collectionId, records)
    /**
     * The id is derived by the main service from the user, the base64 content and the key. The
     * same inputs give whatever id that service computes, and this class does not cache it.
     */
    override suspend fun calendarAttachmentId(
        userId: String,
        base64: String,
        vaultKey: String
    ) = delegate.calendarAttachmentId(userId, base64, vaultKey)
    /**
     * This existence check asks only the main service, not the scoped one used when reading.
     */
    override suspend fun hasCalendarAttachment(session: MorgaCloudSession, id: String) = delegate.hasCalendarAttachment(session, id)
    /**
     * Personal attachment writes go to the main service alone.
     */
    override suspend fun putCalendarAttachment(session: MorgaCloudSession, id: String, cipher: MorgaVaultCipher) =
        delegate.putCalendarAttachment(session, id, cipher)
    override suspend fun putTeamCalendarAttachment(session: MorgaCloudSession, calendarId: String, cipher: MorgaVaultCipher) =
        delegate.putTeamCalendarAttachment(session, calendarId, cipher)
    /**
     * Team attachment reads skip the scoped service entirely, unlike the personal read at the top
     * of this class.
     */
    override suspend fun getTeamCalendarAttachment(session: MorgaCloudSession, calendarId: String, id: String) =
        delegate.getTeamCalendarAttachment(session, calendarId, id)
    override suspend fun registerPushToken(session: MorgaCloudSession, token: String) = delegate.registerPushToken(session, token)
    /**
     * Team calendar identity, peer confirmation and calendar creation pass the vault key through
     * to the main service.
     */
    override suspend fun enableTeamCalendarIdentity(
        session: MorgaCloudSession,
        vaultKey: String
    ) = delegate.enableTeamCalendarIdentity(session, vaultKey)
    override suspend fun confirmTeamCalendarPeer(
        session: MorgaCloudSession,
        vaultKey: String,
        code: String,
        calendarId: String?
    ) = delegate.confirmTeamCalendarPeer(session, vaultKey, code, calendarId)
    override suspend fun createTeamCalendar(
        session: MorgaCloudSession,
        vaultKey: String,
        id: String,
        name: String
    ) = delegate.createTeamCalendar(session, vaultKey, id, name)
    override suspend fun listOwnedTeamCalendars(session: MorgaCloudSession, vaultKey: String) =
        delegate.listOwnedTeamCalendars(session, vaultKey)
    override suspend fun teamCalendarSharing(session: MorgaCloudSession, key: String, id: String) =
        delegate.teamCalendarSharing(session, key, id)
    /**
     * `expected` is handed over for the main service to compare; no comparison is made here.
     */
    override suspend fun setPublicationSharedBuffers(
        session: MorgaCloudSession,
        key: String,
        id: String,
        expected: Long,
        buffers: CalendarShareTimeBuffers
    ) = delegate.setPublicationSharedBuffers(session, key, id, expected, buffers)
    /**
     * `expected`, `role` and `buffers` may each be null and are forwarded as they are.
     */
    override suspend fun setTeamCalendarMember(
        session: MorgaCloudSession,
        key: String,
        id: String,
        recipient: String,
        expected: TeamCalendarRole?,
        role: TeamCalendarRole?,
        buffers: CalendarShareTimeBuffers?
    ) = delegate.setTeamCalendarMember(session, key, id, recipient, expected, role, buffers)
    /**
     * The argument order of the delegated call matches the parameter list one for one.
     */
    override suspend fun shareTeamCalendarWithContact(
        session: MorgaCloudSession,
        key: String,
        id: String,
        email: String,
        code: String,
        role: TeamCalendarRole,
        buffers: CalendarShareTimeBuffers?
    ) = delegate.shareTeamCalendarWithContact(
        session,
        key,
        id,
        email,
        code,
        role,
        buffers
    )
    override suspend fun isVerifiedTeamCalendarContact(
        session: MorgaCloudSession,
        key: String,
        email: String
    ) = delegate.isVerifiedTeamCalendarContact(session, key, email)
    override suspend fun teamCalendarContact(
        session: MorgaCloudSession,
        key: String,
        email: String
    ) = delegate.teamCalendarContact(session, key, email)
    /**
     * Same pass-through as the contact share, with `replacementFingerprint` in the position where
     * that call has `code`.
     */
    override suspend fun shareTeamCalendarByAddress(
        session: MorgaCloudSession,
        key: String,
        id: String,
        email: String,
        replacementFingerprint: String,
        role: TeamCalendarRole,
        buffers: CalendarShareTimeBuffers?
    ) = delegate.shareTeamCalendarByAddress(
        session,
        key,
        id,
        email,
        replacementFingerprint,
        role,
        buffers
    )
    override suspend fun teamCalendarContactStatus(session: MorgaCloudSession, email: String) =
        delegate.teamCalendarContactStatus(session, email)
    override suspend fun rotateTeamCalendarKeys(session: MorgaCloudSession, key: String, id: String) =
        delegate.rotateTeamCalendarKeys(session, key, id)
    /**
     * `ids` may be null while `selected` may not; both go through unchanged.
     */
    override suspend fun readTeamCalendars(
        session: MorgaCloudSession,
        key: String,
        ids: List<String>?,
        selected: List<String>
    ) = delegate.readTeamCalendars(session, key, ids, selected)
    /**
     * Synchronous metadata decoding and renaming, done entirely by the main service.
     */
    override fun decodeTeamCalendarMetadata(value: String) = delegate.decodeTeamCalendarMetadata(value)
    override fun renameTeamCalendarMetadata(value: String, name: String) =
        delegate.renameTeamCalendarMetadata(value, name)
    /**
     * `busy` and `details` are nullable here but required in `writePublicationTimeBuffers` below.
     */
    override suspend fun writeTeamCalendarEvent(
        session: MorgaCloudSession,
        key: String,
        calendarId: String,
        recordId: String,
        revision: Long,
        busy: String?,
        details: String?
    ) = delegate.writeTeamCalendarEvent(session, key, calendarId, recordId, revision, busy, details)
    override suspend fun writePublicationTimeBuffers(
        session: MorgaCloudSession,
        key: String,
        calendarId: String,
        recordId: String,
        revision: Long,
        busy: String,
        details: String
    ) = delegate.writePublicationTimeBuffers(session, key, calendarId, recordId, revision, busy, details)
    override suspend fun prepareCalendarPublication(
        session: MorgaCloudSession,
        key: String,
        sourceId: String
    ) = delegate.prepareCalendarPublication(session, key, sourceId)
    override suspend fun listKnownDeviceIds(session: MorgaCloudSession) = delegate.listKnownDeviceIds(session)
    /**
     * Synchronous id computation with no network wrapper logic.
     */
    override fun calendarPublicationId(session: MorgaCloudSession, key: String, sourceKey: String) =
        delegate.calendarPublicationId(session, key, sourceKey)
    /**
     * The last pass-through, mapping every parameter in declared order onto the main service's
     * publication call.
     */
    override suspend fun publishExistingCalendar(
        session: MorgaCloudSession,
        key: String,
        target: CalendarPublicationTarget,
        name: String,
        events: List<CalendarEvent>,
        separate: Boolean,
        sourceOrigin: String
    ) = delegate.publishExistingCalendar(
        session,
        key,
        target,
        name,
        events,
        separate,
        sourceOrigin
    )
}
