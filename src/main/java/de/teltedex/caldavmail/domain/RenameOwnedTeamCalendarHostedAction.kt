/*
 * Renames the expected feed in the hosted DAV team calendars, trimming leading and trailing
 * whitespace from the new name first.
 */
package de.teltedex.caldavmail.domain

internal class RenameOwnedTeamCalendarHostedAction(
    private val expected: TeamCalendarFeed,
    private val name: String,
) {
    suspend operator fun invoke(hosted: MorgaHostedDavTeamCalendars): TeamCalendarFeed = hosted.rename(expected, name.trim())
}
