package de.teltedex.caldavmail.domain

internal class DesktopMorgaCloudServiceWriteTeamOriginalChanges(
    private val session: MorgaCloudSession,
    private val body: String,
) {

    /**
     * The body is passed unchanged and the client's string is returned as is.
     */
    suspend operator fun invoke(): String {
        // Goes through the domain extension on the shared client rather than calling a client
        // method directly.
        return (DesktopMorgaCloudService.client.writeTeamOriginalChanges(session, body))

    }
}
