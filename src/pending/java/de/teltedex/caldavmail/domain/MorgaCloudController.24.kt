package de.teltedex.caldavmail.domain

class MorgaCloudController internal constructor(val service: MorgaCloudService) {

    // Maps each publication id of this device's owned, verified publications to the source key it was
    // derived from, for every known device id and local calendar id.
    private suspend fun matchingDevicePublicationKeys(
        session: MorgaCloudSession,
        key: String,
        feeds: List<TeamCalendarFeed>,
        localIds: Set<String>,
    ): Map<String, String> {
        // Returning early skips the device-id lookup when there is nothing to match.
        if (localIds.isEmpty()) {
            return emptyMap()
        }
        val publicationsByOrigin = feeds
            .filter { it.role == "owner" && !it.unverified && it.isDevicePublication }
            .groupBy(TeamCalendarFeed::sourceOrigin)
            .mapValues { (_, feeds) -> feeds.mapTo(HashSet(), TeamCalendarFeed::id) }
        // Returning early skips the device-id lookup when nothing qualifies.
        if (publicationsByOrigin.isEmpty()) {
            return emptyMap()
        }
        return buildMap {
            // distinct() keeps a device id listed twice from repeating the per-calendar id
            // derivation.
            for (deviceId in service.listKnownDeviceIds(session).distinct()) {
                val publishedIds =
                    publicationsByOrigin["device:" + calendarPublicationDeviceToken(deviceId)] ?: continue
                for (localId in localIds) {
                    val sourceKey = CollectionFields.encode(deviceId, localId)
                    val publicationId = service.calendarPublicationId(session, key, sourceKey)
                    // A derived id counts only if it is among this device's published ids, so
                    // local calendars that were never published are left out of the map.
                    if (publicationId in publishedIds) {
                        // If two source keys derive the same publication id, the later one
                        // overwrites the earlier.
                        put(publicationId, sourceKey)
                    }
                }
            }
        }
    }

    internal suspend fun applyTeamCalendarReply(
        target: TeamInvitationTarget,
        organizer: String,
        signal: CalendarMailSignal,
    ): Boolean = withTeamCalendarSession { session, key ->
        applyTeamCalendarReply(session, key, signal, target, organizer)
    }

    suspend fun writeTeamCalendarEvent(
        calendarId: String,
        recordId: String,
        revision: Long,
        event: CalendarEvent?,
        confirmCreateOnFailure: Boolean = false,
        occurrence: CalendarEvent? = null,
    ): Long = withTeamCalendarSession { session, key ->
        writeTeamOriginal(
            session,
            key,
            calendarId,
            recordId,
            revision,
            event,
            occurrence,
            confirmCreate = confirmCreateOnFailure,
        ).targetRevision
    }

    private suspend fun writeTeamOriginal(
        session: MorgaCloudSession,
        key: String,
        calendarId: String,
        id: String,
        revision: Long,
        event: CalendarEvent?,
        occurrence: CalendarEvent? = null,
        participant: String? = null,
        confirmCreate: Boolean = false,
    ): TeamCalendarOriginalEditResult = withTeamOriginalActor(
        session,
        key,
        calendarId,
        { actor -> actor.writeOriginal(id, revision, event, occurrence, participant, confirmCreate) },
        { actor -> actor.writeOriginal(id, revision, event, occurrence, participant, confirmCreate) },
    )

    internal suspend fun renameOwnedTeamCalendar(expected: TeamCalendarFeed, name: String): TeamCalendarFeed =
        withTeamCalendarSession { session, key ->
            service.renameTeamCalendar(session, key, expected, name)
        }
}
