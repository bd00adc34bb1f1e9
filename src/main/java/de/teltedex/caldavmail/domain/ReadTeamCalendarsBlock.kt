/*
 * Loads team calendar feeds from the client and converts each one to a domain feed.
 */
package de.teltedex.caldavmail.domain

/**
 * The client receives both the access token and the user id from the session, and `ids` may be
 * null.
 */
internal suspend fun DesktopMorgaCloudService.readTeamCalendarsOnIo(
    session: MorgaCloudSession,
    key: String,
    ids: List<String>?,
    selected: List<String>,
): List<TeamCalendarFeed> = client.readTeamCalendars(
    session.accessToken,
    session.userId,
    key,
    ids,
    selected,
).map { it.toDomainFeed() }
