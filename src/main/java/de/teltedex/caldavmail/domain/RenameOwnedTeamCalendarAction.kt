/*
 * Renames a team calendar the session user owns by checking ownership first, then letting the
 * controller run either the editor or the hosted rename, and returns the updated feed.
 */
package de.teltedex.caldavmail.domain

internal class RenameOwnedTeamCalendarAction(
    private val expected: TeamCalendarFeed,
    private val controller: MorgaCloudController,
    private val name: String,
) {
    suspend operator fun invoke(session: MorgaCloudSession, key: String): TeamCalendarFeed {
        // Throws IllegalArgumentException unless the feed is a verified team calendar with the
        // owner role whose owner id matches this session's user.
        require(expected.kind == "team" && expected.role == "owner" && !expected.unverified && expected.ownerId == session.userId)
        return controller.withTeamOriginalActor(session, key, expected.id, ::renameEditor, ::renameHosted)
    }

    private suspend fun renameEditor(editor: TeamCalendarOriginalEditor): TeamCalendarFeed =
        RenameOwnedTeamCalendarEditorAction(expected, name)(editor)

    private suspend fun renameHosted(hosted: MorgaHostedDavTeamCalendars): TeamCalendarFeed =
        RenameOwnedTeamCalendarHostedAction(expected, name)(hosted)
}
