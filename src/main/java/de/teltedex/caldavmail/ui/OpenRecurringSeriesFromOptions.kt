/*
 * Opens a recurring event as its series by reading the series master from the CalDAV server,
 * through the account that owns the event's calendar. If any step fails, the occurrence itself is
 * shown with an error message instead.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AccountCalendarEventReader
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarRecurrenceScope
import de.teltedex.caldavmail.domain.accountKey
import java.util.concurrent.CancellationException

internal suspend fun openRecurringSeriesFromOptions(
    allOptions: List<AccountCalendarOption>,
    accounts: List<AccountDraft>,
    calendarEventReader: AccountCalendarEventReader,
    recurringEvent: CalendarEvent,
    openExistingEventWithScope: (CalendarEvent, CalendarRecurrenceScope) -> Unit,
    viewedEvent: MutableState<CalendarEvent?>,
    loadError: MutableState<String>,
) {
    try {
        // checkNotNull throws IllegalStateException when no option or account matches, and the
        // generic catch below handles it.
        val source = checkNotNull(allOptions.firstOrNull { option -> option.id == recurringEvent.calendarId })
        // Accounts are matched by accountKey() against the option's accountEmail.
        val account = checkNotNull(accounts.firstOrNull { candidate -> candidate.accountKey() == source.accountEmail })
        val master = readCalDavSeriesMaster(
            reader = calendarEventReader,
            account = account,
            calendar = source.calendar,
            occurrence = recurringEvent,
        )
        openExistingEventWithScope(master, CalendarRecurrenceScope.SERIES)
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        viewedEvent.value = recurringEvent
        loadError.value = safeUiError(exception)
    }
}
