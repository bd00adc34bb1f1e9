/*
 * Hands one calendar publication refresh to the controller and passes every argument through
 * unchanged; any exception thrown by refresh reaches the caller.
 */
package de.teltedex.caldavmail.domain

private suspend fun refreshCalendarPublicationStep(
    controller: MorgaCloudController,
    accountId: String,
    session: MorgaCloudSession,
    key: String,
    target: CalendarPublicationTarget,
    source: TeamCalendarPublicationSource,
    events: List<CalendarEvent>,
) {
    controller.refresh(
        accountId = accountId,
        session = session,
        key = key,
        target = target,
        source = source,
        events = events,
    )
}
