package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaCloudClient
import de.teltedex.caldavmail.protocol.TeamCalendarCrypto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Desktop implementation of MorgaCloudService. Every blocking network or crypto helper is wrapped
 * in withContext so callers can invoke these suspend functions from the main or UI dispatcher
 * without stalling it. Translation, admin-account, delete and refresh calls are passed straight to
 * suspend extensions of the client and are not wrapped here, so those helpers are expected to
 * choose their own dispatcher.
 */
internal object DesktopMorgaCloudService : MorgaCloudService {
    /**
     * The single client shared by every call below, built with MORGA_CLOUD_API_URL when this
     * object is first touched. Only the translation, admin-account, delete and refresh methods use
     * it directly. The helpers reached through withContext get no client argument from this file.
     */
    internal val client = MorgaCloudClient(MORGA_CLOUD_API_URL)

    /**
     * Returns the client's result as it is, with no dispatcher switch and no error handling, so
     * any exception from the client reaches the caller.
     */
    override suspend fun publicTranslations(): MorgaTranslationSnapshot = client.loadMorgaPublicTranslations()
    override suspend fun adminTranslations(session: MorgaCloudSession): MorgaTranslationSnapshot =
        client.loadMorgaAdminTranslations(session)
    /**
     * revision, key and the nullable values map are passed through unchanged. Whatever a null map
     * means is settled by saveMorgaTranslation, not here.
     */
    override suspend fun updateTranslation(
        session: MorgaCloudSession,
        revision: Long,
        key: String,
        values: Map<String, String>?,
    ): MorgaTranslationSnapshot = client.saveMorgaTranslation(session, revision, key, values)
    /**
     * The String the IO helper returns is handed back unchanged. Exceptions thrown inside
     * withContext come out of this suspend call to the caller.
     */
    override suspend fun enableTeamCalendarIdentity(session: MorgaCloudSession, vaultKey: String): String =
        withContext(Dispatchers.IO) { enableTeamCalendarIdentityOnIo(session, vaultKey) }

    override suspend fun confirmTeamCalendarPeer(
        session: MorgaCloudSession,
        vaultKey: String,
        code: String,
        calendarId: String?,
    ) {
        // The block body drops the helper's result, so this override returns Unit whatever the
        // helper returns.
        withContext(Dispatchers.IO) { confirmTeamCalendarPeerOnIo(session, vaultKey, code, calendarId) }
    }

    /**
     * Blocks on Dispatchers.IO until the helper returns the summary for the given id and name.
     */
    override suspend fun createTeamCalendar(
        session: MorgaCloudSession,
        vaultKey: String,
        id: String,
        name: String,
    ): TeamCalendarSummary =
        withContext(Dispatchers.IO) { createTeamCalendarOnIo(session, vaultKey, id, name) }

    /**
     * Each of these team-calendar methods passes the vault or session key straight through. None
     * of them checks or changes it here.
     */
    override suspend fun listOwnedTeamCalendars(
        session: MorgaCloudSession,
        vaultKey: String,
    ): List<TeamCalendarSummary> =
        withContext(Dispatchers.IO) { listOwnedTeamCalendarsOnIo(session, vaultKey) }

    override suspend fun teamCalendarSharing(
        session: MorgaCloudSession,
        key: String,
        id: String,
    ): TeamCalendarSharing =
        withContext(Dispatchers.IO) { teamCalendarSharingOnIo(session, key, id) }

    /**
     * expected and buffers go to the IO helper unchanged. This layer makes no comparison against
     * the current sharing state.
     */
    override suspend fun setPublicationSharedBuffers(
        session: MorgaCloudSession,
        key: String,
        id: String,
        expected: Long,
        buffers: CalendarShareTimeBuffers,
    ): TeamCalendarSharing =
        withContext(Dispatchers.IO) { setPublicationSharedBuffersOnIo(session, key, id, expected, buffers) }

    /**
     * expected, role and buffers are all nullable and passed through as they are. Any meaning
     * given to null is decided in setTeamCalendarMemberOnIo.
     */
    override suspend fun setTeamCalendarMember(
        session: MorgaCloudSession,
        key: String,
        id: String,
        recipient: String,
        expected: TeamCalendarRole?,
        role: TeamCalendarRole?,
        buffers: CalendarShareTimeBuffers?,
    ): TeamCalendarSharing =
        withContext(Dispatchers.IO) {
            setTeamCalendarMemberOnIo(session, key, id, recipient, expected, role, buffers)
        }

