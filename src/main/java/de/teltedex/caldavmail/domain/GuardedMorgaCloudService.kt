package de.teltedex.caldavmail.domain

internal class GuardedMorgaCloudService(
    private val delegate: MorgaCloudService,
    private val outer: MorgaHostedDavCalendarPrivate
) : MorgaCloudService by delegate {
    // Only the owning session may fetch attachments; the outer guard is checked before and after the download.
    override suspend fun getCalendarAttachment(session: MorgaCloudSession, id: String): MorgaVaultCipher {
        // The session must match the outer session on both userId and deviceId; otherwise require
        // throws IllegalArgumentException before any download starts.
        require(session.userId == outer.session.userId && session.deviceId == outer.session.deviceId)
        outer.guard()
        val result = delegate.getCalendarAttachment(session, id)
        // Checking again after the download means a guard failure raised while the download was
        // running drops the result, so no attachment is returned.
        outer.guard()
        return result
    }

}
