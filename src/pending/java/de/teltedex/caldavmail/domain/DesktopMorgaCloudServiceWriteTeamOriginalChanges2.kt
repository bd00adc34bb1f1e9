package de.teltedex.caldavmail.domain

internal class DesktopMorgaCloudServiceWriteTeamOriginalChanges(
    private val session: MorgaCloudSession,
    private val body: String,
) {

    suspend operator fun invoke(): String {
        // Goes through the top-level helper with the shared client rather than calling a client
        // method directly.
        return (writeTeamOriginalChanges(DesktopMorgaCloudService.client, session, body))

    }
}
