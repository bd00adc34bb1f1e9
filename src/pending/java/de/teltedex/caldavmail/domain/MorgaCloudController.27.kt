package de.teltedex.caldavmail.domain

class MorgaCloudController internal constructor(
    private val service: MorgaCloudService,
    private val sessionStore: MorgaCloudSessionStore,
    private val vaultStateStore: MorgaVaultStateStore,
) {

    suspend fun publishExistingCalendar(
        sourceId: String,
        name: String,
        deviceScoped: Boolean,
        separate: Boolean = false,
        loadEvents: suspend () -> List<CalendarEvent>,
    ): TeamCalendarSummary = withTeamCalendarSession { session, key ->
        val target = findCalendarPublication(session, key, sourceId, deviceScoped)
        val events = loadEvents()
        // loadEvents may suspend for a while, so the signed-in account is checked again before
        // anything is written; a switch in the meantime throws instead of publishing these events
        // under another user.
        check(sessionStore.load()?.userId == session.userId) { "Das angemeldete MOrga-Konto hat sich geändert." }
        service.publishExistingCalendar(
            session,
            key,
            target,
            name,
            events,
            separate,
            publicationSourceOrigin(session, sourceId),
        )
    }

    internal suspend fun refreshCalendarPublication(
        accountId: String,
        source: TeamCalendarPublicationSource,
    ) {
        withTeamCalendarSession { session, key ->
            service.refreshCalendarPublication(session, key, accountId, source)
        }
    }

    private suspend fun findCalendarPublication(
        session: MorgaCloudSession,
        key: String,
        sourceId: String,
        deviceScoped: Boolean,
    ): CalendarPublicationTarget {
        val target = service.prepareCalendarPublication(
            session,
            key,
            calendarPublicationSourceKey(session, sourceId, deviceScoped),
        )
        if (target.isPublished) return target
        if (!deviceScoped) {
            // Morga-lokale Kalender zusätzlich unter dem gerätebezogenen Schlüssel suchen.
            if (!isMorgaLocalCalendarSource(sourceId)) return target
            val legacy = service.prepareCalendarPublication(
                session,
                key,
                calendarPublicationSourceKey(session, sourceId, deviceScoped = true),
            )
            // If neither key is published, the non-device-scoped target is returned, so new
            // publications use the plain source id.
            return if (legacy.isPublished) legacy else target
        }
        if (!isDeviceCalendarSource(sourceId)) return target
        // Bereits veröffentlichte Einträge dieses Gerätekalenders unter anderen Quellschlüsseln suchen.
        val directory = readTeamCalendarFeeds(session, key, ids = null, selected = emptyList())
        val priorSourceKeys = matchingDevicePublicationKeys(session, key, directory, setOf(sourceId))
        for ((publicationId, sourceKey) in priorSourceKeys) {
            // The target's own id was already found unpublished above, so it is skipped.
            if (publicationId == target.id) continue
            val prior = service.prepareCalendarPublication(session, key, sourceKey)
            if (prior.isPublished) return prior
        }
        return target
    }

    private fun calendarPublicationSourceKey(
        session: MorgaCloudSession,
        sourceId: String,
        deviceScoped: Boolean,
    ): String {
        return if (deviceScoped) {
            // With the device id in the key, the same sourceId on two devices maps to two separate
            // publications.
            CollectionFields.encode(session.deviceId, sourceId)
        } else {
            sourceId
        }
    }

    private fun publicationSourceOrigin(session: MorgaCloudSession, sourceId: String): String {
        return when {
            isMorgaLocalCalendarSource(sourceId) -> "morga"
            isDeviceCalendarSource(sourceId) ->
                "device:${calendarPublicationDeviceToken(session.deviceId)}"
            else -> ""
        }
    }

    private suspend fun <T> withTeamCalendarSession(
        operation: suspend (session: MorgaCloudSession, key: String) -> T,
    ): T {
        val session = loadFreshSession()
            ?: error("Bitte zuerst bei MOrga anmelden.")
        // A vault state left over from a different user counts as locked.
        val state = vaultStateStore.load()
            ?.takeIf { it.userId == session.userId }
            ?: error("Bitte zuerst den MOrga-Tresor entsperren.")
        val result = operation(session, state.vaultKey)
        // This check runs after the operation has finished, so a changed account makes the call
        // throw even though the remote work already happened.
        check(sessionStore.load()?.userId == session.userId) { "Das angemeldete MOrga-Konto hat sich geändert." }
        return result
    }

}
