/*
 * Refreshes the agenda's selected calendars into the event store for a time window.
 * refreshCalendarAgenda builds options from all accounts' CalDAV collections, plus device
 * calendars under the "@device.local" marker when enabled, keeps those whose id is in sourceIds,
 * and passes each to refreshCalendarAgendaOption with one shared store, gateway and mutation
 * queue. CalDAV options go through refreshScheduledCalDavSource, device options through the
 * store's device refresh. In both paths the pending mutation queue can withhold the refresh for
 * that source.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountCalendarEventReader
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.CalendarMutationQueue
import de.teltedex.caldavmail.domain.DeviceCalendarGateway
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.defaultCalendarEventStore
import de.teltedex.caldavmail.domain.defaultCalendarMutationQueue
import de.teltedex.caldavmail.domain.defaultDeviceCalendarGateway
import de.teltedex.caldavmail.domain.refreshBlockedCalendarSourceIds
import de.teltedex.caldavmail.domain.refreshScheduledCalDavSource
import de.teltedex.caldavmail.domain.scheduledSyncDelayMillis
import java.util.concurrent.CancellationException

internal suspend fun refreshCalendarAgendaOption(
    option: AccountCalendarOption,
    force: Boolean,
    preferences: MailPreferences,
    store: CalendarEventStore,
    window: CalendarWindow,
    accounts: List<AccountDraft>,
    reader: AccountCalendarEventReader,
    device: DeviceCalendarGateway,
    queue: CalendarMutationQueue,
): Boolean {
    return try {
        val isDevice = option.accountEmail == "@device.local"
        if (!isDevice) {
            // The account is matched case-insensitively on its key; with no match first throws,
            // which the catch below turns into false.
            val account = accounts.first { it.accountKey().equals(option.accountEmail, ignoreCase = true) }
            // The permitted lambda checks the pending queue for mutations that block refreshing
            // this source id, and the Boolean returned here becomes the option's result.
            refreshScheduledCalDavSource(
                store = store,
                reader = reader,
                account = account,
                calendar = option.calendar,
                from = window.fromEpochMillis,
                to = window.toEpochMillis,
                preferences = preferences,
                force = force,
                permitted = { option.id !in queue.pending().refreshBlockedCalendarSourceIds() },
            )
        } else {
            // Without force, a device calendar is refreshed only when the sync interval yields a
            // delay; otherwise it counts as not refreshed.
            if (!force && scheduledSyncDelayMillis(preferences.calendarSyncIntervalMinutes) == null) return false
            store.refreshDeviceSource(
                sourceId = option.id,
                sourceName = option.calendar.displayName,
                from = window.fromEpochMillis,
                to = window.toEpochMillis,
                cloudEligible = option.id in preferences.syncedDeviceCalendarIds,
            ) {
                // The loader hands back null instead of the loaded events while a pending mutation
                // blocks this source.
                device.load(option.calendar, window.fromEpochMillis, window.toEpochMillis)
                    .takeIf { option.id !in queue.pending().refreshBlockedCalendarSourceIds() }
            }
            // Success is reported once the store call returns, whatever the loader produced.
            true
        }
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        false
    }
}

/** The CalDAV calendars of the accounts as agenda options (selection id: account key and calendar URL). */
internal fun calendarOptions(accounts: List<AccountDraft>): List<AccountCalendarOption> =
    accounts.flatMap { account -> account.calendarCollections.map { AccountCalendarOption(account.accountKey(), it) } }

/**
 * Refreshes the selected calendars of the agenda (account calendars and, when included, the device
 * calendars) into the store for the window; true only when every selected calendar was refreshed.
 */
internal suspend fun refreshCalendarAgenda(
    accounts: List<AccountDraft>,
    reader: AccountCalendarEventReader,
    preferences: MailPreferences,
    sourceIds: Set<String>,
    window: CalendarWindow,
    force: Boolean,
): Boolean {
    val device = defaultDeviceCalendarGateway()
    // Device calendars join only when the preference is on and calendar permission is granted.
    val deviceOptions = if (preferences.includeDeviceCalendars && device.hasPermission()) {
        device.calendars().map { AccountCalendarOption("@device.local", it) }
    } else emptyList()
    val store = defaultCalendarEventStore()
    val queue = defaultCalendarMutationQueue()
    // map refreshes every selected option before all inspects the results, so one failure does not
    // skip the rest; an empty selection yields true.
    return (calendarOptions(accounts) + deviceOptions)
        .filter { it.id in sourceIds }
        .map { refreshCalendarAgendaOption(it, force, preferences, store, window, accounts, reader, device, queue) }
        .all { it }
}
