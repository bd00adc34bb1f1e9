/*
 * Wraps the held cancellation state's dismissMessages call as a no-argument function value.
 */
package de.teltedex.caldavmail.ui

private class CalendarDismissMessages(private val cancellationState: CalendarCancellationState) : () -> Unit {

    override fun invoke() {
        cancellationState.dismissMessages()
    }
}
