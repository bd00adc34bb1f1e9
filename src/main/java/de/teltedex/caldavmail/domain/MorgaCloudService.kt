/*
 * Declares the contract between the app and a cloud backend: account sessions, an encrypted vault,
 * record sync, hosted DAV, team calendars, attachments, calendar publication and admin tools. Only
 * login, refresh, logout, the vault methods without bodies and plaintextHash must be implemented.
 * Every other member has a default that either returns a neutral value or throws, so an
 * implementation overrides only what its backend offers. A session returned by login or refresh is
 * threaded through nearly every call. A vault key string, obtained by opening or unwrapping the
 * vault, feeds the encrypt and open methods.
 */
package de.teltedex.caldavmail.domain

interface MorgaCloudService {
    /**
     * Nearly every other member takes the session returned here; existingDeviceId may be null, and
     * how it is used is left to the implementation.
     */
    suspend fun login(email: String, password: String, existingDeviceId: String?): MorgaCloudSession
    /**
     * Returns a session instead of changing the given one, so callers must keep the returned value
     * for later calls.
     */
    suspend fun refresh(session: MorgaCloudSession): MorgaCloudSession
    /**
     * Not suspending, unlike its neighbours; the default offers no token (null).
     */
    fun prepareRefreshToken(): String? = null
    /**
     * The default returns a default-constructed membership rather than null, although the type
     * allows null.
     */
    suspend fun accountMembership(session: MorgaCloudSession): MorgaAccountMembership? = MorgaAccountMembership()
    /**
     * With no override this yields revision -1 and an empty map, so callers get an empty snapshot
     * instead of an exception.
     */
    suspend fun publicTranslations(): MorgaTranslationSnapshot = MorgaTranslationSnapshot(-1L, emptyMap())
    /**
     * The admin defaults throw MorgaAdminFailure with "admin_required", while most other
     * unsupported features here throw IllegalStateException through error().
     */
    suspend fun adminTranslations(session: MorgaCloudSession): MorgaTranslationSnapshot =
        throw MorgaAdminFailure("admin_required")
    /**
     * The default fails before revision, key or values are looked at; values may be null.
     */
    suspend fun updateTranslation(
        session: MorgaCloudSession,
        revision: Long,
        key: String,
        values: Map<String, String>?
    ): MorgaTranslationSnapshot = throw MorgaAdminFailure("admin_required")
    suspend fun listAdminAccounts(session: MorgaCloudSession): List<MorgaAdminAccount> =
        throw MorgaAdminFailure("admin_required")
    /**
     * role and plan are nullable, so an override can change either one alone.
     */
    suspend fun updateAdminAccount(
        session: MorgaCloudSession,
        account: MorgaAdminAccount,
        role: String?,
        plan: String?
    ): MorgaAdminAccount = throw MorgaAdminFailure("admin_required")
    suspend fun logout(session: MorgaCloudSession)
    /**
     * The default throws instead of returning false, so a false result can only come from an
     * override.
     */
    suspend fun deleteAccount(session: MorgaCloudSession, password: String): Boolean {
        error("MOrga-Kontolöschung wird von diesem Dienst nicht unterstützt.")
    }
    /**
     * Nullable result: callers must handle the case where no remote vault is returned.
     */
    suspend fun downloadVault(session: MorgaCloudSession): MorgaRemoteVault?
    suspend fun prepareVault(plaintext: String, password: String): MorgaPreparedVault
    /**
     * One of two ways to open a vault; openVaultWithKey does the same from a key string already
     * held.
     */
    suspend fun openVaultWithPassword(vault: MorgaRemoteVault, password: String): MorgaOpenedVault
    /**
     * Returns the key as a String, the same type the vaultKey parameters below take.
     */
    suspend fun unwrapVaultPasswordKey(wrappings: List<MorgaVaultKeyWrapping>, password: String): String {
        error("Dieser Dienst unterstützt das gezielte Entsperren noch nicht.")
    }
    suspend fun openVaultWithKey(vault: MorgaRemoteVault, vaultKey: String): MorgaOpenedVault
    /**
     * Produces the MorgaVaultCipher that updateVault stores.
     */
    suspend fun encryptVault(vaultId: String, plaintext: String, vaultKey: String): MorgaVaultCipher
    /**
     * Each encrypt method in this group has an open counterpart taking the same recordId and
     * vaultKey; all four throw by default.
     */
    suspend fun encryptCalendarOriginal(recordId: String, plaintext: String, vaultKey: String): MorgaVaultCipher {
        error("Das Kalenderoriginal-Format wird von diesem Cloud-Dienst nicht unterstützt.")
    }
    suspend fun openCalendarOriginal(recordId: String, cipher: MorgaVaultCipher, vaultKey: String): String {
        error("Das Kalenderoriginal-Format wird von diesem Cloud-Dienst nicht unterstützt.")
    }
    suspend fun encryptCalendarSource(recordId: String, plaintext: String, vaultKey: String): MorgaVaultCipher {
        error("Das Kalenderquellen-Originalformat wird von diesem Cloud-Dienst nicht unterstützt.")
    }
    suspend fun openCalendarSource(recordId: String, cipher: MorgaVaultCipher, vaultKey: String): String {
        error("Das Kalenderquellen-Originalformat wird von diesem Cloud-Dienst nicht unterstützt.")
    }
    /**
     * Returns a Long; updateVault takes one back as expectedRevision and returns another Long.
     */
    suspend fun createVault(session: MorgaCloudSession, prepared: MorgaPreparedVault): Long
    suspend fun updateVault(session: MorgaCloudSession, expectedRevision: Long, cipher: MorgaVaultCipher): Long
    suspend fun plaintextHash(plaintext: String): String
    /**
     * The two inventory defaults differ: this one returns null, while ownedInventory throws.
     */
    suspend fun optionalOwnedInventory(session: MorgaCloudSession): MorgaOwnedInventory? = null
    suspend fun ownedInventory(session: MorgaCloudSession): MorgaOwnedInventory {
        error("Die Bestandsinventur wird von diesem Cloud-Dienst nicht unterstützt.")
    }
    suspend fun submitOwnedInventory(
        session: MorgaCloudSession,
        submission: MorgaOwnedInventorySubmission
    ): MorgaOwnedInventoryReceipt {
        error("Die Bestandsinventur wird von diesem Cloud-Dienst nicht unterstützt.")
    }
    /**
     * Generic hosted DAV call; query defaults to an empty map and body and changes default to
     * null.
     */
    suspend fun hostedDavRequest(
        session: MorgaCloudSession,
        method: String,
        endpoint: String,
        query: Map<String, String> = emptyMap(),
        body: String? = null,
        changes: List<MorgaSyncChange>? = null
    ): String {
        error("Gehostetes DAV wird von diesem Cloud-Dienst nicht unterstützt.")
    }
    /**
     * Paging input: epoch, an after position and limit; expectedSyncRevision is nullable.
     */
    suspend fun hostedDavRecords(
        session: MorgaCloudSession,
        collectionId: String,
        epoch: Long,
        after: Long,
        limit: Int,
        expectedSyncRevision: Long?
    ): MorgaDavPrivatePage {
        error("Der gezielte DAV-Datensatzabruf wird von diesem Cloud-Dienst nicht unterstützt.")
    }
    suspend fun downloadHostedDavFile(session: MorgaCloudSession, query: Map<String, String>): MorgaVaultCipher {
        error("Der gezielte DAV-Dateiabruf wird von diesem Cloud-Dienst nicht unterstützt.")
    }
    suspend fun uploadHostedDavFile(session: MorgaCloudSession, query: Map<String, String>, cipher: MorgaVaultCipher) {
        error("Die gezielte DAV-Dateisicherung wird von diesem Cloud-Dienst nicht unterstützt.")
    }
    suspend fun readHostedDavTeam(
        session: MorgaCloudSession,
        key: String,
        collectionId: String,
        epoch: Long,
        teamId: String
    ): MorgaDavTeamSnapshot {
        error("Der gezielte Teamabruf wird von diesem Cloud-Dienst nicht unterstützt.")
    }
    /**
     * source is nullable here but required in encryptTeamOriginalChanges; metadata defaults to
     * null.
     */
    suspend fun encryptHostedDavTeamChanges(
        session: MorgaCloudSession,
        key: String,
        snapshot: MorgaDavTeamSnapshot,
        changes: List<MorgaDavTeamChange>,
        source: MorgaDavTeamChange?,
        metadata: TeamCalendarMetadataChange? = null
    ): String {
        error("Die Teamkohorten-Verschlüsselung wird von diesem Cloud-Dienst nicht unterstützt.")
    }
    suspend fun readTeamOriginals(
        session: MorgaCloudSession,
        key: String,
        teamId: String
    ): MorgaTeamOriginalSnapshot {
        error("Der normale Teamoriginalabruf wird nicht unterstützt.")
    }
    /**
     * The String returned by this method is the same type writeTeamOriginalChanges takes as body.
     */
    suspend fun encryptTeamOriginalChanges(
        session: MorgaCloudSession,
        key: String,
        snapshot: MorgaTeamOriginalSnapshot,
        changes: List<MorgaDavTeamChange>,
        source: MorgaDavTeamChange,
        metadata: TeamCalendarMetadataChange?
    ): String {
        error("Die normale Teamoriginaländerung wird nicht unterstützt.")
    }
    suspend fun writeTeamOriginalChanges(session: MorgaCloudSession, body: String): String {
        error("Die normale Teamoriginaländerung wird nicht unterstützt.")
    }
    suspend fun getHostedDavTeamFile(
        session: MorgaCloudSession,
        collectionId: String,
        epoch: Long,
        teamId: String,
        id: String
    ): MorgaVaultCipher {
        error("Der gezielte Teamdateiabruf wird von diesem Cloud-Dienst nicht unterstützt.")
    }
    suspend fun putHostedDavTeamFile(
        session: MorgaCloudSession,
        collectionId: String,
        epoch: Long,
        teamId: String,
        teamEpoch: Long,
        cipher: MorgaVaultCipher
    ) {
        error("Die gezielte Teamdateisicherung wird von diesem Cloud-Dienst nicht unterstützt.")
    }
    /**
     * The default reports nothing new, echoing sinceRevision with the flag false: sinceRevision 42
     * gives MorgaSyncBatch(emptyList(), 42, false). limit defaults to 500.
     */
    suspend fun downloadSyncRecords(
        session: MorgaCloudSession,
        sinceRevision: Long,
        limit: Int = 500
    ): MorgaSyncBatch = MorgaSyncBatch(emptyList(), sinceRevision, false)
    /**
     * This takes a plain change list, while pushCalendarSyncRecords also takes an expected
     * calendar revision.
     */
    suspend fun pushSyncRecords(session: MorgaCloudSession, changes: List<MorgaSyncChange>): MorgaSyncApplyResult {
        error("Der verschlüsselte Einzeldatensatz-Sync wird von diesem Cloud-Dienst nicht unterstützt.")
    }
    suspend fun pushCalendarSyncRecords(
        session: MorgaCloudSession,
        expectedCalendarRevision: Long,
        changes: List<MorgaSyncChange>
    ): MorgaSyncApplyResult {
        error("Der atomare Kalender-Upload wird von diesem Cloud-Dienst nicht unterstützt.")
    }
    suspend fun registerCalendarFileReferences(
        session: MorgaCloudSession,
        collectionId: String,
        records: List<MorgaSyncChange>
    ) {
        error("Die Kalender-Dateizuordnung wird von diesem Dienst nicht unterstützt.")
    }
    /**
     * Takes no session, only userId, the base64 content and the vault key.
     */
    suspend fun calendarAttachmentId(userId: String, base64: String, vaultKey: String): String {
        error("Dateispeicher nicht unterstützt.")
    }
    /**
     * The default answers false while put and get throw, so callers may query without an override.
     */
    suspend fun hasCalendarAttachment(session: MorgaCloudSession, id: String): Boolean = false
    suspend fun putCalendarAttachment(
        session: MorgaCloudSession,
        id: String,
        cipher: MorgaVaultCipher
    ) {
        error("Dateispeicher nicht unterstützt.")
    }
    suspend fun getCalendarAttachment(
        session: MorgaCloudSession,
        id: String
    ): MorgaVaultCipher {
        error("Dateispeicher nicht unterstützt.")
    }
    /**
     * Team attachments are addressed by calendarId; the put method takes no file id, while the get
     * method does.
     */
    suspend fun putTeamCalendarAttachment(
        session: MorgaCloudSession,
        calendarId: String,
        cipher: MorgaVaultCipher
    ) {
        error("Teamkalender-Dateispeicher nicht unterstützt.")
    }
    suspend fun getTeamCalendarAttachment(
        session: MorgaCloudSession,
        calendarId: String,
        id: String
    ): MorgaVaultCipher {
        error("Teamkalender-Dateispeicher nicht unterstützt.")
    }
    /**
     * A no-op by default, so registering a push token never fails without an override.
     */
    suspend fun registerPushToken(session: MorgaCloudSession, token: String) = Unit
    /**
     * The team calendar defaults all throw, except the contact lookups below, which return neutral
     * values.
     */
    suspend fun enableTeamCalendarIdentity(session: MorgaCloudSession, vaultKey: String): String {
        error("Teamkalender werden von diesem Cloud-Dienst nicht unterstützt.")
    }
    suspend fun confirmTeamCalendarPeer(
        session: MorgaCloudSession,
        vaultKey: String,
        code: String,
        calendarId: String?
    ) {
        error("Teamkalender werden von diesem Cloud-Dienst nicht unterstützt.")
    }
    suspend fun createTeamCalendar(
        session: MorgaCloudSession,
        vaultKey: String,
        id: String,
        name: String
    ): TeamCalendarSummary {
        error("Teamkalender werden von diesem Cloud-Dienst nicht unterstützt.")
    }
    suspend fun listOwnedTeamCalendars(
        session: MorgaCloudSession,
        vaultKey: String
    ): List<TeamCalendarSummary> {
        error("Teamkalender werden von diesem Cloud-Dienst nicht unterstützt.")
    }
    suspend fun teamCalendarSharing(
        session: MorgaCloudSession,
        key: String,
        id: String
    ): TeamCalendarSharing {
        error("Teamkalender werden von diesem Cloud-Dienst nicht unterstützt.")
    }
    suspend fun setPublicationSharedBuffers(
        session: MorgaCloudSession,
        key: String,
        id: String,
        expected: Long,
        buffers: CalendarShareTimeBuffers
    ): TeamCalendarSharing {
        error("Gemeinsame Kalenderpuffer sind nicht verfügbar.")
    }
    /**
     * expected, role and buffers are all nullable.
     */
    suspend fun setTeamCalendarMember(
        session: MorgaCloudSession,
        key: String,
        id: String,
        recipient: String,
        expected: TeamCalendarRole?,
        role: TeamCalendarRole?,
        buffers: CalendarShareTimeBuffers?
    ): TeamCalendarSharing {
        error("Teamkalender werden von diesem Cloud-Dienst nicht unterstützt.")
    }
    suspend fun shareTeamCalendarWithContact(
        session: MorgaCloudSession,
        key: String,
        id: String,
        email: String,
        code: String,
        role: TeamCalendarRole,
        buffers: CalendarShareTimeBuffers?
    ): TeamCalendarSharing {
        error("Teamkalender werden von diesem Cloud-Dienst nicht unterstützt.")
    }
    /**
     * The two contact lookups here and teamCalendarContactStatus do not throw: they return false,
     * TeamCalendarContact("unavailable") and "unavailable".
     */
    suspend fun isVerifiedTeamCalendarContact(
        session: MorgaCloudSession,
        key: String,
        email: String
    ): Boolean = false
    suspend fun teamCalendarContact(
        session: MorgaCloudSession,
        key: String,
        email: String
    ): TeamCalendarContact = TeamCalendarContact("unavailable")
    /**
     * Unlike its neighbours, this default fails with an English message.
     */
    suspend fun shareTeamCalendarByAddress(
        session: MorgaCloudSession,
        key: String,
        id: String,
        email: String,
        replacementFingerprint: String,
        role: TeamCalendarRole,
        buffers: CalendarShareTimeBuffers?
    ): TeamCalendarSharing {
        error("Calendar sharing is unavailable")
    }
    suspend fun teamCalendarContactStatus(
        session: MorgaCloudSession,
        email: String
    ): String = "unavailable"
    suspend fun rotateTeamCalendarKeys(
        session: MorgaCloudSession,
        key: String,
        id: String
    ): TeamCalendarSharing {
        error("Teamkalender werden von diesem Cloud-Dienst nicht unterstützt.")
    }
    suspend fun readTeamCalendars(
        session: MorgaCloudSession,
        key: String,
        ids: List<String>?,
        selected: List<String>
    ): List<TeamCalendarFeed> {
        error("Teamkalender werden von diesem Cloud-Dienst nicht unterstützt.")
    }
    /**
     * Both metadata helpers are plain functions, not suspending, and throw by default.
     */
    fun decodeTeamCalendarMetadata(value: String): TeamCalendarSourceMetadata {
        error("Teamkalender-Metadaten werden nicht unterstützt.")
    }
    fun renameTeamCalendarMetadata(value: String, name: String): String {
        error("Teamkalendernamen werden nicht unterstützt.")
    }
    /**
     * busy and details are nullable here, but non-null in writePublicationTimeBuffers.
     */
    suspend fun writeTeamCalendarEvent(
        session: MorgaCloudSession,
        key: String,
        calendarId: String,
        recordId: String,
        revision: Long,
        busy: String?,
        details: String?
    ): Long {
        error("Teamkalender werden von diesem Cloud-Dienst nicht unterstützt.")
    }
    suspend fun writePublicationTimeBuffers(
        session: MorgaCloudSession,
        key: String,
        calendarId: String,
        recordId: String,
        revision: Long,
        busy: String,
        details: String
    ): Long {
        error("Kalenderfreigaben werden von diesem Cloud-Dienst nicht unterstützt.")
    }
    suspend fun prepareCalendarPublication(
        session: MorgaCloudSession,
        key: String,
        sourceId: String
    ): CalendarPublicationTarget {
        error("Kalenderfreigaben werden von diesem Cloud-Dienst nicht unterstützt.")
    }
    /**
     * Publishes the current events of [source] again, for the account [accountId]; a calendar not
     * published before stays unpublished.
     */
    suspend fun refreshCalendarPublication(
        session: MorgaCloudSession,
        key: String,
        accountId: String,
        source: TeamCalendarPublicationSource
    ) {
        error("Kalenderfreigaben werden von diesem Cloud-Dienst nicht unterstützt.")
    }
    /**
     * Defaults to an empty list, not an error.
     */
    suspend fun listKnownDeviceIds(session: MorgaCloudSession): List<String> = emptyList()
    /**
     * Not suspending, unlike the other publication methods; throws by default.
     */
    fun calendarPublicationId(
        session: MorgaCloudSession,
        key: String,
        sourceKey: String
    ): String {
        error("Kalenderfreigaben werden von diesem Cloud-Dienst nicht unterstützt.")
    }
    /**
     * separate defaults to false and sourceOrigin defaults to an empty string, so callers may omit
     * both.
     */
    suspend fun publishExistingCalendar(
        session: MorgaCloudSession,
        key: String,
        target: CalendarPublicationTarget,
        name: String,
        events: List<CalendarEvent>,
        separate: Boolean = false,
        sourceOrigin: String = ""
    ): TeamCalendarSummary {
        error("Kalenderfreigaben werden von diesem Cloud-Dienst nicht unterstützt.")
    }
}
