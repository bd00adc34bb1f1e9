/*
 * Flow collector that ignores the emitted Unit and files an INBOX refresh request for each
 * emission.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MailRefreshKind
import de.teltedex.caldavmail.domain.MailRefreshRequests
import kotlinx.coroutines.flow.FlowCollector

internal class MailRefreshCollector(
    private val requests: MailRefreshRequests
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        requests.request(MailRefreshKind.INBOX)
    }
}
