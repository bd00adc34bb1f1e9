package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.withLock

class MorgaCloudController(
    private val service: MorgaCloudService,
    private val sessionStore: MorgaCloudSessionStore,
    private val preferencesStore: PreferencesStore,
    private val vaultStateStore: MorgaVaultStateStore,
    private val calendarOriginalFormatsEnabled: () -> Boolean,
) {

    /**
     * Returns downloaded plus uploaded items. Without a login, on a free or plus plan, or with a
     * locked vault it returns 0, or throws instead when requireUnlockedVault is set.
     */
    suspend fun synchronizeCalendarEvents(
        eventStore: CalendarEventStore = defaultCalendarEventStore(),
        requireUnlockedVault: Boolean = false,
    ): Int {
        val initialSession = sessionStore.load()
            ?: if (requireUnlockedVault) error("Bitte zuerst bei MOrga anmelden.") else return 0
        if (initialSession.accountPlan == "free" || initialSession.accountPlan == "plus") {
            if (requireUnlockedVault) error("Diese MOrga-Cloud-Funktion benötigt den Abo-Zugriff.")
            return 0
        }
        val session = freshSession(initialSession)
        // A stored vault whose userId differs from the refreshed session counts as locked, so
        // another account's key is not used.
        val vaultState = vaultStateStore.load()?.takeIf { it.userId == session.userId }
            ?: if (requireUnlockedVault) error("Bitte zuerst den MOrga-Tresor entsperren.") else return 0
        // The account check and the queueing share the session lock, so local calendars are queued
        // only for the account still current.
        cloudSessionMutex.withLock {
            requireCurrentAccount(session)
            eventStore.queueLocalCalendarsForSync(session.userId)
        }
        val preferences = preferencesStore.load()
        val syncedDeviceSources = preferences.syncedDeviceCalendarIds.toSet()
        // Progress callbacks are ignored here.
        val transport = collectionTransport(session, vaultState.vaultKey) { _, _ -> }
        val originalFormatsEnabled = calendarOriginalFormatsEnabled()
        // Encrypted stores additionally transfer the original calendar documents.
        val calendarTransport = if (eventStore is EncryptedCalendarEventStore) {
            // Download is wrapped inside upload, and each gets its own current-account check. The
            // plain transport's inventory annotations are reattached to the wrapper.
            CalendarOriginalUploadTransport(
                delegate = CalendarOriginalDownloadTransport(
                    delegate = transport,
                    service = service,
                    session = session,
                    vaultKey = vaultState.vaultKey,
                    documentStore = eventStore.originalDocuments,
                    enabled = originalFormatsEnabled,
                    currentAccount = { requireCurrentAccount(session) },
                ),
                service = service,
                session = session,
                vaultKey = vaultState.vaultKey,
                eventStore = eventStore,
                enabled = originalFormatsEnabled,
                currentAccount = { requireCurrentAccount(session) },
            ).withInventoryAnnotations(transport as CollectionInventoryAnnotations)
        } else {
            transport
        }
        return eventStore.synchronizeCloud(
            userId = session.userId,
            transport = calendarTransport,
            syncedDeviceSources = syncedDeviceSources,
            pruneUntouchedStaleDeviceImports = true,
        ).let { result -> result.downloaded + result.uploaded }
    }

}