    /**
     * The email and code are not normalised here, and role is required here, unlike
     * setTeamCalendarMember.
     */
    override suspend fun shareTeamCalendarWithContact(
        session: MorgaCloudSession,
        key: String,
        id: String,
        email: String,
        code: String,
        role: TeamCalendarRole,
        buffers: CalendarShareTimeBuffers?,
    ): TeamCalendarSharing =
        withContext(Dispatchers.IO) {
            shareTeamCalendarWithContactOnIo(session, key, id, email, code, role, buffers)
        }

    override suspend fun teamCalendarContact(
        session: MorgaCloudSession,
        key: String,
        email: String,
    ): TeamCalendarContact =
        withContext(Dispatchers.IO) { teamCalendarContactOnIo(session, key, email) }

    /**
     * replacementFingerprint is the only argument that separates this from
     * shareTeamCalendarWithContact, and it is passed through as it is.
     */
    override suspend fun shareTeamCalendarByAddress(
        session: MorgaCloudSession,
        key: String,
        id: String,
        email: String,
        replacementFingerprint: String,
        role: TeamCalendarRole,
        buffers: CalendarShareTimeBuffers?,
    ): TeamCalendarSharing =
        withContext(Dispatchers.IO) {
            shareTeamCalendarByAddressOnIo(
                session,
                key,
                id,
                email,
                replacementFingerprint,
                role,
                buffers,
            )
        }

    /**
     * This is the only contact lookup here that takes no key, so the helper gets just the session
     * and the address.
     */
    override suspend fun teamCalendarContactStatus(
        session: MorgaCloudSession,
        email: String,
    ): String = withContext(Dispatchers.IO) { teamCalendarContactStatusOnIo(session, email) }

    /**
     * The Boolean comes from the IO helper, and no caching happens at this layer.
     */
    override suspend fun isVerifiedTeamCalendarContact(
        session: MorgaCloudSession,
        key: String,
        email: String,
    ): Boolean = withContext(Dispatchers.IO) { isVerifiedTeamCalendarContactOnIo(session, key, email) }

    override suspend fun rotateTeamCalendarKeys(
        session: MorgaCloudSession,
        key: String,
        id: String,
    ): TeamCalendarSharing =
        withContext(Dispatchers.IO) { rotateTeamCalendarKeysOnIo(session, key, id) }

    /**
     * The snapshot returned here has the same type as the snapshot parameter of
     * encryptTeamOriginalChanges below.
     */
    override suspend fun readTeamOriginals(
        session: MorgaCloudSession,
        key: String,
        teamId: String,
    ): MorgaTeamOriginalSnapshot =
        withContext(Dispatchers.IO) { readTeamOriginalsOnIo(session, key, teamId) }

    /**
     * The String returned has the type that writeTeamOriginalChanges takes as its body, which lets
     * a caller chain read, encrypt and write. Here source is non-null, unlike in
     * encryptHostedDavTeamChanges.
     */
    override suspend fun encryptTeamOriginalChanges(
        session: MorgaCloudSession,
        key: String,
        snapshot: MorgaTeamOriginalSnapshot,
        changes: List<MorgaDavTeamChange>,
        source: MorgaDavTeamChange,
        metadata: TeamCalendarMetadataChange?,
    ): String =
        withContext(Dispatchers.IO) {
            encryptTeamOriginalChangesOnIo(session, key, snapshot, changes, source, metadata)
        }

    /**
     * Takes only the session and the prepared body. The key and the snapshot are not needed at
     * this step.
     */
    override suspend fun writeTeamOriginalChanges(session: MorgaCloudSession, body: String): String =
        withContext(Dispatchers.IO) { writeTeamOriginalChangesOnIo(session, body) }

    /**
     * Metadata decoding and renaming are synchronous and delegate to the JVM helpers on the
     * caller's thread.
     */
    override fun decodeTeamCalendarMetadata(value: String): TeamCalendarSourceMetadata =
        decodeTeamCalendarMetadataJvm(value)

    /**
     * Returns the String from renameTeamCalendarMetadataJvm, and the value passed in is left as it
     * was.
     */
    override fun renameTeamCalendarMetadata(value: String, name: String): String =
        renameTeamCalendarMetadataJvm(value, name)

    /**
     * ids is nullable but selected is not. Both go unchanged to the IO helper.
     */
    override suspend fun readTeamCalendars(
        session: MorgaCloudSession,
        key: String,
        ids: List<String>?,
        selected: List<String>,
    ): List<TeamCalendarFeed> =
        withContext(Dispatchers.IO) { readTeamCalendarsOnIo(session, key, ids, selected) }

