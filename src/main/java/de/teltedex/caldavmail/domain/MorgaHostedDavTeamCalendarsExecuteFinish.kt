/*
 * Adapts finishRecovered of MorgaHostedDavTeamCalendars into a suspend function value that takes a
 * pending operation and team receipt.
 */
package de.teltedex.caldavmail.domain

private class MorgaHostedDavTeamCalendarsExecuteFinish(
    private val receiver: MorgaHostedDavTeamCalendars
) : suspend (MorgaDavPendingOperation, MorgaDavTeamReceipt) -> Unit {
    override suspend fun invoke(
        operation: MorgaDavPendingOperation,
        receipt: MorgaDavTeamReceipt
    ) = receiver.finishRecovered(operation, receipt)
}
