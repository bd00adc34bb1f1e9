package de.teltedex.caldavmail.domain

class MorgaCloudController(
    private val service: MorgaCloudService,
    private val vaultStateStore: MorgaVaultStateStore,
    private val vaultAddressBookRepository: (String) -> AddressBookRepository,
    private val vaultCalendarEventStore: () -> CalendarEventStore,
    private val calendarOriginalFormatsEnabled: () -> Boolean,
) {
    /**
     * Gathers the owned inventory, DAV access and the display names of calendars,
     * address books and owned team calendars for the signed-in session.
     */
    internal suspend fun hostedDavSettings(): MorgaHostedDavSettingsSnapshot {
        val (session, guard) = hostedDavBinding(requireUnlockedVault = false)
        val inventory = service.ownedInventory(session)
        guard()
        val client = MorgaHostedDavClient(MorgaHostedDavHttp(service, session, guard))
        val access = client.access()
        val vaultCalendars = vaultCalendarEventStore().snapshot()
        guard()
        // Calendar names are dropped only when the snapshot names a different cloud user; a blank
        // owner id counts as a match.
        val calendarNames = if (vaultCalendars.cloudUserId.isNotBlank() && vaultCalendars.cloudUserId != session.userId) emptyMap() else vaultCalendars.calendars.associate { it.id to it.name }
        val book = vaultAddressBookRepository(session.userId)
        // Throws if the repository is not scoped to this session's user.
        require(book.scope == session.userId)
        val addressNames = book.books().associate { it.id to it.name }
        guard()
        val teamNames = vaultStateStore.load()
            ?.takeIf { it.userId == session.userId && calendarOriginalFormatsEnabled() }
            ?.let { vaultState ->
                if (inventory.collections.none { it.teamCalendarId != null }) {
                    emptyMap()
                } else {
                    readTeamCalendarFeeds(session, vaultState.vaultKey, inventory.collections.mapNotNull { it.teamCalendarId }, emptyList())
                        .filter { it.role == "owner" && !it.unverified }
                        .associate { team -> inventory.collections.single { it.teamCalendarId == team.id }.id to team.name }
                }
            }
            ?: emptyMap()
        guard()
        // On a duplicate id the later map wins, so team names override address book names, which
        // override calendar names.
        return MorgaHostedDavSettingsSnapshot(inventory, access, calendarNames + addressNames + teamNames)
    }
}