    /**
     * busy and details are nullable here, while writePublicationTimeBuffers below requires both.
     * The Long result comes from the helper.
     */
    override suspend fun writeTeamCalendarEvent(
        session: MorgaCloudSession,
        key: String,
        calendarId: String,
        recordId: String,
        revision: Long,
        busy: String?,
        details: String?,
    ): Long =
        withContext(Dispatchers.IO) {
            writeTeamCalendarEventOnIo(session, key, calendarId, recordId, revision, busy, details)
        }

    override suspend fun writePublicationTimeBuffers(
        session: MorgaCloudSession,
        key: String,
        calendarId: String,
        recordId: String,
        revision: Long,
        busy: String,
        details: String,
    ): Long =
        withContext(Dispatchers.IO) {
            writePublicationTimeBuffersOnIo(
                session,
                key,
                calendarId,
                recordId,
                revision,
                busy,
                details,
            )
        }

    /**
     * Needs only the session, with no key.
     */
    override suspend fun listKnownDeviceIds(session: MorgaCloudSession): List<String> =
        withContext(Dispatchers.IO) { listKnownDeviceIdsOnIo(session) }

    /**
     * Synchronous, with no dispatcher switch. The id is computed from key, session.userId and
     * sourceKey, so the same three inputs are expected to give the same id.
     */
    override fun calendarPublicationId(
        session: MorgaCloudSession,
        key: String,
        sourceKey: String,
    ): String = TeamCalendarCrypto.publicationId(key, session.userId, sourceKey)

    override suspend fun prepareCalendarPublication(
        session: MorgaCloudSession,
        key: String,
        sourceId: String,
    ): CalendarPublicationTarget =
        withContext(Dispatchers.IO) { prepareCalendarPublicationOnIo(session, key, sourceId) }

    /**
     * Runs on the caller's dispatcher. Only the nested prepareCalendarPublication and
     * publishExistingCalendar calls move to IO.
     */
    override suspend fun refreshCalendarPublication(
        session: MorgaCloudSession,
        key: String,
        accountId: String,
        source: TeamCalendarPublicationSource,
    ) {
        // Throws IllegalStateException with this message before any work starts if the given
        // account differs from the session's user. Example: accountId "a" with session.userId "b"
        // fails here.
        check(accountId == session.userId) { "Das angemeldete MOrga-Konto hat sich geändert." }
        // The same source key and origin as the controller's first publication of this calendar.
        val sourceKey = if (source.deviceScoped) CollectionFields.encode(session.deviceId, source.id) else source.id
        // The bare id, or for a device-scoped source the id encoded together with
        // session.deviceId, is passed as the sourceId argument. Example: deviceScoped false with
        // id "x" uses "x" as it is.
        val target = prepareCalendarPublication(session, key, sourceKey)
        // A target that is not yet published is left alone, so a refresh never creates a
        // publication on its own.
        if (!target.isPublished()) return
        // The branches are tested in order, so a source matching both predicates gets "morga".
        // Anything else gets an empty origin.
        val origin = when {
            source.id.isMorgaLocalCalendarSource() -> "morga"
            // Uses the token derived from the device id, not the raw session.deviceId.
            source.id.isDeviceCalendarSource() -> "device:${calendarPublicationDeviceToken(session.deviceId)}"
            else -> ""
        }
        // source.loadSnapshot() runs in this function's context before the switch to IO. The
        // summary returned is dropped, because this method returns Unit.
        publishExistingCalendar(session, key, target, source.name, source.loadSnapshot(), source.separate, origin)
    }

    override suspend fun publishExistingCalendar(
        session: MorgaCloudSession,
        key: String,
        target: CalendarPublicationTarget,
        name: String,
        events: List<CalendarEvent>,
        separate: Boolean,
        sourceOrigin: String,
    ): TeamCalendarSummary =
        withContext(Dispatchers.IO) {
            // The helper's parameters are ordered target, session, key, events, separate, name,
            // sourceOrigin, which differs from this method's order. name and sourceOrigin are both
            // Strings, so swapping them would still compile.
            publishExistingCalendarOnIo(
                target,
                session,
                key,
                events,
                separate,
                name,
                sourceOrigin,
            )
        }

    /**
     * existingDeviceId is nullable and goes to the helper unchanged. The session returned is
     * whatever loginOnIo builds.
     */
    override suspend fun login(
        email: String,
        password: String,
        existingDeviceId: String?,
    ): MorgaCloudSession =
        withContext(Dispatchers.IO) { loginOnIo(email, password, existingDeviceId) }

