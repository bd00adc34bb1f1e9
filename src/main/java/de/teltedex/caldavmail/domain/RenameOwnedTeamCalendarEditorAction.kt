/*
 * Renames the expected feed through the original editor, trimming leading and trailing whitespace
 * from the new name first.
 */
package de.teltedex.caldavmail.domain

internal class RenameOwnedTeamCalendarEditorAction(
    private val expected: TeamCalendarFeed,
    private val name: String,
) {
    suspend operator fun invoke(editor: TeamCalendarOriginalEditor): TeamCalendarFeed = editor.rename(expected, name.trim())
}
