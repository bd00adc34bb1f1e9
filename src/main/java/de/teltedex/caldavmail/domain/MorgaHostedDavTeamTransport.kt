package de.teltedex.caldavmail.domain

/**
 * The hosted DAV side of one team calendar inside a retained calendar collection: reads the team
 * snapshot, encrypts team changes for a dav-sync.php operation, and reaches the team's files
 * through the collection (dav/team-files) instead of the plain team attachment store. The guard
 * runs after each remote call.
 */
class MorgaHostedDavTeamTransport(
    private val service: MorgaCloudService,
    private val session: MorgaCloudSession,
    private val key: String,
    private val collectionId: String,
    private val epoch: Long,
    private val teamId: String,
    private val guard: suspend () -> Unit,
) {
    /**
     * Fails unless the snapshot belongs to this collection, epoch and team, so records of another
     * team or epoch are never returned.
     */
    suspend fun read(): MorgaDavTeamSnapshot {
        guard()
        val snapshot = service.readHostedDavTeam(session, key, collectionId, epoch, teamId)
        guard()
        require(snapshot.collectionId == collectionId && snapshot.davEpoch == epoch && snapshot.teamId == teamId)
        return snapshot
    }

    suspend fun encrypt(
        snapshot: MorgaDavTeamSnapshot,
        changes: List<MorgaDavTeamChange>,
        source: MorgaDavTeamChange?,
        metadata: TeamCalendarMetadataChange?,
    ): String {
        // The snapshot must belong to this collection and team; the guard runs only after the
        // service call returns.
        require(snapshot.collectionId == collectionId && snapshot.teamId == teamId)
        val body = service.encryptHostedDavTeamChanges(session, key, snapshot, changes, source, metadata)
        guard()
        return body
    }

    /**
     * The service whose team attachment calls go to the collection's team files under [keyEpoch];
     * every other call goes straight to the underlying service.
     */
    fun files(keyEpoch: Long): MorgaCloudService = object : MorgaCloudService by service {
        override suspend fun getTeamCalendarAttachment(session: MorgaCloudSession, calendarId: String, id: String): MorgaVaultCipher {
            // This service serves only this team, so any other calendar id fails.
            require(calendarId == teamId)
            return service.getHostedDavTeamFile(session, collectionId, epoch, teamId, id).also { guard() }
        }

        override suspend fun putTeamCalendarAttachment(session: MorgaCloudSession, calendarId: String, cipher: MorgaVaultCipher) {
            require(calendarId == teamId)
            // The file path uses the transport's epoch, while the written file is tagged with
            // keyEpoch.
            service.putHostedDavTeamFile(session, collectionId, epoch, teamId, keyEpoch, cipher)
            guard()
        }
    }
}