    /**
     * A null membership from the helper is passed to the caller as null, not turned into an error.
     */
    override suspend fun accountMembership(session: MorgaCloudSession): MorgaAccountMembership? =
        withContext(Dispatchers.IO) { accountMembershipOnIo(session) }

    override suspend fun listAdminAccounts(session: MorgaCloudSession): List<MorgaAdminAccount> =
        client.listMorgaAdminAccounts(session)

    /**
     * role and plan are nullable and forwarded without checks.
     */
    override suspend fun updateAdminAccount(
        session: MorgaCloudSession,
        account: MorgaAdminAccount,
        role: String?,
        plan: String?,
    ): MorgaAdminAccount = client.updateMorgaAdminAccount(session, account, role, plan)

    /**
     * The Boolean comes straight from the client.
     */
    override suspend fun deleteAccount(session: MorgaCloudSession, password: String): Boolean =
        client.deleteMorgaAccount(session, password)

    override suspend fun logout(session: MorgaCloudSession) {
        withContext(Dispatchers.IO) { logoutOnIo(session) }
    }

    /**
     * Called on MorgaCloudClient itself, not on the shared client, so it does not use the
     * configured API URL. It is not suspending.
     */
    override fun prepareRefreshToken(): String = MorgaCloudClient.prepareRefreshToken()
    /**
     * Returns the session the client produces, and nothing is stored in this object.
     */
    override suspend fun refresh(session: MorgaCloudSession): MorgaCloudSession = client.refreshMorgaSession(session)
    /**
     * The nullable result is the type that openVaultWithPassword and openVaultWithKey take once it
     * is checked to be non-null.
     */
    override suspend fun downloadVault(session: MorgaCloudSession): MorgaRemoteVault? =
        withContext(Dispatchers.IO) { downloadVaultOnIo(session) }

    /**
     * Takes no session, so this step gets only the plaintext and password. The prepared vault it
     * returns is what createVault takes.
     */
    override suspend fun prepareVault(plaintext: String, password: String): MorgaPreparedVault =
        withContext(Dispatchers.IO) { prepareVaultOnIo(plaintext, password) }

    override suspend fun openVaultWithPassword(
        vault: MorgaRemoteVault,
        password: String,
    ): MorgaOpenedVault = withContext(Dispatchers.IO) { openVaultWithPasswordOnIo(vault, password) }

    /**
     * Gets the whole list of wrappings and the password, and returns the helper's String.
     */
    override suspend fun unwrapVaultPasswordKey(
        wrappings: List<MorgaVaultKeyWrapping>,
        password: String,
    ): String = withContext(Dispatchers.IO) { unwrapVaultPasswordKeyOnIo(wrappings, password) }

    override suspend fun openVaultWithKey(
        vault: MorgaRemoteVault,
        vaultKey: String,
    ): MorgaOpenedVault = withContext(Dispatchers.IO) { openVaultWithKeyOnIo(vault, vaultKey) }

    /**
     * The cipher returned has the type that updateVault takes. vaultId, plaintext and vaultKey are
     * passed on unchanged.
     */
    override suspend fun encryptVault(
        vaultId: String,
        plaintext: String,
        vaultKey: String,
    ): MorgaVaultCipher = withContext(Dispatchers.IO) { encryptVaultOnIo(vaultId, plaintext, vaultKey) }

    /**
     * The same recordId and vaultKey given here are needed again by openCalendarOriginal for the
     * matching cipher.
     */
    override suspend fun encryptCalendarOriginal(
        recordId: String,
        plaintext: String,
        vaultKey: String,
    ): MorgaVaultCipher =
        withContext(Dispatchers.IO) { encryptCalendarOriginalOnIo(recordId, plaintext, vaultKey) }

    override suspend fun openCalendarOriginal(
        recordId: String,
        cipher: MorgaVaultCipher,
        vaultKey: String,
    ): String = withContext(Dispatchers.IO) { openCalendarOriginalOnIo(recordId, cipher, vaultKey) }

    /**
     * Takes the same inputs as encryptCalendarOriginal but calls a separate helper, so the two
     * kinds of record are not interchangeable at this layer.
     */
    override suspend fun encryptCalendarSource(
        recordId: String,
        plaintext: String,
        vaultKey: String,
    ): MorgaVaultCipher =
        withContext(Dispatchers.IO) { encryptCalendarSourceOnIo(recordId, plaintext, vaultKey) }

