/*
 * Adapts MorgaHostedDavCalendars.finishRecovered into a suspend function object taking a pending
 * operation and a receipt, both forwarded unchanged.
 */
package de.teltedex.caldavmail.domain

internal class InitializeFinishRecovered(
    private val receiver: MorgaHostedDavCalendars,
) : suspend (MorgaDavPendingOperation, MorgaDavOperationReceipt) -> Unit {
    override suspend fun invoke(first: MorgaDavPendingOperation, second: MorgaDavOperationReceipt) {
        receiver.finishRecovered(first, second)
    }
}
