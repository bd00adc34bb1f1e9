/*
 * Requests a FULL refresh after each pollingDelay milliseconds, forever; only cancellation of the
 * calling coroutine ends the loop.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MailRefreshKind
import de.teltedex.caldavmail.domain.MailRefreshRequests
import kotlinx.coroutines.delay

internal suspend fun PollingRefreshLoop(
    pollingDelay: Long,
    requests: MailRefreshRequests
) {
    while (true) {
        delay(pollingDelay)
        requests.request(MailRefreshKind.FULL)
    }
}
