/*
 * Lists team calendar events as busy blocks inside a Result, so any thrown error becomes a
 * failure, including a feed whose sourceId is missing from teamNames.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent

internal fun loadTeamInvitationEvents(
    teams: TeamCalendarReadState,
    teamIds: Set<String>,
    window: CalendarWindow,
    i18n: MorgaI18n,
    teamNames: Map<String, String>,
): Result<List<CalendarEvent>> {
    return runCatching {
        visibleTeamCalendarEvents(
            teams.calendars,
            teamIds,
            window,
            i18n.text("team_calendar.busy_block"),
            true,
            { feed -> teamNames.getValue(feed.sourceId) },
        )
    }
}
