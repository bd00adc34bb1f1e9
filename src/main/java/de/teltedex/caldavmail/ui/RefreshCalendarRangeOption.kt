/*
 * Sends one calendar option down one of two refresh paths. Options with the device marker address
 * go to the event store's device-source refresh, which gets a loader over the device calendar
 * gateway. All other options are matched to an account draft and passed to the scheduled CalDAV
 * refresh. Failures come back as a value, so callers can collect them per calendar.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountCalendarEventReader
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.DeviceCalendarGateway
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.refreshScheduledCalDavSource
import de.teltedex.caldavmail.domain.scheduledSyncDelayMillis
import java.util.concurrent.CancellationException

// Aktualisiert die Quelle eines einzelnen Kalenderziels fuer einen Datumsbereich
// und liefert entweder null (Erfolg) oder die Ausnahme zurueck.
// Abbruchsignale werden dabei weitergereicht und gelten nicht als Fehler.
internal suspend fun refreshCalendarRangeOption(
    option: AccountCalendarOption,
    force: Boolean,
    preferences: MailPreferences,
    eventStore: CalendarEventStore,
    from: Long,
    to: Long,
    accounts: List<AccountDraft>,
    calendarEventReader: AccountCalendarEventReader,
    deviceCalendarGateway: DeviceCalendarGateway,
): Exception? {
    return try {
        // The marker is compared exactly, so case matters here, unlike the account lookup below.
        if (option.accountEmail == "@device.local") {
            // Ohne erzwungenes Aktualisieren wird der Geraetekalender nur
            // nachgezogen, wenn ein Sync-Intervall eingestellt ist.
            if (!force && scheduledSyncDelayMillis(preferences.calendarSyncIntervalMinutes) == null) {
                return null
            }
            // The last flag is true only for a writable calendar whose id is among the synced
            // device calendar ids. A writable calendar outside that set passes false.
            eventStore.refreshDeviceSource(
                option.id,
                option.calendar.displayName,
                from,
                to,
                option.calendar.isWritable &&
                    option.id in preferences.syncedDeviceCalendarIds,
            ) {
                loadCalendarRange(deviceCalendarGateway, option, from, to)
            }
        } else {
            // Accounts are matched by key, ignoring case, and the first match wins. No match
            // throws IllegalStateException, which the catch below returns.
            val account = accounts.firstOrNull { draft ->
                accountKey(draft).equals(option.accountEmail, ignoreCase = true)
            } ?: error("Das Kalenderkonto wurde nicht gefunden.")
            // This branch does no interval check of its own; force and preferences are passed on
            // unchanged.
            refreshScheduledCalDavSource(
                eventStore,
                calendarEventReader,
                account,
                option.calendar,
                from,
                to,
                preferences,
                force,
            )
        }
        null
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        error
    }
}
