/*
 * Merges refresh requests into a single pending kind that a consumer takes with next(), pausing
 * briefly so requests arriving close together become one refresh.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update

class MailRefreshRequests {
    private val pending = MutableStateFlow<MailRefreshKind?>(null)

    fun request(kind: MailRefreshKind) {
        // A pending FULL is never downgraded, so INBOX then FULL yields FULL, and FULL then INBOX
        // still yields FULL.
        pending.update { current ->
            if (current == MailRefreshKind.FULL) {
                current
            } else {
                kind
            }
        }
    }

    suspend fun next(): MailRefreshKind {
        pending.first { it != null }
        delay(200) // Kurzen Nachlauf aufnehmen.
        // Clearing atomically lets later requests start the next cycle; checkNotNull throws if
        // another caller cleared the slot during the delay.
        return checkNotNull(pending.getAndUpdate { null })
    }
}
