/*
 * Runs calendar discovery for one account draft and pairs the draft with the outcome, turning
 * ordinary exceptions into a failed Result.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountCalendarDiscovery
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarCollection
import java.util.concurrent.CancellationException

internal suspend fun discoverAccountCalendars(
    account: AccountDraft,
    discovery: AccountCalendarDiscovery,
): Pair<AccountDraft, Result<List<CalendarCollection>>> {
    val result = try {
        Result.success(discovery.discover(account))
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation still propagates instead of becoming a failed
        // discovery.
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }
    return account to result
}
