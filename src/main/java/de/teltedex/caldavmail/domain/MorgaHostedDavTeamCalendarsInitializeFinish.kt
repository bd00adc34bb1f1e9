/*
 * Wraps finishRecovered of a MorgaHostedDavTeamCalendars as a suspend two-argument function,
 * forwarding the pending operation and receipt unchanged.
 */
package de.teltedex.caldavmail.domain

private class MorgaHostedDavTeamCalendarsInitializeFinish(
    private val receiver: MorgaHostedDavTeamCalendars
) : suspend (MorgaDavPendingOperation, MorgaDavTeamReceipt) -> Unit {
    override suspend fun invoke(
        operation: MorgaDavPendingOperation,
        receipt: MorgaDavTeamReceipt
    ) = receiver.finishRecovered(operation, receipt)
}
