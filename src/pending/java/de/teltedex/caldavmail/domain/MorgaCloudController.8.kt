package de.teltedex.caldavmail.domain

class MorgaCloudController(
    private val service: MorgaCloudService,
    private val vaultStateStore: MorgaVaultStateStore,
    private val vaultCalendarEventStore: () -> CalendarEventStore,
    private val calendarOriginalFormatsEnabled: () -> Boolean,
) {
    // Checks ownership and calendar state before it selects the collection through the hosted DAV client.
    internal suspend fun selectHostedDavCollection(reviewed: MorgaOwnedCollection, selected: Boolean, name: String): MorgaDavSelection {
        val (activeSession, requireFresh) = hostedDavBinding(true)
        // Only live collections of origin "morga" pass.
        require(reviewed.origin == "morga" && !reviewed.deleted)
        if (reviewed.kind == "calendar") {
            // Applies to deselecting too, so no calendar collection changes without the flag.
            check(calendarOriginalFormatsEnabled()) { "Der Kalender-DAV-Abgleich benötigt die Freigabe des vollständigen Kalenderformats." }
            if (selected && reviewed.teamCalendarId == null) {
                // Vault state saved for a different user counts as missing and throws.
                val dataEnvelope = vaultStateStore.load()?.takeIf { it.userId == activeSession.userId } ?: throw IllegalArgumentException("Required value was null.")
                // Keeps the binding fresh and makes sure the loaded vault key is still the stored one.
                val keyGuard: suspend () -> Unit = {
                    requireFresh()
                    check(vaultStateStore.load()?.vaultKey == dataEnvelope.vaultKey)
                }
                val metadataStore = vaultCalendarEventStore() as? EncryptedCalendarEventStore ?: throw IllegalStateException("Der vollständige Kalenderspeicher fehlt.")
                // This runs before the select request, so a failed metadata step or key guard
                // aborts the selection.
                prepareCalendarFileMetadata(service, activeSession, dataEnvelope.vaultKey, metadataStore, reviewed.id, keyGuard)
            } else if (selected && reviewed.teamCalendarId != null) {
                val dataEnvelope = vaultStateStore.load()?.takeIf { it.userId == activeSession.userId } ?: throw IllegalArgumentException("Required value was null.")
                val teamFeed = readTeamCalendarFeeds(
                    activeSession, dataEnvelope.vaultKey,
                    listOf(reviewed.teamCalendarId), emptyList(),
                ).single()
                // Team calendars may only be selected when the feed is a verified team calendar
                // whose role is owner.
                require(
                    teamFeed.id == reviewed.teamCalendarId && teamFeed.role == "owner" &&
                        !teamFeed.unverified && teamFeed.kind == "team"
                )
            }
        }
        return MorgaHostedDavClient(
            MorgaHostedDavHttp(service, activeSession, requireFresh),
        ).select(reviewed.id, reviewed.revision, selected, name)
    }
}
