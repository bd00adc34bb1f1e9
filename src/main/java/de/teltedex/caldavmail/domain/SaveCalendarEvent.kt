/*
 * Saves one event to a CalDAV calendar, logging start, success and failure to the diagnostic
 * service under a single operation name.
 */
package de.teltedex.caldavmail.domain

internal suspend fun saveCalendarEvent(
    event: CalendarEvent,
    account: AccountDraft,
    calendar: CalendarCollection
): CalendarEvent {
    val diagnostics = defaultDiagnosticService()
    val operation = "calendar.event.save"
    // The logged context records only whether the event already has a non-blank uid, never the uid
    // itself.
    val context = "existing=${event.uid.isNotBlank()}"
    diagnostics.info("$operation.start", context, true)
    return try {
        // The returned event takes its recurrence properties from the input event, replacing
        // whatever the mapped server result held.
        saveCalDavCalendarEvent(
            account.toProtocolSettings(),
            calendar.url,
            event
        ).toDomain(
            calendarSelectionId(account.accountKey(), calendar.url),
            account.calendarParticipantAddress()
        ).copy(recurrenceProperties = event.recurrenceProperties).also {
            diagnostics.info("$operation.success", context, true)
        }
    } catch (error: Throwable) {
        // Every Throwable, cancellation included, is logged and then rethrown unchanged.
        diagnostics.error(operation, error, context)
        throw error
    }
}
