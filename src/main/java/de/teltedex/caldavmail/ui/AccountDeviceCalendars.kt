/*
 * Builds the writable device calendars offered as account calendar options and sets them once as
 * the produced value. The result is empty when preferences exclude device calendars, when calendar
 * permission is missing, or when any step throws.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.ProduceStateScope
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.DeviceCalendarGateway
import de.teltedex.caldavmail.domain.defaultPreferencesStore
import de.teltedex.caldavmail.domain.visibleDeviceCalendars
import java.util.concurrent.CancellationException

internal suspend fun ProduceStateScope<List<AccountCalendarOption>>.loadAccountDeviceCalendars(
    accountDeviceGateway: DeviceCalendarGateway,
    accounts: List<AccountDraft>,
) {
    value = try {
        val prefs = defaultPreferencesStore().load()
        if (!prefs.includeDeviceCalendars) {
            emptyList()
        } else if (!accountDeviceGateway.hasPermission()) {
            emptyList()
        } else {
            // The accounts' own calendars are passed to visibleDeviceCalendars as email and
            // calendar pairs, together with the device calendar list.
            val direct = calendarOptions(accounts).map { it.accountEmail to it.calendar }
            visibleDeviceCalendars(accountDeviceGateway.calendars(), direct)
                .filter { it.isWritable }
                .map { AccountCalendarOption("@device.local", it) }
        }
    } catch (cause: CancellationException) {
        // Cancellation of the producing coroutine is rethrown instead of being turned into an
        // empty list.
        throw cause
    } catch (_: Exception) {
        emptyList()
    }
}
