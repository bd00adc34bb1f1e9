package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountCalendarEventReader
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.CalendarMutationQueue
import de.teltedex.caldavmail.domain.DeviceCalendarGateway
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.accountKey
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
        // Device calendars use this fixed account email instead of a configured account.
        val isDevice = option.accountEmail == "@device.local"
        if (!isDevice) {
            // Throws NoSuchElementException when no account matches; the catch below turns that
            // into false.
            val account = accounts.first { accountKey(it).equals(option.accountEmail, ignoreCase = true) }
            refreshScheduledCalDavSource(
                store = store,
                reader = reader,
                account = account,
                calendar = option.calendar,
                fromEpochMillis = window.fromEpochMillis,
                toEpochMillis = window.toEpochMillis,
                preferences = preferences,
                forceRefresh = force,
                canCommitRemote = { option.id !in refreshBlockedCalendarSourceIds(queue.pending()) },
            )
        } else {
            // A null delay means scheduled sync is off, so only a forced refresh reaches the
            // device calendar.
            if (!force && scheduledSyncDelayMillis(preferences.calendarSyncIntervalMinutes) == null) return false
            store.refreshDeviceSource(
                sourceId = option.id,
                sourceName = option.calendar.displayName,
                fromEpochMillis = window.fromEpochMillis,
                toEpochMillis = window.toEpochMillis,
                enabled = option.id in preferences.syncedDeviceCalendarIds,
            ) {
                device.load(option.calendar, window.fromEpochMillis, window.toEpochMillis)
                    .takeIf { option.id !in refreshBlockedCalendarSourceIds(queue.pending()) }
            }
            true
        }
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        false
    }
}
