package de.teltedex.caldavmail.domain

/**
 * Calendar attachment store of a team calendar. Attachments are read from and written to the
 * team calendar's attachment storage, addressed by the team id. The session is checked before
 * and the guard runs after each access. Every other call goes straight to the underlying service.
 */
class TeamCalendarFiles internal constructor(private val originals: TeamCalendarOriginals) :
    MorgaCloudService by originals.service {

    // Team attachments are never reported as present up front; callers fetch them directly.
    override suspend fun hasCalendarAttachment(session: MorgaCloudSession, id: String): Boolean = false

    override suspend fun getCalendarAttachment(session: MorgaCloudSession, id: String): MorgaVaultCipher {
        originals.checkSession(session)
        // Reads go to team storage, addressed by teamId, not the caller's own store.
        val cipher = originals.service.getTeamCalendarAttachment(session, originals.teamId, id)
        // The guard runs only after the fetch returns, so a failing fetch skips it.
        originals.guard()
        return cipher
    }

    override suspend fun putCalendarAttachment(session: MorgaCloudSession, id: String, cipher: MorgaVaultCipher) {
        originals.checkSession(session)
        // The cipher's vaultId must equal the id it is stored under; a mismatch throws
        // IllegalArgumentException before anything is written.
        require(cipher.vaultId == id)
        originals.service.putTeamCalendarAttachment(session, originals.teamId, cipher)
        originals.guard()
    }
}