    override suspend fun openCalendarSource(
        recordId: String,
        cipher: MorgaVaultCipher,
        vaultKey: String,
    ): String = withContext(Dispatchers.IO) { openCalendarSourceOnIo(recordId, cipher, vaultKey) }

    override suspend fun createVault(
        session: MorgaCloudSession,
        prepared: MorgaPreparedVault,
    ): Long = withContext(Dispatchers.IO) { createVaultOnIo(session, prepared) }

    /**
     * expectedRevision and cipher are passed through, and the Long result comes from
     * updateVaultOnIo.
     */
    override suspend fun updateVault(
        session: MorgaCloudSession,
        expectedRevision: Long,
        cipher: MorgaVaultCipher,
    ): Long = withContext(Dispatchers.IO) { updateVaultOnIo(session, expectedRevision, cipher) }

    /**
     * Runs on Dispatchers.Default, the pool for CPU-bound work, rather than IO. The helper name
     * carries that split.
     */
    override suspend fun calendarAttachmentId(
        userId: String,
        base64: String,
        vaultKey: String,
    ): String =
        withContext(Dispatchers.Default) { calendarAttachmentIdOnDefault(userId, base64, vaultKey) }

    override suspend fun hasCalendarAttachment(session: MorgaCloudSession, id: String): Boolean =
        withContext(Dispatchers.IO) { hasCalendarAttachmentOnIo(session, id) }

    /**
     * Like the other Unit-returning writes, a successful return only means the helper did not
     * throw.
     */
    override suspend fun putCalendarAttachment(
        session: MorgaCloudSession,
        id: String,
        cipher: MorgaVaultCipher,
    ) {
        withContext(Dispatchers.IO) { putCalendarAttachmentOnIo(session, id, cipher) }
    }

    override suspend fun getCalendarAttachment(
        session: MorgaCloudSession,
        id: String,
    ): MorgaVaultCipher = withContext(Dispatchers.IO) { getCalendarAttachmentOnIo(session, id) }

    /**
     * No attachment id is passed, only calendarId and the cipher, unlike
     * getTeamCalendarAttachment.
     */
    override suspend fun putTeamCalendarAttachment(
        session: MorgaCloudSession,
        calendarId: String,
        cipher: MorgaVaultCipher,
    ) {
        withContext(Dispatchers.IO) { putTeamCalendarAttachmentOnIo(session, calendarId, cipher) }
    }

    override suspend fun getTeamCalendarAttachment(
        session: MorgaCloudSession,
        calendarId: String,
        id: String,
    ): MorgaVaultCipher =
        withContext(Dispatchers.IO) { getTeamCalendarAttachmentOnIo(session, calendarId, id) }

    /**
     * Runs on Dispatchers.Default like calendarAttachmentId, since it takes no session.
     */
    override suspend fun plaintextHash(plaintext: String): String =
        withContext(Dispatchers.Default) { plaintextHashOnDefault(plaintext) }

    /**
     * Nullable counterpart of ownedInventory. Each calls its own helper, so their handling of a
     * missing inventory can differ.
     */
    override suspend fun optionalOwnedInventory(session: MorgaCloudSession): MorgaOwnedInventory? =
        withContext(Dispatchers.IO) { optionalOwnedInventoryOnIo(session) }

    override suspend fun ownedInventory(session: MorgaCloudSession): MorgaOwnedInventory =
        withContext(Dispatchers.IO) { ownedInventoryOnIo(session) }

    /**
     * The receipt returned is the helper's value, passed through unchanged.
     */
    override suspend fun submitOwnedInventory(
        session: MorgaCloudSession,
        submission: MorgaOwnedInventorySubmission,
    ): MorgaOwnedInventoryReceipt =
        withContext(Dispatchers.IO) { submitOwnedInventoryOnIo(session, submission) }

    /**
     * The method, endpoint, query, body and changes are all forwarded verbatim. Nothing checks
     * here that the method name or endpoint is valid.
     */
    override suspend fun hostedDavRequest(
        session: MorgaCloudSession,
        method: String,
        endpoint: String,
        query: Map<String, String>,
        body: String?,
        changes: List<MorgaSyncChange>?,
    ): String = withContext(Dispatchers.IO) {
        hostedDavRequestOnIo(session, method, endpoint, query, body, changes)
    }

