/*
 * A no-argument function object; each call forwards to dismissMessages on the held cancellation
 * state.
 */
package de.teltedex.caldavmail.ui

private class CalendarDismissMessagesNested(private val cancellationState: CalendarCancellationState) : () -> Unit {

    override fun invoke() {
        cancellationState.dismissMessages()
    }
}
