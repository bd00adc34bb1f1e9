/*
 * Stores a local answer to an invitation through the calendar event store.
 */
package de.teltedex.caldavmail.domain

suspend fun saveLocalInvitationResponse(
    calendar: String,
    email: String,
    answer: InvitationAnswer,
    linkedCalendarUrl: String = "morga://local",
    store: CalendarEventStore = defaultCalendarEventStore(),
) {
    // The placeholder URL and blank URLs both fall back to defaultCalendarFileSourceId.
    val sourceId = linkedCalendarUrl.takeIf {
        it != "morga://local" && it.isNotBlank()
    } ?: defaultCalendarFileSourceId
    store.receiveLocalInvitation(
        calendar,
        email,
        answer,
        sourceId,
    )
}