    /**
     * The snapshot returned has the type that encryptHostedDavTeamChanges takes.
     */
    override suspend fun readHostedDavTeam(
        session: MorgaCloudSession,
        key: String,
        collectionId: String,
        epoch: Long,
        teamId: String,
    ): MorgaDavTeamSnapshot =
        withContext(Dispatchers.IO) {
            readHostedDavTeamOnIo(session, key, collectionId, epoch, teamId)
        }

    /**
     * Here source is nullable, unlike in encryptTeamOriginalChanges. The helper returns a String
     * body.
     */
    override suspend fun encryptHostedDavTeamChanges(
        session: MorgaCloudSession,
        key: String,
        snapshot: MorgaDavTeamSnapshot,
        changes: List<MorgaDavTeamChange>,
        source: MorgaDavTeamChange?,
        metadata: TeamCalendarMetadataChange?,
    ): String = withContext(Dispatchers.IO) {
        encryptHostedDavTeamChangesOnIo(session, key, snapshot, changes, source, metadata)
    }

    override suspend fun getHostedDavTeamFile(
        session: MorgaCloudSession,
        collectionId: String,
        epoch: Long,
        teamId: String,
        id: String,
    ): MorgaVaultCipher =
        withContext(Dispatchers.IO) {
            getHostedDavTeamFileOnIo(session, collectionId, epoch, teamId, id)
        }

    /**
     * epoch and teamEpoch are separate Longs in this signature, and both are passed on.
     */
    override suspend fun putHostedDavTeamFile(
        session: MorgaCloudSession,
        collectionId: String,
        epoch: Long,
        teamId: String,
        teamEpoch: Long,
        cipher: MorgaVaultCipher,
    ) {
        withContext(Dispatchers.IO) {
            putHostedDavTeamFileOnIo(session, collectionId, epoch, teamId, teamEpoch, cipher)
        }
    }

    /**
     * after, limit and the nullable expectedSyncRevision are passed unchanged. No paging loop runs
     * here, so one call returns one page.
     */
    override suspend fun hostedDavRecords(
        session: MorgaCloudSession,
        collectionId: String,
        epoch: Long,
        after: Long,
        limit: Int,
        expectedSyncRevision: Long?,
    ): MorgaDavPrivatePage =
        withContext(Dispatchers.IO) {
            hostedDavRecordsOnIo(session, collectionId, epoch, after, limit, expectedSyncRevision)
        }

    /**
     * The query map alone identifies the file. The cipher is returned without being opened.
     */
    override suspend fun downloadHostedDavFile(
        session: MorgaCloudSession,
        query: Map<String, String>,
    ): MorgaVaultCipher = withContext(Dispatchers.IO) { downloadHostedDavFileOnIo(session, query) }

    override suspend fun uploadHostedDavFile(
        session: MorgaCloudSession,
        query: Map<String, String>,
        cipher: MorgaVaultCipher,
    ) {
        withContext(Dispatchers.IO) { uploadHostedDavFileOnIo(session, query, cipher) }
    }

    /**
     * records uses the same change type as the sync pushes below.
     */
    override suspend fun registerCalendarFileReferences(
        session: MorgaCloudSession,
        collectionId: String,
        records: List<MorgaSyncChange>,
    ) {
        withContext(Dispatchers.IO) { registerCalendarFileReferencesOnIo(session, collectionId, records) }
    }

    /**
     * A single call fetches one batch after sinceRevision, limited by limit. Any looping is left
     * to the caller.
     */
    override suspend fun downloadSyncRecords(
        session: MorgaCloudSession,
        sinceRevision: Long,
        limit: Int,
    ): MorgaSyncBatch = withContext(Dispatchers.IO) { downloadSyncRecordsOnIo(session, sinceRevision, limit) }

    /**
     * Differs from pushSyncRecords only by expectedCalendarRevision, which is passed to a separate
     * helper.
     */
    override suspend fun pushCalendarSyncRecords(
        session: MorgaCloudSession,
        expectedCalendarRevision: Long,
        changes: List<MorgaSyncChange>,
    ): MorgaSyncApplyResult =
        withContext(Dispatchers.IO) { pushCalendarSyncRecordsOnIo(session, expectedCalendarRevision, changes) }

    /**
     * If the caller is cancelled while the helper is running, withContext does not interrupt that
     * blocking code. It can still throw CancellationException afterwards, so a push that already
     * reached the server may report no result.
     */
    override suspend fun pushSyncRecords(
        session: MorgaCloudSession,
        changes: List<MorgaSyncChange>,
    ): MorgaSyncApplyResult = withContext(Dispatchers.IO) { pushSyncRecordsOnIo(session, changes) }
}
