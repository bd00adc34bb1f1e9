package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException

class MorgaCloudController(
    private val service: MorgaCloudService,
    private val localDeviceCalendarIds: suspend () -> Set<String>
) {
    internal suspend fun readCalendarWorkspaceFeeds(
        ids: List<String>? = null,
        selected: List<String> = emptyList()
    ): List<TeamCalendarFeed> = withTeamCalendarSession { session, key ->
        val currentDevice = calendarPublicationDeviceToken(session.deviceId)
        val feeds = readTeamCalendarFeeds(session, key, ids, selected)
            .filter { it.isAvailableInCalendarWorkspace(currentDevice) }
        excludeLocalDeviceCopies(session, key, feeds)
    }

    internal suspend fun readOtherDeviceCalendarPublications(): List<TeamCalendarFeed> = withTeamCalendarSession { session, key ->
        val currentDevice = calendarPublicationDeviceToken(session.deviceId)
        val feeds = readTeamCalendarFeeds(session, key, null, emptyList())
            .filter { !it.unverified && it.isDevicePublicationFromAnotherDevice(currentDevice) }
        excludeLocalDeviceCopies(session, key, feeds)
    }

    // Drops feeds that are copies of this device's own calendar publications.
    // If the lookup fails, a warning is logged and the feeds are returned unfiltered.
    private suspend fun excludeLocalDeviceCopies(
        session: MorgaCloudSession,
        key: String,
        feeds: List<TeamCalendarFeed>
    ): List<TeamCalendarFeed> {
        // Without an owned device publication there is nothing to exclude, so this skips both the
        // local calendar lookup and the key matching.
        if (feeds.none { it.role == "owner" && it.isDevicePublication() }) return feeds
        val localKeys = try {
            matchingDevicePublicationKeys(
                session = session,
                key = key,
                feeds = feeds,
                localIds = localDeviceCalendarIds()
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the generic catch, so a cancelled coroutine stops
            // here instead of being logged as a lookup failure and returning unfiltered feeds.
            throw e
        } catch (e: Exception) {
            defaultDiagnosticService().warning(
                "calendar.publication.origin_lookup_failed",
                e::class.simpleName.orEmpty()
            )
            return feeds
        }
        // Feeds are matched by id against the keys of the returned map.
        return feeds.filterNot { localKeys.containsKey(it.id) }
    }
}
