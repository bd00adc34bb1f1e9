package de.teltedex.caldavmail.domain

class MorgaCloudController(
    internal val service: MorgaCloudService,
    internal val vaultStateStore: MorgaVaultStateStore,
) {
    /**
     * Throws IllegalStateException if there is no session or no usable vault. Either way, nothing
     * is transported or adopted.
     */
    suspend fun synchronizeAddressBooks(
        repository: AddressBookRepository,
        pendingLocalBooks: AddressBookRepository? = null,
    ): CollectionSyncResult {
        val session = loadFreshSession()
            ?: error("Bitte zuerst bei MOrga anmelden.")
        // The repository must belong to the signed-in user, or this throws
        // IllegalArgumentException before the vault is read.
        require(repository.scope == session.userId) { "Das Adressbuch gehört zu einem anderen Benutzer." }
        // A stored vault for another user counts as locked, the same as having none.
        val vault = vaultStateStore.load()
            ?.takeIf { it.userId == session.userId }
            ?: error("Bitte zuerst den MOrga-Tresor entsperren.")
        val transport = collectionTransport(
            session = session,
            vaultKey = vault.vaultKey,
            transport = { repository.pendingRecords() },
            createOnServer = { remote: MorgaSyncRecord, payload: String -> repository.applyRemote(remote, payload) },
        )
        // Local books are committed before the server sync; a failure there aborts it.
        if (pendingLocalBooks != null) {
            transport.commitLocally { repository.adoptBooksFrom(pendingLocalBooks) }
        }
        return repository.synchronize(transport)
    }

    suspend fun enableTeamCalendarIdentity(): String? = withTeamCalendarSession(service::enableTeamCalendarIdentityOperation)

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
        withTeamCalendarSession(service::listOwnedTeamCalendarsOperation)

    suspend fun teamCalendarSharing(id: String): TeamCalendarSharing =
        withTeamCalendarSession { session, key -> service.teamCalendarSharing(session, key, id) }

    internal suspend fun calendarPublicationTarget(sourceId: String, deviceScoped: Boolean): CalendarPublicationTarget =
        withTeamCalendarSession { session, key -> findCalendarPublication(session, key, sourceId, deviceScoped) }

    internal suspend fun calendarPublicationSharing(sourceId: String, deviceScoped: Boolean): TeamCalendarSharing =
        withTeamCalendarSession { session, key ->
            val publication = findCalendarPublication(session, key, sourceId, deviceScoped)
            // Revision 0 gets an empty, unshared result without a second call to the service.
            if (publication.revision == 0L) TeamCalendarSharing(emptyList(), false) else service.teamCalendarSharing(session, key, publication.id)
        }
}
