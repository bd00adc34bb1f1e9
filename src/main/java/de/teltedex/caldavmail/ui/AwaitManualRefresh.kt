/*
 * Suspends the caller until the given refresh request's awaitRequest call returns.
 */
package de.teltedex.caldavmail.ui

internal suspend fun awaitManualRefresh(manualRefresh: CalendarRefreshRequest) {
    manualRefresh.awaitRequest()
}
