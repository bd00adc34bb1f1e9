package de.teltedex.caldavmail.domain

internal val davSyncCadence: DavSyncCadence by lazy { DavSyncCadence(defaultPreferencesStore()) }

fun AccountDraft.effectiveCalendarSyncMinutes(preferences: MailPreferences): Int =
    normalizeSyncIntervalMinutes(calendarSyncIntervalMinutes ?: preferences.calendarSyncIntervalMinutes)

fun calendarPollingDelay(
    accounts: List<AccountDraft>,
    preferences: MailPreferences,
): Long? = (
    listOf(preferences.calendarSyncIntervalMinutes) +
        accounts
            .filter { it.calendarUrl.isNotBlank() || it.calendarCollections.isNotEmpty() }
            .map { it.effectiveCalendarSyncMinutes(preferences) }
    )
    .mapNotNull(::scheduledSyncDelayMillis)
    .minOrNull()

fun backgroundDavPollMinutes(
    accounts: List<AccountDraft>,
    preferences: MailPreferences,
    sources: List<AddressBookSource>,
): Int {
    val calendarInterval = preferences.calendarSyncIntervalMinutes.takeIf { it > 0 }
    // Falls back to 15 minutes when the global calendar interval is zero or negative; entries
    // still not positive after normalizing are dropped below.
    val calendarMinutes = listOf(calendarInterval ?: 15) +
        accounts
            .filter { it.calendarUrl.isNotBlank() || it.calendarCollections.isNotEmpty() }
            .map { it.effectiveCalendarSyncMinutes(preferences) }
    val contactsMinutes = sources.map { normalizeSyncIntervalMinutes(it.syncIntervalMinutes) }
    return (calendarMinutes + contactsMinutes)
        .filter { it > 0 }
        .minOrNull() ?: 15
}

suspend fun davSyncScope(): String =
    defaultMorgaCloudController().loadSavedSession()?.userId ?: "signed-out"

/**
 * The book URL is part of the key, so pointing a book at a new source starts its cadence afresh.
 */
suspend fun cardDavScheduleKey(scope: String, book: AddressBook): String =
    "carddav:${davSyncScope()}:$scope:${book.id}:${book.source?.url.orEmpty()}"

suspend fun refreshScheduledCalDavSource(
    store: CalendarEventStore,
    reader: AccountCalendarEventReader,
    account: AccountDraft,
    calendar: CalendarCollection,
    from: Long,
    to: Long,
    preferences: MailPreferences,
    force: Boolean = false,
    permitted: suspend () -> Boolean = { true },
    allowRangeExtension: Boolean = true,
): Boolean {
    val sourceId = calendarSelectionId(accountKey(account), calendar.url)
    val key = "caldav:${davSyncScope()}:$sourceId"
    // The key combines the signed-in user scope with the account and calendar URL, so cadence
    // state for one session never gates another.
    return davSyncCadence.run(
        source = key,
        minutes = account.effectiveCalendarSyncMinutes(preferences),
        from = from,
        to = to,
        force = force,
        allowRangeExtension = allowRangeExtension,
    ) {
        var available = false
        // Loaded events are only handed to the store while the refresh is still permitted.
        store.refreshCalDavSource(sourceId, calendar.displayName, from, to) {
            reader.load(account, calendar, from, to).takeIf {
                // The flag is set only when the permission check passes, so a refresh that loses
                // permission mid-load reports no data even if the reader returned events.
                permitted().also { allowed -> if (allowed) available = true }
            }
        }
        available
    }.covered
}
