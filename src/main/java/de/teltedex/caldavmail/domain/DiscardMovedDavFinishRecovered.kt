/*
 * Exposes finishRecovered of a MorgaHostedDavCalendars as a two-argument suspend function value,
 * forwarding both arguments unchanged.
 */
package de.teltedex.caldavmail.domain

internal class DiscardMovedDavFinishRecovered(
    private val receiver: MorgaHostedDavCalendars,
) : suspend (MorgaDavPendingOperation, MorgaDavOperationReceipt) -> Unit {
    override suspend fun invoke(first: MorgaDavPendingOperation, second: MorgaDavOperationReceipt) {
        receiver.finishRecovered(first, second)
    }
}
