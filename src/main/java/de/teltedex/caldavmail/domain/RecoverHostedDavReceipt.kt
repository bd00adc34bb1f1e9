/*
 * Records a hosted DAV receipt for the session's user while holding cloudSessionMutex, with the
 * guard called around the acknowledgement.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.withLock

private suspend fun recoverHostedDavReceipt(
    guard: suspend () -> Unit,
    acknowledge: suspend (String, MorgaDavPendingOperation, MorgaDavOperationReceipt) -> Unit,
    session: MorgaCloudSession,
    pending: MorgaDavPendingOperation,
    receipt: MorgaDavOperationReceipt,
) {
    cloudSessionMutex.withLock {
        guard()
        acknowledge(session.userId, pending, receipt)
        // Checked again because acknowledge can suspend, though the lock is still held.
        guard()
    }
}
