package de.teltedex.caldavmail.domain

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
class MorgaCloudController(
    private val service: MorgaCloudService,
    private val sessionStore: MorgaCloudSessionStore,
    private val vaultStateStore: MorgaVaultStateStore,
    private val unlockedVaultKeyStore: MorgaUnlockedVaultKeyStore,
    private val vaultFingerprints: () -> List<String>,
    private val syncPreferences: () -> MorgaCloudSyncPreferences?,
    private val persistSyncPreferences: (MorgaCloudSyncPreferences) -> Unit,
    private val vaultCalendarEventStore: () -> CalendarEventStore?,
    private val calendarOriginalFormatsEnabled: () -> Boolean = { false },
) {
    suspend fun readTeamCalendars(
        ids: List<String>? = null,
        selected: List<String> = emptyList(),
    ): List<TeamCalendarFeed> = withTeamCalendarSession { session, key ->
        readTeamCalendarFeeds(session, key, ids, selected)
    }

    private suspend fun readTeamCalendarFeeds(
        session: MorgaCloudSession,
        key: String,
        ids: List<String>?,
        selected: List<String>,
    ): List<TeamCalendarFeed> {
        // Snapshot taken before any read; the guard compares against it after each suspending
        // call.
        val identity = morgaCloudIdentityChanges.value
        // Throws unless the stored vault state matches this user and key. Its vaultId is pinned,
        // so the guard also catches a vault swap that keeps the same key.
        val initial = requireNotNull(
            vaultStateStore.load()?.takeIf { it.userId == session.userId && it.vaultKey == key }
        )
        // Fails if the signed-in account or the vault key changed while the feeds were being read.
        val guard: suspend () -> Unit = {
            val current = sessionStore.load()
            check(current?.userId == session.userId && morgaCloudIdentityChanges.value == identity) {
                "Das angemeldete MOrga-Konto hat sich ge\u00e4ndert."
            }
            val state = vaultStateStore.load()
            check(state?.userId == session.userId && state.vaultId == initial.vaultId && state.vaultKey == key) {
                "Der MOrga-Schl\u00fcssel wurde ge\u00e4ndert."
            }
        }
        guard()
        // Any plan other than exactly "plus" reads feeds directly; "plus" builds them from the
        // owned inventory instead.
        if (session.accountPlan != "plus") {
            val feeds = service.readTeamCalendars(session, key, ids, selected)
            // Checked again after the remote read, because the session or key may change while it
            // suspends.
            guard()
            // Feeds without an original source and without format-2 records need no hydration.
            if (feeds.none { feed -> feed.originalSource != null || feed.records.any { row -> row.formatVersion == 2 } }) {
                return feeds
            }
            // Hydration needs the original documents, so a missing store or any store other than
            // EncryptedCalendarEventStore is an error.
            val documents = (vaultCalendarEventStore() as? EncryptedCalendarEventStore)?.originalDocuments
                ?: error("Der vollst\u00e4ndige Kalenderspeicher fehlt.")
            return hydrateTeamCalendarFeeds(
                service,
                session,
                feeds,
                documents,
                calendarOriginalFormatsEnabled(),
                guard,
            )
        }
        val inventory = service.ownedInventory(session)
        guard()
        val documents = (vaultCalendarEventStore() as? EncryptedCalendarEventStore)?.originalDocuments
            ?: error("Der vollst\u00e4ndige Kalenderspeicher fehlt.")
        return readRetainedTeamCalendarFeeds(
            service,
            session,
            key,
            inventory,
            ids,
            selected,
            documents,
            calendarOriginalFormatsEnabled(),
            guard,
        )
    }
}
