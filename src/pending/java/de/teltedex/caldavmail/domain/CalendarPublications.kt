package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException

internal suspend fun calendarPublicationSources(
    accounts: List<AccountDraft>,
    reader: AccountCalendarEventReader,
    store: CalendarEventStore,
    gateway: DeviceCalendarGateway,
    includeDevice: Boolean,
    selected: Set<String>? = null,
): List<TeamCalendarPublicationSource> {
    val direct = accounts
        .flatMap { account ->
            account.calendarCollections
                .ifEmpty {
                    // An account without collections falls back to its single calendar URL, named
                    // by its email address; a blank URL contributes nothing.
                    account.calendarUrl.takeIf { url -> url.isNotBlank() }
                        ?.let { url -> listOf(CalendarCollection(url, account.emailAddress)) }
                        .orEmpty()
                }
                .map { collection -> account to collection }
        }
    return buildList {
        direct.forEach { (account, collection) ->
            val id = calendarSelectionId(account.accountKey(), collection.url)
            // A null selection means every source is included; a non-null empty set includes none.
            if (selected == null || id in selected) {
                add(
                    TeamCalendarPublicationSource(
                        id = id,
                        name = collection.displayName,
                        deviceScoped = false,
                    ) { from, to -> reader.loadForPublication(account, collection, from, to) },
                )
            }
        }
        // Device calendars are only queried when a device calendar can be part of the selection.
        val deviceMayMatch = selected == null || selected.any { id -> id.startsWith("@device.local") }
        // The permission check comes last so the gateway is only consulted when device calendars
        // could actually be included.
        if (includeDevice && deviceMayMatch && gateway.hasPermission()) {
            visibleDeviceCalendars(
                gateway.calendars(),
                direct.map { (account, collection) -> account.accountKey() to collection },
            ).forEach { calendar ->
                val id = calendarSelectionId("@device.local", calendar.url)
                if (selected == null || id in selected) {
                    add(
                        TeamCalendarPublicationSource(
                            id = id,
                            name = calendar.displayName,
                            deviceScoped = true,
                        ) { from, to -> gateway.loadForPublication(calendar, from, to) },
                    )
                }
            }
        }
        val privateCalendars = calendarFileSources(store.snapshot())
            .filter { source -> source.canImport }
            .associateBy({ source -> source.id }, { source -> source.name })
        // Selected private calendar ids missing from the current store snapshot are still
        // published, with the id itself as their name, so a selection keeps working while its file
        // is absent.
        val missingSelected = (selected.orEmpty() - privateCalendars.keys)
            .filter { id -> id.startsWith("@morga.local\u001F") }
            .associateBy({ id -> id }, { id -> id })
        (missingSelected + privateCalendars).forEach { (id, name) ->
            if (selected == null || id in selected) {
                add(
                    TeamCalendarPublicationSource(
                        id = id,
                        name = name,
                        deviceScoped = false,
                    ) { from, to -> store.load(setOf(id), from, to, false) },
                )
            }
        }
    }.distinctBy { source -> source.id }
}

internal suspend fun synchronizeCalendarPublications(
    accounts: List<AccountDraft>,
    reader: AccountCalendarEventReader,
    preferences: MailPreferences,
    store: CalendarEventStore = defaultCalendarEventStore(),
    blocked: Set<String> = emptySet(),
): Boolean {
    val controller = defaultMorgaCloudController()
    // Without a saved session nothing can be published, and the run still reports success.
    val session = controller.loadSavedSession() ?: return true
    val privateCalendars = calendarFileSources(store.snapshot())
        .filter { source -> source.canImport }
        .map { source -> source.id }
    val remoteSelected = calendarPublicationPreferences
        .enabled(session.userId)
    // Every importable private calendar is added to the selection even when not enabled remotely;
    // only the blocked set removes one.
    val selected = (remoteSelected + privateCalendars) - blocked
    // With nothing selected or a locked vault there is nothing to do, and this counts as success
    // rather than failure.
    if (selected.isEmpty() || !controller.isVaultUnlocked(session)) return true
    val gateway = defaultDeviceCalendarGateway()
    val sources = calendarPublicationSources(
        accounts = accounts,
        reader = reader,
        store = store,
        gateway = gateway,
        includeDevice = preferences.includeDeviceCalendars,
        selected = selected,
    )
    // This repeats the collection fallback above, so account calendar ids here match the ids of
    // the built sources.
    val intervals = accounts
        .flatMap { account ->
            account.calendarCollections
                .ifEmpty {
                    account.calendarUrl.takeIf { url -> url.isNotBlank() }
                        ?.let { url -> listOf(CalendarCollection(url, account.emailAddress)) }
                        .orEmpty()
                }
                .map { collection ->
                    calendarSelectionId(account.accountKey(), collection.url) to
                        account.effectiveCalendarSyncMinutes(preferences)
                }
        }
        .toMap()
    var success = true
    sources.forEach { source ->
        try {
            // The key includes the user, so cadence for one user's publications is tracked
            // separately from another's.
            davSyncCadence.run(
                source = "publication:${session.userId}:${source.id}",
                minutes = intervals[source.id] ?: preferences.calendarSyncIntervalMinutes,
            ) {
                controller.refreshCalendarPublication(session.userId, source)
                true
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // A failing source only marks the result false; the remaining sources are still
            // refreshed.
            success = false
        }
    }
    return success
}
